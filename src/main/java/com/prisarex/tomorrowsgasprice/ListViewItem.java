/*
 * Parallel per-row arrays for the city list, indexed by row position.
 */
package com.prisarex.tomorrowsgasprice;

public class ListViewItem {
	public CharSequence[] cityName;
	public int[] arrow;
	public CharSequence[] gasPrice;	
	public CharSequence[] change;
	public CharSequence[] lastUpdated;	
}
