/*
 * Drives the home-screen widget. Each update shows an updating view, sets a tap to open the menu
 * for that widget, reads the city index stored under the widget id in "config" preferences, and
 * hands a FeedParser to a LoadFeedTask. onUpdate also schedules a daily broadcast of the
 * force-update action. onReceive answers that action by rebuilding every widget with a stored key.
 * The retry counter and alarm fields are static, so every provider instance in the process shares
 * them; the task, parser and context fields belong to the instance handling the current broadcast.
 * onDeleted drops the keys of removed widgets and cancels the alarm once none remain.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.prisarex.tomorrowsgasprice.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TomorrowsGasPriceWidgetProvider extends AppWidgetProvider {
	/**
	 * Latest task started by buildFeedUpdate on this instance; null until then, which the catch in
	 * onDeleted absorbs.
	 */
	private LoadFeedTask loadFeedTask;
    private static AlarmManager _am;
    private static PendingIntent _alarmIntent;
    /**
     * Static, so the count lives on between broadcasts while the process does; onUpdate restores
     * it to Constants.RETRY_COUNT.
     */
    private static int mRetryCount = Constants.RETRY_COUNT;
    private SharedPreferences mConfigs;
	private FeedParser feedParser; 
	/**
	 * Context of the last broadcast, which retryWidgetUpdate uses to send its broadcast; only
	 * onUpdate and onReceive set it, so one of them must run on this instance first.
	 */
	private Context mContext;       

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("GAS", "Widget: onUpdate");
		// A full system update restarts the retry budget.
		mRetryCount = Constants.RETRY_COUNT;
		mContext = context;
		
		// Rescheduled on every onUpdate, each time with a freshly drawn random minute.
		fireWidgetAutoUpdate(context);
		
		for (int i=0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.d("GAS", "onUpdate-appWidgetId:"+appWidgetId);
			buildFeedUpdate(context, appWidgetId);
		}
	}
	
	
	public void buildFeedUpdate(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gaspricewidget);
		// The updating view shows and the price hides until the loading task fills in the result.
		views.setViewVisibility(R.id.updating, View.VISIBLE);
		views.setViewVisibility(R.id.gasprice, View.INVISIBLE);

		String configKey = Integer.toString(appWidgetId);
		Log.d("GAS", "buildFeedUpdate-configKey:appWidgetId:"+configKey);

		// Tapping the widget opens the menu with this widget's id.
		Intent intent = new Intent(context, WidgetConfigureMenu.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Log.d("GAS", "intent.putExtra: "+appWidgetId);
        // Unique data per widget so each widget gets its own PendingIntent
        final Uri data = Uri.withAppendedPath(Uri.parse("ABCD://widget/id/"), String.valueOf(appWidgetId));
        intent.setData(data);
        PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        views.setOnClickPendingIntent(R.id.gaspricewidget, actionPendingIntent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Pushed before the feed loads so the updating state and tap target appear at once.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
		mConfigs = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        // Defaults to index 0, the first city, for a widget that was never configured.
        int cityIdx = mConfigs.getInt(configKey, 0);
        
        feedParser = new FeedParser(context);
        feedParser.setSelectedCity(cityIdx);
        
	    loadFeedTask = new LoadFeedTask();
	    // Runs asynchronously; the payload carries the widget id, the parser with its city, this
	    // provider, and Constants.REQUEST_WIDGET as the request kind.
	    loadFeedTask.execute(new LoadFeedTask.Payload(context, appWidgetId, feedParser, this, null, Constants.REQUEST_WIDGET));
	    
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// others before the custom action is checked.
		super.onReceive(context,intent);
		mContext = context;

		Log.d("GAS", "onReceive");
		// Any widget id extra on the intent is not read, so one refresh request rebuilds every
		// stored widget.
		if ("com.prisarex.FORCE_WIDGET_UPDATE".equals(intent.getAction())) {
			// Every stored config key is a widget id; refresh them all
			mConfigs = context.getSharedPreferences("config",Context.MODE_PRIVATE);
            Map<String,?> configMap =  mConfigs.getAll();
            Set<String> configKeySet = configMap.keySet();
            Object[] configkeys = configKeySet.toArray();
            // Stored keys "12" and "37" give two buildFeedUpdate calls, for widgets 12 and 37.
            for(int i = 0; i < configKeySet.size(); i++) {
              int widgetId = Integer.parseInt(configkeys[i].toString());
              Log.d("GAS", "onReceive-int i:"+i+" widgetId: "+widgetId);
              buildFeedUpdate(context, widgetId);
            }
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("GAS", "onDeleted");
       	try {
    		// Sets the shared retry count to 0 before stopping the handler of this instance's
    		// task.
    		resetRetry();
    		loadFeedTask.stopHandler();
    	} catch (Exception ignore) {
    		//not running any up loadFeedTask
    	}
		mConfigs = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mConfigs.edit();
        //get all ids
        final int N = appWidgetIds.length;
        // The daily alarm stops with the last widget. The deleted ids are no longer counted, and the
        // alarm is looked up again, as onUpdate may not have run in this process.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TomorrowsGasPriceWidgetProvider.class)).length == 0) {
        	_am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	_am.cancel(alarmIntent(context));
        }
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            String configKey =  Integer.toString(appWidgetIds[i]);
        	// Removing the key keeps onReceive from rebuilding a widget that no longer exists.
        	editor.remove(configKey);
        	editor.commit();
            Log.d("GAS", "onDeleted: delete widgetId: "+configKey);
        }
	}

	@Override
	public void onEnabled(Context context) {
        Log.d("GAS", "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
        Log.d("GAS", "onDisabled");
	}

    /**
     * Replaces the widget's views with the bare gaspricewidget layout, with no values set.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int position) {
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gaspricewidget);
    	appWidgetManager.updateAppWidget(appWidgetId, views);
    }	
    
    public void fireWidgetAutoUpdate(Context context) {
    	// Daily update at a random minute between 17:15 and 17:24
    	Calendar c = new GregorianCalendar();
		Random random = new Random();

    	// nextInt(n) returns 0 to n-1, so the minute falls between 15 and 14+n; the date stays
    	// today, and a start time already past makes the first alarm fire right away.
    	c.set(c.HOUR_OF_DAY,17);
    	c.set(c.MINUTE,15+(random.nextInt(Constants.RANDOM_FACTOR)));
    	c.set(c.SECOND, 0);
    	c.set(c.MILLISECOND, 0);
		
        _alarmIntent = alarmIntent(context);

        _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // An RTC alarm does not wake the device; one that falls due during sleep is delivered at
        // the next wake.
        _am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, _alarmIntent);
    }

    private static PendingIntent alarmIntent(Context context) {
    	Intent intent = new Intent();
		intent.setAction("com.prisarex.FORCE_WIDGET_UPDATE");
        // The same action and request code 0 yield the same PendingIntent on every call, so
        // setRepeating replaces the earlier alarm instead of adding one, and onDeleted cancels it.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    public void retryWidgetUpdate() {
    	// Sent with no widget id, so onReceive refreshes every stored widget.
    	Intent intent = new Intent();
		intent.setAction("com.prisarex.FORCE_WIDGET_UPDATE");
        mContext.sendBroadcast(intent);
    }

    
    /**
     * Clamps to 0 before returning, so callers never see a negative count.
     */
    public int getRetryCount() {
    	if ( mRetryCount < 0 ) mRetryCount = 0;
    	return mRetryCount;
    }
    
    /**
     * Starting from 1, one call leaves 0, and later calls keep it at 0.
     */
    public void consumeRetry() {
    	Log.d("GAS", "Remaining Retry: "+mRetryCount);
    	mRetryCount--;
    	if ( mRetryCount < 0 )  mRetryCount = 0;
    }
    
    /**
     * Sets the count to 0 rather than to RETRY_COUNT, ending the remaining retries; only onUpdate
     * restores the full count.
     */
    public void resetRetry() {
    	Log.d("GAS", "Retry Resetted");
    	mRetryCount = 0;
    }
    
}
