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

/**
 * Opened by tapping a widget. The item positions in R.array.config_items must match the switch
 * cases below.
 */
public class WidgetConfigureMenu extends Activity {

	int mAppWidgetId = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Canceled stays the result unless the refresh item is chosen.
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
	        builder.setItems(R.array.config_items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
		    	    switch(whichButton) {
		    	    	case 0:
		    	    		Intent intent = new Intent(WidgetConfigureMenu.this, Main.class);
		    	    	    startActivity(intent);
		    	    	    finish();
		    	    		break;
		    	    	case 1:
		    	    	    Context context = getApplicationContext();
		    	    	    Intent intent1 = new Intent();
		    	    	    // This is the same action the alarm sends, so the provider refreshes
		    	    	    // all stored widgets, not only this one.
		    	    	    intent1.setAction("com.prisarex.FORCE_WIDGET_UPDATE");
		    	    	    intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    		setResult(RESULT_OK, intent1);
		    	    		context.sendBroadcast(intent1);
		    	    		finish();
		    	    		break;
		    	    	case 2:
		    	    	    Intent intent2 = new Intent(WidgetConfigureMenu.this, SelectCity.class);
		    	    	    // SelectCity closes itself at once if this id is missing.
		    	    	    intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    	    startActivity(intent2);
		    	    	    Log.d("GAS", "startActivity-appWidgetId:"+mAppWidgetId);
		    	    	    finish();
		    	    	    break;
		    	    	case 3:
		    	    		// A geo URI with a query asks a map app to search for gas stations.
		    	    		Intent intent3 = new Intent(android.content.Intent.ACTION_VIEW, 
		    		    		Uri.parse("geo:0,0?q=gas+station")); 
		    	    		try {
		    	    			startActivity(intent3);
		    	    		} catch (ActivityNotFoundException ignore) {
		    	    			// no app on this device opens geo links
		    	    		}
		    	    		finish();
		    	    		break;
		    	    	case 4:
		    	    	    Intent intent4 = new Intent(WidgetConfigureMenu.this, Settings.class);
		    	    	    intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    	    	    startActivity(intent4);
		    	    		finish();
		    	    	    break;
		    	    	default:
		    	    		// Any position past 4 just closes the menu.
		    	    		finish();
		    	    		break;
		    	    }
			    }
		   });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  	  public void onCancel(DialogInterface dialog) {
	  		  finish();
	  	  }
	        });
	        AlertDialog DialogView = builder.create();
	        DialogView.show();
		}
	}

}
