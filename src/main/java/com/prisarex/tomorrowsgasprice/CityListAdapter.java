/*
 * Binds the parallel arrays of a shared ListViewItem to the rows of a city list, one row per
 * cityName entry, and caches row values in the private "cache" SharedPreferences. Each row's
 * update button blanks that row, points a new FeedParser at the row's index and starts a
 * LoadFeedTask with this adapter as its data. That task later writes the parsed values back into
 * mListViewItem and calls the save and notify methods here. Row views are recycled through a
 * ViewHolder stored as the view's tag, and the preference keys written here match the ones Main
 * reads at start-up.
 */
package com.prisarex.tomorrowsgasprice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisarex.tomorrowsgasprice.utils.Constants;

public class CityListAdapter extends BaseAdapter {	
	private LayoutInflater     mInflater;	
	private Context            mContext;
	/**
	 * The same object Main fills and LoadFeedTask writes into; every array is indexed by row
	 * position and must be at least cityName.length long.
	 */
	public ListViewItem 	   mListViewItem; 
	private static FeedParser  feedParser;
	public ViewHolder          holder;
	
	public CityListAdapter(Context c, ListViewItem listViewItem) 
	{					
		mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = c;
		mListViewItem = listViewItem;			
	}
	
    public int getCount() 
    {
		// The row count comes from cityName alone, and the other arrays are read at the same
		// indexes, so a shorter array throws when that row is bound.
		return mListViewItem.cityName.length; 		
    }

    public Object getItem(int position) 
    {
        // Returns the position itself rather than row data; row values are read straight from
        // mListViewItem.
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
	}
    
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A null convertView means there is no recycled row, so the row is inflated and its child
		// views are looked up once and kept in the tag, which lets later binds skip findViewById.
		if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.listview, null);
	        
	        holder = new ViewHolder();	        
	        holder.cityName = convertView.findViewById(R.id.city_name_main);
	        holder.loading = convertView.findViewById(R.id.list_loading);
	        holder.lastUpdated = convertView.findViewById(R.id.last_updated_main);	        	 
	        holder.arrow = convertView.findViewById(R.id.arrow_main);	        	          
	        holder.change = convertView.findViewById(R.id.change_main);
	        holder.gasPrice = convertView.findViewById(R.id.gas_price_main);
	        holder.buttonUpdate = convertView.findViewById(R.id.button_update);
	        // The typeface is loaded from assets each time a new row is inflated, not when a row
	        // is recycled.
	        holder.gasPrice.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "DS-DIGII.TTF"));	        
            convertView.setTag(holder);	        
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    holder.cityName.setText(mListViewItem.cityName[position]);
	    holder.gasPrice.setText(mListViewItem.gasPrice[position]);
	    holder.change.setText(mListViewItem.change[position]);
        holder.arrow.setImageResource(mListViewItem.arrow[position]);					        
	    holder.lastUpdated.setText(mListViewItem.lastUpdated[position]);
		// A fresh listener is set on every bind, so a recycled row's button always refers to the
		// position that row currently shows.
		holder.buttonUpdate.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{		
				// Blanks the row first so old values disappear while the fetch runs; the task
				// fills them in and saves when it completes.
				resetListViewItem(position);
				
				feedParser = new FeedParser(mContext);
				feedParser.setSelectedCity(position);
				// request source 1: update from the city list
				new LoadFeedTask().execute(new LoadFeedTask.Payload(mContext,0,feedParser,CityListAdapter.this,null,Constants.REQUEST_MAIN));	
			}
		});		
		
		return convertView;
    }
	
	public void resetListViewItem(int position)
	{
        // A single space stands for an empty value, the same default Main uses when the cache has
        // no entry.
        mListViewItem.gasPrice[position] = " ";
        mListViewItem.change[position] = " ";
        mListViewItem.lastUpdated[position] = " ";
        mListViewItem.arrow[position] = R.drawable.blank_arrow;
        notifyDataSetChanged();	
	}
	
	public void resetAllListViewItems()
	{
	    // Only indexes below the cityName length are cleared, and the list is redrawn once after
	    // the loop.
	    for(int i=0;i<getCount();i++)
	    {
	        mListViewItem.gasPrice[i] = " ";
	        mListViewItem.change[i] = " ";
	        mListViewItem.lastUpdated[i] = " ";
	        mListViewItem.arrow[i] = R.drawable.blank_arrow;
	    }
	    notifyDataSetChanged();
	}
	
	public void saveAllListViewItems()
	{		
		// Keys are a field name plus the row index, so row 3's price is stored under "gasPrice3";
		// last-updated text uses the key "lastUpdate", not "lastUpdated".
		SharedPreferences cache = mContext.getSharedPreferences("cache", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = cache.edit();
	    
	    for(int i=0;i<getCount();i++)
	    {
	    	editor.putString("gasPrice"+i, mListViewItem.gasPrice[i].toString());
	    	editor.putString("change"+i, mListViewItem.change[i].toString());
	    	editor.putString("lastUpdate"+i, mListViewItem.lastUpdated[i].toString());
	    	editor.putInt("arrow"+i, mListViewItem.arrow[i]);
	    }
	    
	    // commit writes synchronously on the calling thread, which is the UI thread when this is
	    // called from onPostExecute.
	    editor.commit();
	}
	
	/**
	 * Saves only row idx, using the same keys as saveAllListViewItems and leaving the other rows'
	 * cached values untouched.
	 */
	public void saveListViewItem(int idx)
	{
		SharedPreferences cache = mContext.getSharedPreferences("cache", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = cache.edit();
	    
    	editor.putString("gasPrice"+idx, mListViewItem.gasPrice[idx].toString());
    	editor.putString("change"+idx, mListViewItem.change[idx].toString());
    	editor.putString("lastUpdate"+idx, mListViewItem.lastUpdated[idx].toString());
    	editor.putInt("arrow"+idx, mListViewItem.arrow[idx]);
	    editor.commit();
	}
	
	/**
	 * Child views of one inflated row, kept as that row view's tag.
	 */
	static class ViewHolder
	{
	    TextView cityName;
	    ImageView arrow;
	    ProgressBar loading;
	    TextView lastUpdated;
	    TextView change;
	    TextView gasPrice;
	    Button buttonUpdate;
	}
}
