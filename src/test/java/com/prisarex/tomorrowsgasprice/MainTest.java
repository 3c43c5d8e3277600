/*
 * Launches Main under Robolectric against a FeedSite where every city first answers gas 131.9 and
 * change +2.0. It then reads the list's row views and the cache SharedPreferences, whose keys end
 * in the row index. The tests cover values cached before launch, a single row's update including
 * the 404 fallback, and Update All, whose button stays disabled until every row's fetch has ended.
 */
package com.prisarex.tomorrowsgasprice;

import static com.prisarex.tomorrowsgasprice.FeedSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Index i is the feed path of list row i.
	 */
	private static final String[] PATHS = {"toronto", "ottawa", "montreal", "vancouver"};
	private FeedSite site;
	private Main main;

	@Before
	public void setUp() throws Exception {
		site = new FeedSite();
		for (String path : PATHS) site.price(path, "131.9", "+2.0");
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/** Starts the manifest's launcher activity. */
	private Main launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Also proves that the manifest names Main as the launcher activity.
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	private View row(int i) {
		// Idling first lets posted results and list layout reach the row views.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) main.findViewById(R.id.list_city_main)).getChildAt(i);
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private int arrow(int i) {
		ImageView arrow = (ImageView) row(i).findViewById(R.id.arrow_main);
		// getCreatedFromResId gives the drawable's resource id, so arrows compare with R.drawable
		// values.
		return shadowOf(arrow.getDrawable()).getCreatedFromResId();
	}

	private void assertRow(int i, String price, String change, int arrow, String date) {
		assertEquals(price, text(i, R.id.gas_price_main));
		assertEquals(change, text(i, R.id.change_main));
		assertEquals(arrow, arrow(i));
		assertEquals(date, text(i, R.id.last_updated_main));
	}

	private SharedPreferences cache() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0);
	}

	@Test
	public void listShowsEachCityWithItsCachedValues() {
		// Only row 1 has cached values; row 0, with none, shows single spaces and the blank arrow.
		cache().edit().putString("gasPrice1", "128.4").putString("change1", "1.5")
				.putString("lastUpdate1", "Tue, Dec 15, 2026").putInt("arrow1", R.drawable.down_arrow).commit();
		main = launch();
		CharSequence[] cities = main.getResources().getTextArray(R.array.cities);
		for (int i = 0; i < cities.length; i++) assertEquals(cities[i], text(i, R.id.city_name_main));
		assertRow(1, "128.4", "1.5", R.drawable.down_arrow, "Tue, Dec 15, 2026");
		assertRow(0, " ", " ", R.drawable.blank_arrow, " ");
	}

	private Button updateAll() throws Exception {
		Button all = (Button) main.findViewById(R.id.button_update_all);
		all.performClick();
		waitFor(all::isEnabled);
		return all;
	}

	@Test
	public void rowUpdateShowsAndCachesItsFeedOrTheDefaultFeed() throws Exception {
		main = launch();
		updateAll();
		site.price("toronto", "106.0", "-1.2");
		row(0).findViewById(R.id.button_update).performClick();
		waitFor(() -> text(0, R.id.gas_price_main).equals("106.0"));
		// The change loses its sign: -1.2 shows as 1.2 with the down arrow, and the cache keeps
		// both price and arrow.
		assertRow(0, "106.0", "1.2", R.drawable.down_arrow, FeedSite.DATE);
		assertEquals("106.0", cache().getString("gasPrice0", null));
		assertEquals(R.drawable.down_arrow, cache().getInt("arrow0", 0));

		// With ottawa gone the site answers 404, and the row shows the default feed: a '-' price,
		// change 0, the no-change arrow and the placeholder date.
		site.descriptions.remove("ottawa");
		row(1).findViewById(R.id.button_update).performClick();
		waitFor(() -> text(1, R.id.gas_price_main).equals("-"));
		assertRow(1, "-", "0", R.drawable.nochange_arrow, "---, --- --, ----");
	}

	@Test
	public void updateAllFillsEveryRowAndReenablesWhenAllHaveFinished() throws Exception {
		main = launch();
		Button all = updateAll();
		site.price("toronto", "133.0", "+1.1");
		site.price("vancouver", "133.0", "+1.1");
		// Holding vancouver keeps row 3's fetch open while toronto's returns, so the button can be
		// seen disabled mid-update.
		site.hold("vancouver");
		all.performClick();
		waitFor(() -> text(0, R.id.gas_price_main).equals("133.0"));
		assertFalse(all.isEnabled());
		assertEquals("Updating…", all.getText().toString());
		// Row 3 shows a single space while pending, yet its cache still holds the first run's
		// 131.9.
		assertEquals(" ", text(3, R.id.gas_price_main));
		assertEquals("131.9", cache().getString("gasPrice3", null));

		site.release();
		waitFor(all::isEnabled);
		assertEquals("Update All", all.getText().toString());
		for (int i = 0; i < PATHS.length; i++) {
			// Only rows 0 and 3 took the new 133.0 and +1.1; rows 1 and 2 keep 131.9 and +2.0.
			String price = i == 0 || i == 3 ? "133.0" : "131.9";
			assertRow(i, price, i == 0 || i == 3 ? "1.1" : "2.0", R.drawable.up_arrow, FeedSite.DATE);
			assertEquals(price, cache().getString("gasPrice" + i, null));
		}
	}
}
