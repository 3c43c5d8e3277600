#!/usr/bin/env bash
# Starts the feed site's stand-in, runs the app's start against it, then stops the stand-in.
# Usage: ./start.sh [CITY]   CITY is the widget's city, an index into R.array.cities (default 0).
set -eu
cd "$(dirname "$0")"
port=${PORT:-8089}
java stubs/FeedServer.java "$port" stubs/prices.txt &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=Start -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dcity="${1:-0}"
