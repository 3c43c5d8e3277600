/*
 * Runs FeedParser on in-memory bytes and checks its fallback: text that is not XML and a channel
 * with no item both yield exactly one Message with the DEFAULT description and no title.
 */
package com.prisarex.tomorrowsgasprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
	/**
	 * Both prices are a dash and both changes n/c, which StringExtractor reads as unchanged.
	 */
	private static final String DEFAULT = "Gas:- Cents/Litre:Change:n/c||Diesel:- Cents/Litre:Change:n/c";

	private static List<Message> parse(String feed) {
		return new FeedParser(RuntimeEnvironment.getApplication()).getParsedRSS(new ByteArrayInputStream(feed.getBytes()));
	}

	@Test
	public void unreadableOrItemlessFeedFallsBackToTheDefaultFeed() {
		for (String feed : new String[] {"not a feed", "<rss><channel><title>x</title></channel></rss>"}) {
			List<Message> messages = parse(feed);
			assertEquals(1, messages.size());
			assertEquals(DEFAULT, messages.get(0).getDescription());
			assertNull(messages.get(0).getTitle());
		}
	}
}
