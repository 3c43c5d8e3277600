/*
 * Menu shown when a widget is tapped. It reads the widget id from the launching intent and
 * finishes when the id is missing. Otherwise it lists the config_items entries in a dialog.
 * Depending on the row chosen, it opens Main, broadcasts the force-update action, opens SelectCity
 * or Settings with this widget's id, or starts a map search for gas stations. Every choice and
 * every cancel finishes the activity.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class WidgetConfigureMenu extends Activity {

	/**
	 * Stays 0 without extras, and 0 equals INVALID_APPWIDGET_ID, so the check below ends the
	 * activity.
	 */
	int mAppWidgetId = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result stays canceled unless the refresh row replaces it.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		Log.d("GAS", "WidgetConfigureMenu-appWidgetId: "+mAppWidgetId);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    finish();
		} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.app_name);
	        builder.setIcon(R.drawable.dialog_icon);
	        // whichButton is the zero-based row in config_items, and the switch maps rows only by
	        // position, so reordering the array changes which action each row runs.
	        builder.setItems(R.array.config_items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
		    	    switch(whichButton) {
		    	    	case 0:
		    	    		// Main is started without a widget id.
		    	    		Intent cityListIntent = new Intent(WidgetConfigureMenu.this, Main.class);
		    	    	    startActivity(cityListIntent);
		    	    	    finish();
		    	    		break;
		    	    	case 1:
		    	    	    Context context = getApplicationContext();
		    	    	    Intent refreshIntent = new Intent();
		    	    	    refreshIntent.setAction("com.prisarex.FORCE_WIDGET_UPDATE");
		    	    	    // onReceive does not read this extra and refreshes every widget with a
		    	    	    // stored city.
		    	    	    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    		setResult(RESULT_OK, refreshIntent);
		    	    		context.sendBroadcast(refreshIntent);
		    	    		finish();
		    	    		break;
		    	    	case 2:
		    	    	    Intent selectCityIntent = new Intent(WidgetConfigureMenu.this, SelectCity.class);
		    	    	    // SelectCity needs this id; without it, SelectCity finishes at once.
		    	    	    selectCityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    	    startActivity(selectCityIntent);
		    	    	    Log.d("GAS", "startActivity-appWidgetId:"+mAppWidgetId);
		    	    	    finish();
		    	    	    break;
		    	    	case 3:
		    	    		// Coordinates 0,0 with a q term ask the map app to search the query
		    	    		// rather than show a fixed point.
		    	    		Intent mapIntent = new Intent(Intent.ACTION_VIEW, 
		    		    		Uri.parse("geo:0,0?q=gas+station")); 
		    	    		try {
		    	    			startActivity(mapIntent);
		    	    		} catch (ActivityNotFoundException ignore) {
		    	    			// no app on this device opens geo links
		    	    		}
		    	    		// The menu closes whether or not a map app opened.
		    	    		finish();
		    	    		break;
		    	    	case 4:
		    	    	    Intent settingsIntent = new Intent(WidgetConfigureMenu.this, Settings.class);
		    	    	    settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    	    startActivity(settingsIntent);
		    	    		finish();
		    	    	    break;
		    	    	default:
		    	    		finish();
		    	    		break;
		    	    }
			    }
		   });
	        // Back or tapping outside closes the menu without acting.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  	  public void onCancel(DialogInterface dialog) {
	  		  finish();
	  	  }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	}

}
