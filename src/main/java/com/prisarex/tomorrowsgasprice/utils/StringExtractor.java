/*
 * Turns feed text into display values. parseString sends a source to a date parser or a price
 * parser, which store gas and diesel prices, signed changes and a reformatted update date in
 * fields. getString, getImage and getTextColor then map Constants item ids to those stored values,
 * to an arrow drawable, or to a color chosen by a change's leading sign. The change lookups read
 * fields that only the price parser sets, so a MODE_PRICE parse must come before them.
 */
package com.prisarex.tomorrowsgasprice.utils;

import android.graphics.Color;
import android.util.Log;

import com.prisarex.tomorrowsgasprice.R;

import java.util.Formatter;

public class StringExtractor {

    /**
     * GAS and DIESEL index the '|'-separated segment, and PRICE and CHANGE index the ':'-separated
     * field within it; DIESEL and PRICE share the value 1 but index different levels.
     */
    public static final int GAS = 0;
    public static final int DIESEL = 1;
    public static final int PRICE = 1;
    public static final int CHANGE = 3;


    /**
     * All of these are null until a parse; the four price fields are set only by parseGasPrice,
     * and mLastUpdated only by parseDate.
     */
    private String mGasPrice = null;
    private String mGasChange = null;
    private String mDieselPrice = null;
    private String mDieselChange = null;
    private String mLastUpdated = null;


    public void parseString(String source, int mode)
    {
        switch(mode)
        {
            case Constants.MODE_DATE:
                parseDate(source);
                break;
            case Constants.MODE_PRICE:
                parseGasPrice(source);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the date as "day, month year" from the first weekday and month names found in
     * source, three letters of each, with source's last 8 characters as the year part; a null
     * source gives the dashed placeholder.
     */
    private void parseDate(String source)
    {
        char[] cLastBuildDate;
        String retLastBuildDate = source;
        String month = null;
        String day = null;
        String[] months =
        {
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
        };
        String[] days =
        {
                "Monday",
                "Tuesday",
                "Wednesday",
                "Thursday",
                "Friday",
                "Saturday",
                "Sunday"
        };
        String year;

        Formatter formatted = new Formatter();

        if(retLastBuildDate == null)
        {
            retLastBuildDate = "---, --- --, ----";
        }else
        {
        /* Find the last build date */
            cLastBuildDate = retLastBuildDate.toCharArray();
            // A source shorter than 8 characters makes the year copy throw, which lands in the
            // catch and gives the same placeholder as null input.
            try
            {
                // Each non-matching name sets month to "" and a match breaks out, so month ends as
                // three letters of the first listed month found, or "" if none is found.
                for(int i = 0;i < months.length;i++)
                {
                    if(retLastBuildDate.contains(months[i]))
                    {
                        int index = retLastBuildDate.indexOf(months[i]);
                        month = String.copyValueOf(cLastBuildDate, index, 3);
                        break;
                    }else
                    {
                        month = "";
                    }
                }

                for(int i = 0;i < days.length;i++)
                {
                    if(retLastBuildDate.contains(days[i]))
                    {
                        int index = retLastBuildDate.indexOf(days[i]);
                        day = String.copyValueOf(cLastBuildDate, index, 3);
                        break;
                    }else
                    {
                        day = "";
                    }
                }

                // The year part is taken from the last 8 characters
                year = String.copyValueOf(cLastBuildDate, cLastBuildDate.length - 8, 8);

                retLastBuildDate = formatted.format("%s, %s %s", day, month, year).toString();
            }catch(Exception e)
            {
                Log.d(Constants.TAG, "parseDate:"+e.toString());
                retLastBuildDate = formatted.format("---, --- --, ----").toString();
            }
        }

        mLastUpdated = retLastBuildDate;

    }

    private void parseGasPrice(String source)
    {

        // A regex character class matching one or more '|' characters, so "a||b" and "a|b" both
        // split into two parts.
        String delims = "[||]+";

        String[][] tokens = new String[2][2];

        try
        {

            String[] temp = source.split(delims);

            // The same rule applies to ':'; a segment "Gas:120.9 Cents/Litre:Change:+1.0
            // Cents/Litre" splits into four fields, with field 1 the price and field 3 the signed
            // change, and trimming then leaves "120.9" and "+1.0".
            delims = "[::]+";

            // Only the first two segments are used: segment 0 is gas and segment 1 is diesel.
            for(int i = 0;i < 2;i++)
            {
                tokens[i] = temp[i].split(delims);
            }


        /* Gas data */
            mGasPrice = tokens[GAS][PRICE].replace("Cents/Litre", " ").trim();
            mGasChange = tokens[GAS][CHANGE].replace("Cents/Litre", " ").trim();

        /* Diesel data */
            mDieselPrice = tokens[DIESEL][PRICE].replace("Cents/Litre", " ").trim();
            mDieselChange = tokens[DIESEL][CHANGE].replace("Cents/Litre", " ").trim();
        }catch(Exception e)
        {
            // A null source or too few segments or fields ends up here; "=0" has no +/- sign, so
            // it shows the no-change arrow and grey color, and getString strips it to "0".
            mGasPrice = "-";
            mGasChange = "=0";

            mDieselPrice = "-";
            mDieselChange = "=0";
        }
    }

    public String getLastUpdated()
    {
        return mLastUpdated;
    }

    /**
     * Prices and the date come back as stored; change items drop their first character, the sign,
     * so "+1.0" gives "1.0", and "n/c" in any case gives "0"; unknown ids give "".
     */
    public String getString(int item)
    {
        String data = "";
        switch(item)
        {
            case Constants.GAS_PRICE:
                return mGasPrice;
            case Constants.GAS_CHANGE:

                if(mGasChange.equalsIgnoreCase("n/c"))
                {
                    data = "0";
                }else
                {
                    data = mGasChange.substring(1);
                }

                break;
            case Constants.DIESEL_PRICE:
                return mDieselPrice;
            case Constants.DIESEL_CHANGE:

                if(mDieselChange.equalsIgnoreCase("n/c"))
                {
                    data = "0";
                }else
                {
                    data = mDieselChange.substring(1);
                }

                break;
            case Constants.LAST_UPDATE:

                return mLastUpdated;
            default:
                data = "";
        }

        return data;
    }

    /**
     * Gas is requested by GAS_CHANGE_ARROW and diesel by DIESEL_CHANGE; the change's first
     * character picks up ('+'), down ('-') or the no-change arrow, and other ids keep blank_arrow.
     */
    public int getImage(int item)
    {
        int image = R.drawable.blank_arrow;


        switch(item)
        {
            case Constants.GAS_CHANGE_ARROW:
                if(mGasChange.charAt(0) == '+')
                {
                    image = R.drawable.up_arrow;
                }else if(mGasChange.charAt(0) == '-')
                {
                    image = R.drawable.down_arrow;
                }else
                {
                    image = R.drawable.nochange_arrow;
                }

                break;

            case Constants.DIESEL_CHANGE:
                if(mDieselChange.charAt(0) == '+')
                {
                    image = R.drawable.up_arrow;
                }else if(mDieselChange.charAt(0) == '-')
                {
                    image = R.drawable.down_arrow;
                }else
                {
                    image = R.drawable.nochange_arrow;
                }

                break;
            default:
                break;
        }

        return image;
    }

    /**
     * A leading '+' gives COLOR_CHANGE_DOWN, '-' gives COLOR_CHANGE_UP and anything else
     * COLOR_CHANGE_NONE; ids other than the two change items stay black.
     */
    public int getTextColor(int item)
    {
        int textColor = Color.BLACK;


        switch(item)
        {
            case Constants.GAS_CHANGE:
                if(mGasChange.charAt(0) == '+')
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_DOWN);
                }else if(mGasChange.charAt(0) == '-')
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_UP);
                }else
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_NONE);
                }

                break;

            case Constants.DIESEL_CHANGE:
                if(mDieselChange.charAt(0) == '+')
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_DOWN);
                }else if(mDieselChange.charAt(0) == '-')
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_UP);
                }else
                {
                    textColor = Color.parseColor(Constants.COLOR_CHANGE_NONE);
                }

                break;
            default:
                break;

        }

        return textColor;
    }

}
