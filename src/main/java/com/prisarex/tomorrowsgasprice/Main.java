/*
 * Builds the city list at start-up. Row names come from the cities array, while the other arrays
 * start from blank resource arrays and are then overwritten with values that CityListAdapter
 * cached in the "cache" preferences. Update All disables its button, blanks every row, arms
 * BitCalculator for the row count and starts one LoadFeedTask per city. The task that finishes
 * last re-enables the button and saves all rows.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.prisarex.tomorrowsgasprice.utils.BitCalculator;
import com.prisarex.tomorrowsgasprice.utils.Constants;

import java.util.ArrayList;

public class Main extends Activity 
{
	private ListView _cityListView;
	private CityListAdapter _cityListAdapter;
	private ListViewItem _listViewItem;
	public Button buttonUpdateAll;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);               
        
        Resources res = getResources();      
        _listViewItem = new ListViewItem();
        _listViewItem.cityName = res.getTextArray(R.array.cities);
        // The blank and blank_arrow arrays must be at least as long as cities, since
        // loadAllListViewItems and the adapter index them by city position.
        _listViewItem.change = res.getTextArray(R.array.blank);
        _listViewItem.gasPrice = res.getTextArray(R.array.blank);
        _listViewItem.lastUpdated = res.getTextArray(R.array.blank);
        _listViewItem.arrow = res.getIntArray(R.array.blank_arrow);
        
        // Runs before the adapter is created, so the first draw already shows cached values.
        loadAllListViewItems();
        
        _cityListView = findViewById(R.id.list_city_main);
        _cityListAdapter = new CityListAdapter(this, _listViewItem);      
        _cityListView.setAdapter(_cityListAdapter);                    
        
        _cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            }
        });
        
		buttonUpdateAll = findViewById(R.id.button_update_all);
		buttonUpdateAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				// Stays disabled until the last task of this run re-enables it, so the button
				// cannot start a second run and re-arm BitCalculator while tasks are pending.
				buttonUpdateAll.setEnabled(false);
				buttonUpdateAll.setText(R.string.updating);
				_cityListAdapter.resetAllListViewItems();
				// Armed for this run, sized to the row count, before any of its tasks can finish
				// and call addBit.
				BitCalculator.init(_cityListAdapter.getCount());

		        ArrayList<FeedParser> feedParsers = new ArrayList<FeedParser>();
				// Loops over the cityName length, the same count init received through getCount.
				for(int i=0; i< _listViewItem.cityName.length; i++)
				{
			        feedParsers.add(new FeedParser(getApplicationContext()));
			        feedParsers.get(i).setSelectedCity(i);
			        
			        // one parser per city, so each task updates its own list row
			        new LoadFeedTask().execute(new LoadFeedTask.Payload(getApplicationContext(),0,feedParsers.get(i),_cityListAdapter,buttonUpdateAll,Constants.REQUEST_MAIN));		        	
				}
			}
		});  
    }
    
    /**
     * Missing keys fall back to a single space and the blank arrow drawable, matching what the
     * reset methods write.
     */
    public void loadAllListViewItems()
    {
	    // Reads the same file and keys that CityListAdapter's save methods write.
	    SharedPreferences cache = this.getSharedPreferences("cache", MODE_PRIVATE);
	    
	    for(int i=0;i<_listViewItem.cityName.length;i++)
	    {
	        _listViewItem.gasPrice[i] = cache.getString("gasPrice"+i, " ");
	        _listViewItem.change[i] = cache.getString("change"+i, " ");
	        _listViewItem.lastUpdated[i] = cache.getString("lastUpdate"+i, " ");
	        _listViewItem.arrow[i] = cache.getInt("arrow"+i, R.drawable.blank_arrow);
	    }
    }  
}
