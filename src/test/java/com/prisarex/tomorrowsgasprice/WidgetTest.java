/*
 * Exercises the home-screen widget through Robolectric's app widget manager, against a FeedSite
 * where the four cities answer different prices and changes. Widget views are read from the
 * manager after each refresh. Each widget's chosen city sits in the config SharedPreferences,
 * keyed by the widget id as a string and holding the city's index. The tests cover configuring a
 * city, the daily alarm, forced refreshes with retries after failed fetches, the tap menu,
 * removal, and dialogs opened without an id.
 */
package com.prisarex.tomorrowsgasprice;

import static com.prisarex.tomorrowsgasprice.FeedSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisarex.tomorrowsgasprice.utils.Constants;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Keys are widget ids as strings; values are indexes into the city list, where 0 is Toronto, 1
	 * Ottawa, 2 Montreal and 3 Vancouver.
	 */
	private final SharedPreferences config = app.getSharedPreferences("config", 0);
	private FeedSite site;

	@Before
	public void setUp() throws Exception {
		site = new FeedSite();
		site.price("toronto", "131.9", "+2.0");
		site.price("ottawa", "128.4", "-1.5");
		// n/c gives Montreal a no-change reading.
		site.price("montreal", "125.0", "n/c");
		site.price("vancouver", "150.2", "+0.5");
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/** Places a widget and waits for its first refresh. */
	private int place() throws Exception {
		int id = widgets.createWidget(TomorrowsGasPriceWidgetProvider.class, R.layout.gaspricewidget);
		// shown only turns true once the placed widget's first fetch has ended and its prices
		// replace the updating view.
		waitFor(() -> shown(id));
		return id;
	}

	private View view(int id, int viewId) {
		return widgets.getViewFor(id).findViewById(viewId);
	}

	private String text(int id, int viewId) {
		return ((TextView) view(id, viewId)).getText().toString();
	}

	/** The prices are shown, not "updating". */
	private boolean shown(int id) {
		return view(id, R.id.gasprice).getVisibility() == View.VISIBLE && view(id, R.id.updating).getVisibility() != View.VISIBLE;
	}

	/** The configure activity that widget_provider.xml names. */
	static String configureActivity(Context context) throws Exception {
		// Steps past the document start and any other events until the appwidget-provider element,
		// whose android:configure attribute names the activity.
		XmlResourceParser xml = context.getResources().getXml(R.xml.widget_provider);
		while (xml.getName() == null || !xml.getName().equals("appwidget-provider")) xml.next();
		return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
	}

	private <T extends Activity> T start(Class<T> activity, Intent intent) {
		// Resolving the intent first proves the activity is declared in the manifest, which
		// buildActivity alone would not check.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	@Test
	public void configureStoresTheCityAndTheWidgetShowsItsPrice() throws Exception {
		int id = place();
		// A widget with no stored city shows Toronto, index 0.
		assertEquals("Toronto", text(id, R.id.city_name));
		Intent configure = new Intent().setClassName(app, configureActivity(app)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		SelectCity select = start(SelectCity.class, configure);
		// Holding ottawa before the click keeps the refresh pending, so the updating view can be
		// seen.
		site.hold("ottawa");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 is Ottawa; its index is stored under the widget id, and the activity finishes
		// with RESULT_OK.
		assertEquals(1, config.getInt(Integer.toString(id), -1));
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(id, R.id.updating).getVisibility());

		site.release();
		waitFor(() -> shown(id));
		assertEquals("Ottawa", text(id, R.id.city_name));
		assertEquals("128.4", text(id, R.id.gas_price));
		// Ottawa's -1.5 shows as 1.5 with the down arrow and COLOR_CHANGE_UP, matching
		// StringExtractorTest.
		assertEquals("1.5", text(id, R.id.change));
		assertEquals(Color.parseColor(Constants.COLOR_CHANGE_UP), ((TextView) view(id, R.id.change)).getCurrentTextColor());
		assertEquals(R.drawable.down_arrow, shadowOf(((ImageView) view(id, R.id.arrow)).getDrawable()).getCreatedFromResId());
		assertEquals(FeedSite.DATE, text(id, R.id.last_updated));
	}

	@Test
	public void updateSetsTheDailyAlarmAndRefreshesEachWidgetForItsCity() throws Exception {
		int first = place();
		int second = place();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Placing two widgets still leaves only one scheduled alarm.
		assertEquals(1, alarms.size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The daily RTC alarm fires between 17:15 and 17:24 local time, so the minute is checked
		// as a range rather than a fixed value.
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.get(Calendar.MINUTE) >= 15 && at.get(Calendar.MINUTE) <= 24);
		assertTrue(shadowOf(alarm.operation).isBroadcast());
		assertEquals(Constants.FORCE_WIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());

		// Storing index 2 makes the second widget refresh as Montreal, while the first, with no
		// entry, stays Toronto and takes the new 129.0.
		config.edit().putInt(Integer.toString(second), 2).commit();
		site.price("toronto", "129.0", "-2.9");
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, second}));
		waitFor(() -> text(second, R.id.city_name).equals("Montreal") && text(first, R.id.gas_price).equals("129.0"));
		assertEquals("Toronto", text(first, R.id.city_name));
	}

	@Test
	public void forcedUpdateRefreshesStoredWidgetsAndRetriesAFailedFetchThreeTimes() throws Exception {
		int stored = place();
		int unstored = place();
		config.edit().putInt(Integer.toString(stored), 1).commit();
		// Binding port 0 and then closing the socket yields a local port with nothing listening,
		// so every fetch through the proxy fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			FeedSite.proxyTo(closed.getLocalPort());
		}
		app.sendBroadcast(new Intent(Constants.FORCE_WIDGET_UPDATE));
		// Only the stored widget shows '-'; the unstored one keeps 131.9, so the forced update
		// refreshes only widgets that have a stored city.
		waitFor(() -> text(stored, R.id.gas_price).equals("-"));
		assertEquals("Ottawa", text(stored, R.id.city_name));
		assertEquals("131.9", text(unstored, R.id.gas_price));

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int retry = 0; retry < 3; retry++) {
			// Each failure schedules a retry on the main looper 20000 ms ahead; idling for 20
			// seconds runs it, and that retry fails again.
			assertEquals(20000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
			looper.idleFor(Duration.ofSeconds(20));
			waitFor(() -> shown(stored));
			assertEquals("-", text(stored, R.id.gas_price));
		}
		// Duration.ZERO here means no task is left on the looper, so no fourth retry follows.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	/** Picks a menu item; answers the activity it started, if any. */
	private Intent choose(Intent tap, int item) {
		WidgetConfigureMenu menu = start(WidgetConfigureMenu.class, tap);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		assertTrue(menu.isFinishing());
		Intent next = shadowOf(menu).getNextStartedActivity();
		// Only explicit intents are resolved here; the implicit map intent is left to the test,
		// which checks its action and data.
		if (next != null && next.getComponent() != null) assertNotNull(app.getPackageManager().resolveActivity(next, 0));
		return next;
	}

	@Test
	public void tappingTheWidgetOpensItsMenuWhoseItemsEachDoTheirJob() throws Exception {
		int id = place();
		view(id, R.id.gaspricewidget).performClick();
		// The widget's click starts WidgetConfigureMenu, read from the application's queue of
		// started activities.
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetConfigureMenu.class.getName(), tap.getComponent().getClassName());

		// Menu items: 0 opens Main, 1 refreshes the widget in place, 2 changes its city, 3
		// searches a map for gas stations, and 4 opens Settings.
		assertEquals(Main.class.getName(), choose(tap, 0).getComponent().getClassName());
		config.edit().putInt(Integer.toString(id), 3).commit();
		// Refreshing starts no activity; Vancouver, index 3, appears once the fetch ends.
		assertNull(choose(tap, 1));
		waitFor(() -> text(id, R.id.city_name).equals("Vancouver"));
		Intent change = choose(tap, 2);
		assertEquals(SelectCity.class.getName(), change.getComponent().getClassName());
		assertEquals(id, change.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		Intent find = choose(tap, 3);
		assertEquals(Intent.ACTION_VIEW, find.getAction());
		assertEquals("geo:0,0?q=gas+station", find.getDataString());
		// checkActivities(true) makes starting an intent that no activity resolves throw, as on a
		// device with no map app, so choose then finds nothing started.
		shadowOf(app).checkActivities(true);
		assertNull(choose(tap, 3)); // with no map app the menu closes all the same
		Settings settings = start(Settings.class, choose(tap, 4));
		assertEquals(id, settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		WidgetConfigureMenu menu = start(WidgetConfigureMenu.class, tap);
		// Cancelling the dialog must also finish the menu.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}

	private void delete(int id) {
		// The explicit component delivers the deleted broadcast straight to the provider.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, TomorrowsGasPriceWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void removingAWidgetDropsItsStoredCityAndTheLastStopsTheAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The last widget, removed in a new process: the alarm an earlier process set stops.
		new TomorrowsGasPriceWidgetProvider().fireWidgetAutoUpdate(app);
		// Nulling the provider's static _am and _alarmIntent drops what fireWidgetAutoUpdate kept,
		// so the delete below has to cancel the alarm without them.
		ReflectionHelpers.setStaticField(TomorrowsGasPriceWidgetProvider.class, "_am", null);
		ReflectionHelpers.setStaticField(TomorrowsGasPriceWidgetProvider.class, "_alarmIntent", null);
		config.edit().putInt("7", 1).commit();
		// Widget 7 was never placed, so no widget remains once it is deleted.
		delete(7);
		assertFalse(config.contains("7"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		int removed = place();
		int kept = place();
		config.edit().putInt(Integer.toString(removed), 1).putInt(Integer.toString(kept), 2).commit();
		delete(removed);
		assertFalse(config.contains(Integer.toString(removed)));
		assertEquals(2, config.getInt(Integer.toString(kept), -1));
		// With one widget left, the alarm stays scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void dialogsStartedWithoutAWidgetIdCloseCanceled() {
		for (Class<? extends Activity> dialog : new Class[] {SelectCity.class, WidgetConfigureMenu.class}) {
			// The bare intent carries no EXTRA_APPWIDGET_ID.
			Activity activity = Robolectric.buildActivity(dialog).setup().get();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
	}
}
