/*
 * Holds three strings set through plain setters; only description and title can be read back, and
 * each stays null until its setter runs, as with a fallback item's title.
 */
package com.prisarex.tomorrowsgasprice;

/**
 * One RSS item as FeedParser reads it: its link, description and title.
 */
public class Message {
	private String mLink;
	private String mDescription;
	private String mTitle;
	
	public void setLink(String link)
	{
		mLink = link;
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
}
