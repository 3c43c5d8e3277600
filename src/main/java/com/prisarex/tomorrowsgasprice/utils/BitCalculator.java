/*
 * Tracks set flags over a fixed number of positions and reports when all of them are set; init
 * must run before addBit.
 */
package com.prisarex.tomorrowsgasprice.utils;

public class BitCalculator
{
    private static int _digitSize;
    private static byte [] bitBoard;

    public static void init(int digitSize)
    {
        bitBoard = new byte[digitSize];
        _digitSize = digitSize;
        for(int i = 0;i < digitSize;i++)
            bitBoard[i] = 0x0;
    }

    public static boolean addBit(int position)
    {
        int ret = 1;

        bitBoard[position] = 0x1;

        for(int i = 0;i < _digitSize;i++)
        {
            // ret stays 1 only if every position's flag is 1, and position must lie in
            // 0..digitSize-1.
            ret = ret & bitBoard[i];
        }

        if(ret == 1)
        {
            return true;
        }else
        {
            return false;
        }
    }
}
