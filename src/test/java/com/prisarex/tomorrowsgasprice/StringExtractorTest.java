/*
 * Checks StringExtractor's two modes on literal inputs. Price mode splits a gas and diesel
 * description into prices and unsigned changes, each with an arrow and a text colour. Date mode
 * turns an item title into an abbreviated date or a placeholder.
 */
package com.prisarex.tomorrowsgasprice;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.prisarex.tomorrowsgasprice.utils.Constants;
import com.prisarex.tomorrowsgasprice.utils.StringExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringExtractorTest {
	private static StringExtractor prices(String description) {
		StringExtractor extractor = new StringExtractor();
		extractor.parseString(description, Constants.MODE_PRICE);
		return extractor;
	}

	private static void assertChange(StringExtractor extractor, int item, String change, int arrow, String colour) {
		assertEquals(change, extractor.getString(item));
		// Only the gas change has its own arrow slot; for diesel, the change index itself is
		// passed to getImage.
		assertEquals(arrow, extractor.getImage(item == Constants.GAS_CHANGE ? Constants.GAS_CHANGE_ARROW : item));
		assertEquals(Color.parseColor(colour), extractor.getTextColor(item));
	}

	@Test
	public void changeSignPicksArrowAndColourAndFallsBackWhenUnreadable() {
		StringExtractor feed = prices("Gas:131.9 Cents/Litre:Change:+2.0 Cents/Litre||Diesel:140.9 Cents/Litre:Change:-1.0 Cents/Litre");
		assertEquals("131.9", feed.getString(Constants.GAS_PRICE));
		assertEquals("140.9", feed.getString(Constants.DIESEL_PRICE));
		// Gas +2.0 shows 2.0 with the up arrow and COLOR_CHANGE_DOWN; diesel -1.0 shows 1.0 with
		// the down arrow and COLOR_CHANGE_UP.
		assertChange(feed, Constants.GAS_CHANGE, "2.0", R.drawable.up_arrow, Constants.COLOR_CHANGE_DOWN);
		assertChange(feed, Constants.DIESEL_CHANGE, "1.0", R.drawable.down_arrow, Constants.COLOR_CHANGE_UP);

		StringExtractor unchanged = prices("Gas:120.0 Cents/Litre:Change:n/c||Diesel:130.0 Cents/Litre:Change:n/c");
		// n/c reads as change 0 with the no-change arrow and colour.
		assertChange(unchanged, Constants.GAS_CHANGE, "0", R.drawable.nochange_arrow, Constants.COLOR_CHANGE_NONE);

		StringExtractor unreadable = prices("Gas:120.0 Cents/Litre");
		// Without the diesel half nothing is read, so even the gas price that is present falls
		// back to '-'.
		assertEquals("-", unreadable.getString(Constants.GAS_PRICE));
		assertChange(unreadable, Constants.GAS_CHANGE, "0", R.drawable.nochange_arrow, Constants.COLOR_CHANGE_NONE);
	}

	@Test
	public void dateIsShortenedFromTheTitleOrAPlaceholder() {
		StringExtractor extractor = new StringExtractor();
		extractor.parseString("Prices for Wednesday, December 16, 2026", Constants.MODE_DATE);
		assertEquals("Wed, Dec 16, 2026", extractor.getString(Constants.LAST_UPDATE));
		// A later call replaces the earlier date; null and a title without a date both give the
		// placeholder.
		extractor.parseString(null, Constants.MODE_DATE);
		assertEquals("---, --- --, ----", extractor.getString(Constants.LAST_UPDATE));
		extractor.parseString("n/a", Constants.MODE_DATE);
		assertEquals("---, --- --, ----", extractor.getString(Constants.LAST_UPDATE));
	}
}
