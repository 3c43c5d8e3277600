/*
 * Turns an RSS stream into a list of Message items, one per item element, each holding that
 * element's link, description and title text. A caller first calls setSelectedCity to pick an
 * index into the cities and cities_url resource arrays. getFeedURL then builds the fetch address
 * from that entry, and getCityIdx tells the caller which list row the result belongs to. When the
 * stream cannot be parsed or yields no items, the bundled default_rss XML resource is parsed
 * instead, so callers get a fallback list rather than an error.
 */
package com.prisarex.tomorrowsgasprice;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedParser {
	static final byte NUM_FEED = 2;
	
	private Context mContext;
	private int mCityIdx;
	
    static final String RSS = "rss";
    
    static final String CHANNEL = "channel";
    
    static final String ITEM = "item";
    
    static final String PUB_DATE = "pubDate";
    
    static final String DESCRIPTION = "description";
    
    static final String LINK = "link";
    
    static final String TITLE = "title";
    
    static final String ARTIST_NAME = "ArtistName";
    
    static final String IMAGE_FILE = "ImageFile";
    
    static final String LAST_BUILD_DATE = "lastBuildDate";
    
    /**
     * Result of the most recent parse call on this instance.
     */
    private List<Message> mList;
    
    private XmlPullParser parser;
    
    private String lastBuildDate = null;
    
    private String mCityName = null;
    
    private String mCityURL = null;
    
    public FeedParser(Context c)
    {
    	mContext = c;
    }
    
    public Context getContext()
    {
    	return mContext;
    }

    
    public String getFeedURL()
    {
    	// Before setSelectedCity is called, mCityURL is null and string concatenation appends the
    	// text "null".
    	return "http://tomorrowsgaspricetoday.com/" + mCityURL;
    }
    
    public String getLastBuildDate()
    {
    	return lastBuildDate;
    }
    
    /**
     * Both resource arrays are read at the same index, so cities and cities_url must stay aligned;
     * an index past either array's end throws ArrayIndexOutOfBoundsException.
     */
    public void setSelectedCity(int cityIdx)
    {
		Resources res = mContext.getResources();
		CharSequence[] cityURLArray = res.getTextArray(R.array.cities_url);
		CharSequence[] cityNameArray = res.getTextArray(R.array.cities);
		
		mCityIdx = cityIdx;
		mCityURL = cityURLArray[cityIdx].toString();
		mCityName = cityNameArray[cityIdx].toString();
    }
    
    public String getCityName()
    {
    	return mCityName;
    }
    
    public String getCityURL()
    {
    	return mCityURL;
    }
    
    public int getCityIdx()
    {
    	return mCityIdx;
    }
    
    public List<Message> getParsedRSS(InputStream in) 
    { 
    	// Any exception from the factory or setInput lands in the catch, which also loads
    	// default_rss; a null from parse, meaning a parse error or no items, takes the same
    	// fallback.
    	try {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();		         
		    parser = factory.newPullParser();		 	
		    // A null encoding lets the parser detect the encoding from the stream itself.
		    parser.setInput(in, null);	    
		    mList = parse(parser);  
		    if(mList == null)
		    {
		    	XmlResourceParser xmlResourceParser = mContext.getResources().getXml(R.xml.default_rss);
		    	mList = parse(xmlResourceParser);
		    }
    	} 
    	catch (Exception e) 
    	{
    		XmlResourceParser xmlResourceParser = mContext.getResources().getXml(R.xml.default_rss);
    		mList = parse(xmlResourceParser);
    		Log.d("GAS", "Exception: getParsedRSS: "+e.toString());
    	}	
		return mList;
	}
	
	public List<Message> getDefaultRSS()
	{		 
		XmlResourceParser xmlResourceParser = mContext.getResources().getXml(R.xml.default_rss);
		mList = parse(xmlResourceParser);		
		return mList;
	}
	    
	private List<Message> parse(XmlPullParser parser) 
	{
		List<Message> mList = null;
		try
		{
    		// Example: for a document whose channel holds one item with a title T, the list is
    		// created at START_DOCUMENT, a Message is made at the item's start tag, its title is
    		// set from nextText, it is added at the item's end tag, and the loop stops at the
    		// channel's end tag, returning a one-element list.
    		int eventType = parser.getEventType();
    		Message currentMessage = null;
    		boolean done = false;
    		
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{	    			
    			if (done){
    				break;
    			}
    			String tagName = null;
    			switch (eventType){
    				case XmlPullParser.START_DOCUMENT:
    					mList = new ArrayList<Message>();
    					break;
    				case XmlPullParser.START_TAG:
    					tagName = parser.getName();
    					// Tag names compare ignoring case; link, description and title are read
    					// only after an item has started, so the channel's own title and link are
    					// skipped.
    					if (tagName.equalsIgnoreCase(ITEM)){
    						currentMessage = new Message();
    					} 
    					else if (currentMessage != null)
    					{
    						if (tagName.equalsIgnoreCase(LINK))
    						{
    							// nextText reads the element's text and leaves the parser on its
    							// end tag, so the next() at the loop's end moves past that tag
    							// without the END_TAG case seeing it.
    							currentMessage.setLink(parser.nextText());
    						} 
    						else if (tagName.equalsIgnoreCase(DESCRIPTION))
    						{
    							currentMessage.setDescription(parser.nextText());
    						} 
    						else if (tagName.equalsIgnoreCase(TITLE))
    						{
    							currentMessage.setTitle(parser.nextText());
    						}
    					}
    					break;
    					    			
    				case XmlPullParser.END_TAG:
    					tagName = parser.getName();
    					// An item joins the list only when its end tag is reached.
    					if (tagName.equalsIgnoreCase(ITEM) && currentMessage != null){
    						mList.add(currentMessage);
    					} else if (tagName.equalsIgnoreCase(CHANNEL)){
    						// Stops at the end of the channel even if the document continues.
    						done = true;
    					}
    					break;
    			}    
    			
    			eventType = parser.next();
    		}    		
    	}
		catch(Exception e)
		{
			mList = null;
			Log.d("GAS", "Exception: parse"+e.toString());
		}
		
    	// An empty list becomes null so callers treat "no items" the same as a parse error.
    	if(mList != null)
    	{
	    	if(mList.isEmpty())
	    	{
	    		mList = null;
	    	}
    	}
    	
    	return mList;
	}

}
