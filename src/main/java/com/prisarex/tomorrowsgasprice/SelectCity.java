/*
 * Lets the user pick a city for one widget and stores that choice. It reads the widget id from the
 * launching intent and closes at once when the id is missing. Otherwise it shows the cities array
 * in a dialog. Picking an entry saves its position under the widget id in the "config"
 * preferences, then broadcasts the force-update action so the widget provider reloads with the new
 * city.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class SelectCity extends Activity {
	
	/**
	 * Entries from the cities resource; the position of the tapped row is the index stored for the
	 * widget, which buildFeedUpdate later passes to setSelectedCity.
	 */
	private CharSequence[] cityListArray;
	private SharedPreferences configs;
	/**
	 * Stays 0 when the intent has no extras, and 0 equals INVALID_APPWIDGET_ID, so that case also
	 * finishes below.
	 */
	int mAppWidgetId = 0;
	/**
	 * Preference key for this widget, its id as decimal text; widget 42 uses key "42".
	 */
	private String configKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        
        // The canceled result is set first, so any exit before a pick, such as back or the early
        // finish, reports no change.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.select_city);
        
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    finish();
		} else {
           configKey = Integer.toString(mAppWidgetId);
			Log.d("GAS", "selectcity-mAppWidgetId:"+mAppWidgetId);
		
		
	        configs = getSharedPreferences("config",MODE_PRIVATE);
	        cityListArray = getResources().getTextArray(R.array.cities);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.select_city);
	        builder.setIcon(R.drawable.dialog_icon);
	        builder.setItems(cityListArray, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int whichButton) {
	    	    	Context context = getApplicationContext();
                    SharedPreferences.Editor editor = configs.edit();
                    // whichButton is the zero-based row, so picking the third city stores 2.
                    editor.putInt(configKey, whichButton);
                    Log.d("GAS", "onClick-config Key:"+configKey);
                    // Committed synchronously before the broadcast so the provider reads the new
                    // index when it rebuilds.
                    editor.commit();
	    	    	Intent intent = new Intent();

                    intent.setAction("com.prisarex.FORCE_WIDGET_UPDATE");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        			setResult(RESULT_OK, intent);
                    // The provider's onReceive rebuilds every widget with a stored key, not only
                    // this one.
                    context.sendBroadcast(intent);
        			finish();
	    	    }
	        });
        // Dismissing without a pick closes the activity and keeps the canceled result.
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
