/*
 * Presses Update All on the launched Main and prints one line per laid-out row. It then places a
 * widget, opens the configure activity named in the widget provider XML, picks a city and prints
 * what the widget shows. It creates no FeedSite, so fetches go wherever the http proxy properties
 * lead, if they are set.
 */
package com.prisarex.tomorrowsgasprice;

import static com.prisarex.tomorrowsgasprice.FeedSite.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start, as Android runs it, against the feed site's stand-in (README: ./start.sh).
 * Left out of the plain test run; it prints what the screens show and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String arrow(View view, int id) {
		// Prints the drawable's resource entry name rather than its numeric id.
		return app.getResources().getResourceEntryName(shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	private Activity start(Intent intent) throws Exception {
		// Builds whichever activity class the intent's component names, so the launcher and
		// configure intents each choose their own class.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Button all = (Button) main.findViewById(R.id.button_update_all);
		all.performClick();
		waitFor(all::isEnabled);
		ListView list = (ListView) main.findViewById(R.id.list_city_main);
		// getChildCount counts only laid-out rows, which may be fewer than the cities.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.printf("%-12s %8s %6s %-16s %s%n", text(row, R.id.city_name_main), text(row, R.id.gas_price_main),
					text(row, R.id.change_main), arrow(row, R.id.arrow_main), text(row, R.id.last_updated_main));
		}

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TomorrowsGasPriceWidgetProvider.class, R.layout.gaspricewidget);
		// Waits for the placed widget's first refresh to show prices before configuring it.
		waitFor(() -> widgets.getViewFor(id).findViewById(R.id.gasprice).getVisibility() == View.VISIBLE);
		start(new Intent().setClassName(app, WidgetTest.configureActivity(app)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Integer.getInteger reads the system property city, so -Dcity picks the list item;
		// without it item 0 is chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.getInteger("city", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the choice's effects on the main thread; the wait then lasts until the
		// widget shows prices again.
		waitFor(() -> widgets.getViewFor(id).findViewById(R.id.gasprice).getVisibility() == View.VISIBLE);
		View widget = widgets.getViewFor(id);
		System.out.printf("Widget: %s %s %s %s %s%n", text(widget, R.id.city_name), text(widget, R.id.gas_price),
				text(widget, R.id.change), arrow(widget, R.id.arrow), text(widget, R.id.last_updated));
	}
}
