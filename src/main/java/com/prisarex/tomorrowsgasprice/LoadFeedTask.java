/*
 * Downloads the selected city's feed, parses it through the payload's FeedParser, and on the UI
 * thread turns the first Message into price, change, arrow and date values via StringExtractor.
 * For the city list it writes those into the adapter's ListViewItem at the parser's city index,
 * then saves and redraws. For the widget it rebuilds the RemoteViews and click intent. A
 * non-success result falls back to the bundled default feed, and the widget path also schedules a
 * delayed retry while the provider still has retries left.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;

import com.prisarex.tomorrowsgasprice.utils.BitCalculator;
import com.prisarex.tomorrowsgasprice.utils.Constants;
import com.prisarex.tomorrowsgasprice.utils.StringExtractor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches one city's feed off the UI thread. The result goes on the UI thread to a list row when
 * requestSource is REQUEST_MAIN, or to a home screen widget when it is REQUEST_WIDGET.
 */
public class LoadFeedTask extends AsyncTask<LoadFeedTask.Payload, Void, LoadFeedTask.Payload> 
{
	/**
	 * Set in doInBackground on success and by the fallbacks in onPostExecute; as an instance field
	 * it carries the parsed list from the worker thread to the UI thread.
	 */
	private List<Message> feedRSS;
	/**
	 * Kept so stopHandler can cancel a pending widget retry.
	 */
	private Handler _handler;
	private Runnable _runnable;

	@Override
	protected Payload doInBackground(Payload... params) {
        HttpURLConnection httpConn = null;
        // Sets a JVM-wide property, turning off HTTP keep-alive for every later connection in the
        // process, not just this one.
        System.setProperty("http.keepAlive", "false");
        
        try
        {        	     	                                                     
            URL feedURL = new URL(params[0].feedParser.getFeedURL());
            Log.d("GAS","feedURL"+feedURL.toString());
            InputStream in;
            
            httpConn = (HttpURLConnection) feedURL.openConnection();                  	
            // Only the connect phase has a 10000 ms limit; no read timeout is set here.
            httpConn.setConnectTimeout(10000);                
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);                
        	
            Log.d("GAS", "OpenConn: " + feedURL.toString());        
            
            // Result codes: SUCCESS means fetched and parsed (the parse may itself have fallen back
            // to default_rss), FAIL means a non-200 response, and RETRY means an exception such as
            // a timeout.
            if(httpConn.getResponseCode() == 200)
            {
            	in = httpConn.getInputStream();
                // getParsedRSS never throws and falls back to default_rss itself, so SUCCESS only
                // means an HTTP 200 was read.
                feedRSS = params[0].feedParser.getParsedRSS(in);  
                
	            params[0].result = Constants.SUCCESS;
	            in.close();	            
            }    
            else
            {
            	params[0].result = Constants.FAIL;
            	Log.d("GAS", "LoadFeedTask: FAIL "+httpConn.getResponseCode());
            }    
        }      
        catch(Exception e)                        
        {      	
        	params[0].result = Constants.RETRY;
        	Log.d("GAS", "LoadFeedTask: RETRY "+e.toString());
        }
        finally
        {
        	// Runs on every path, including a non-200 response or an exception; httpConn is null
        	// only if building the URL or opening the connection failed.
        	if(httpConn != null)
        	{
        		httpConn.disconnect();
        	}
        	Log.d("GAS", "LoadFeedTask- httpConn.disconnect");   
        }
        
        // The same Payload comes back with result set, so onPostExecute still has every input the
        // caller supplied.
        return params[0];
	}

    @Override
    protected void onPostExecute(Payload payload) 
    {
    	switch (payload.requestSource) 
    	{
    		// update requested from the city list
    		case Constants.REQUEST_MAIN : 
    		{
    			// Any non-SUCCESS result shows the default feed's values in the row; on SUCCESS,
    			// feedRSS is the list from doInBackground.
    			if(payload.result != Constants.SUCCESS)
    			{
    				feedRSS = payload.feedParser.getDefaultRSS();
    				if(feedRSS == null)
    				{
    					Log.d("GAS", "this.feedRSS==null -> getDefaultRSS ");
    				}
    			}
    			CityListAdapter cityListAdapter = (CityListAdapter)payload.data;  
    	        StringExtractor extractedString = new StringExtractor();
    	        
    	    	// Only the first item is used: its description supplies price and change and its
    	    	// title the date, through two passes on one extractor.
    	    	extractedString.parseString(feedRSS.get(0).getDescription(),Constants.MODE_PRICE); 
    	    	extractedString.parseString(feedRSS.get(0).getTitle(),Constants.MODE_DATE);
    	        
    	    	// The row index comes from the parser, not from a view position, so the task
    	    	// writes to the row it was started for even if the list has scrolled.
    	    	cityListAdapter.mListViewItem.gasPrice[payload.feedParser.getCityIdx()] = extractedString.getString(Constants.GAS_PRICE);
    	    	cityListAdapter.mListViewItem.arrow[payload.feedParser.getCityIdx()] = extractedString.getImage(Constants.GAS_CHANGE_ARROW);
    	    	cityListAdapter.mListViewItem.change[payload.feedParser.getCityIdx()] = extractedString.getString(Constants.GAS_CHANGE);
    	    	cityListAdapter.mListViewItem.lastUpdated[payload.feedParser.getCityIdx()] = extractedString.getString(Constants.LAST_UPDATE);
    	        Log.d("GAS","gas price "+extractedString.getString(Constants.GAS_PRICE));
    	            	        
    	        // A task from Update All passes its index to addBit. If that was the last row, the
    	        // button is re-enabled and all rows are saved. Otherwise only this row is saved.
    	        if(payload.buttonUpdateAll != null && BitCalculator.addBit(payload.feedParser.getCityIdx()) == true)
    	        {
	    	        	payload.buttonUpdateAll.setEnabled(true);
	    	        	payload.buttonUpdateAll.setText(R.string.update_all);
	    	        	
	    	        	cityListAdapter.saveAllListViewItems();
    	        }
    	        else
    	        {
    	        	// Reached by single-row updates, whose null button skips addBit through
    	        	// short-circuiting, and by Update All tasks that are not the last to finish.
    	        	cityListAdapter.saveListViewItem(payload.feedParser.getCityIdx());
    	        }
    	        // Redraws the list with the new row values after the save above.
    	        cityListAdapter.notifyDataSetChanged();
    			break;
    		}
    		
    		// update requested by the home screen widget
    		case Constants.REQUEST_WIDGET : 
    		{
    			final TomorrowsGasPriceWidgetProvider widget = (TomorrowsGasPriceWidgetProvider)payload.data;
    			// On RETRY with retries left, one retry is consumed and retryWidgetUpdate is
    			// posted after RETRY_TIME on a Handler bound to this UI thread; in either case the
    			// widget shows default_rss values now.
    			if(payload.result == Constants.RETRY)
    			{    				
    				if(widget.getRetryCount() > 0)
    				{
						widget.consumeRetry();
						_runnable = new Runnable()
						{
						   public void run()
						   {
							   widget.retryWidgetUpdate();
						   }
						};
						_handler = new Handler();
						_handler.postDelayed(_runnable, Constants.RETRY_TIME);
        			}
	        		
    				feedRSS = payload.feedParser.getDefaultRSS();
    			}
    			else if(payload.result == Constants.FAIL)
    			{
    				feedRSS = payload.feedParser.getDefaultRSS();
    				if(feedRSS == null)
    				{
    					Log.d("GAS", "this.feedRSS==null -> getDefaultRSS ");
    				}
    			}
		        
    	        // On SUCCESS, feedRSS still holds the list parsed in doInBackground.
    	        StringExtractor extractedString = new StringExtractor();		    	        
    	    	extractedString.parseString(feedRSS.get(0).getDescription(),Constants.MODE_PRICE);    
    	    	extractedString.parseString(feedRSS.get(0).getTitle(),Constants.MODE_DATE);    	
        		        		        		        
		        RemoteViews views = new RemoteViews(payload.context.getPackageName(), R.layout.gaspricewidget);
		        views.setTextViewText(R.id.last_updated, extractedString.getString(Constants.LAST_UPDATE));
		        views.setImageViewResource(R.id.arrow, extractedString.getImage(Constants.GAS_CHANGE_ARROW));
		        views.setTextColor(R.id.change, extractedString.getTextColor(Constants.GAS_CHANGE));
		        views.setTextViewText(R.id.change, extractedString.getString(Constants.GAS_CHANGE));
		        views.setTextViewText(R.id.gas_price, extractedString.getString(Constants.GAS_PRICE));
		        views.setTextViewText(R.id.city_name, payload.feedParser.getCityName());
		        // Swaps the updating indicator for the price block once the values are set.
		        views.setViewVisibility(R.id.updating, View.INVISIBLE);
		        views.setViewVisibility(R.id.gasprice, View.VISIBLE);
    				        		        		        
        		Intent intent = new Intent(payload.context, WidgetConfigureMenu.class);	        		
	        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, payload.widgetId);	        	
	        	Log.d("GAS","onPostExecute-intent.putExtra: "+ payload.widgetId);
    	        
        	    // A data URI ending in the widget id keeps each widget's intent distinct, because
        	    // Intent equality ignores extras, so PendingIntents for different widgets are not
        	    // merged.
        	    Uri data = Uri.withAppendedPath(Uri.parse("ABCD://widget/id/"), String.valueOf(payload.widgetId));
        	    intent.setData(data);
        	    
    	        PendingIntent pendingIntent = PendingIntent.getActivity(payload.context, 0, intent, 0);
    	        PendingIntent.getActivity(payload.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	        views.setOnClickPendingIntent(R.id.gaspricewidget, pendingIntent) ;
    	          
    	          
    	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(payload.context);
    	        // Replaces the whole layout of this widget id with these RemoteViews.
    	        appWidgetManager.updateAppWidget(payload.widgetId, views); 				
    	        break;
			}
			default :
			{
				break;
			}
    	}
    }
    
    /**
     * Cancels a pending retry; the empty catch covers the case where no retry was scheduled and
     * _handler is still null.
     */
    public void stopHandler()
    {
    	try
    	{
    		_handler.removeCallbacks(_runnable);
    	}
    	catch(Exception e){
    		
    	}
    }
    
    /**
     * Task inputs plus the result set by doInBackground. data holds a CityListAdapter for
     * REQUEST_MAIN and a TomorrowsGasPriceWidgetProvider for REQUEST_WIDGET. widgetId is used only
     * for REQUEST_WIDGET, and buttonUpdateAll may be null.
     */
    public static class Payload
    {
    	public Button buttonUpdateAll;
    	public Context context;
    	public int widgetId;
    	public FeedParser feedParser;
    	/**
    	 * Set in doInBackground to SUCCESS, FAIL or RETRY; it stays at the int default until then.
    	 */
    	public int result;
    	public Object data;
    	public int requestSource;
    	
    	public Payload(Context contextIn, int widgetIdIn, FeedParser feedParserIn,Object dataIn,Button buttonUpdateAllIn,int requestSourceIn)
    	{
    		context = contextIn;
    		widgetId = widgetIdIn;
    		feedParser = feedParserIn;
    		data = dataIn;
    		buttonUpdateAll = buttonUpdateAllIn;
    		requestSource = requestSourceIn;
    	}
    }

}
