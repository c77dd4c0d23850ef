/*
 * Holds one video row's title, path, duration in milliseconds, size in bytes and selection flag.
 * Static fields total the count and byte size of the selected rows across all instances.
 * setSelection changes those totals only when the flag actually flips, so repeated calls do not
 * count twice.
 */
package com.is.oibapps.invisiblecable;

class VideoListType 
{
	private static int selectedCount = 0;
	private static long selectedSize = 0;		/* in bytes */
	
	private String name = null;
	private String fullPath = null;
	private long duration = 0;
	private boolean isSelected = false;
	
	private long size = 0;

	
	
	public VideoListType(String valName, String valFullPath, long valDuration, long valSize) 
	{
		// A missing title or path is replaced by a fixed placeholder string.
		name = (valName == null ? "??????" : valName);
		fullPath = (valFullPath == null ? "??????" : valFullPath);
		duration = valDuration;	//"long" in milliseconds
		size = valSize;			//"long" in bytes
	}
	
	
	public static long getSelectedSize() 
	{
		return selectedSize;
	}

	
	public static int getSelectedCount() 
	{
		return selectedCount;
	}
	
	
	public static void initSelectedCount()	/* When we leave the activity */
	{
		selectedCount = 0;
		selectedSize = 0;
	}
	
	
	public boolean isSelected() 
	{
		return isSelected;
	}

	
	public void setSelection(boolean b)
	{
		if(isSelected != b)
		{
			isSelected = b;
			
			if(isSelected)
			{
				selectedCount++;
				selectedSize +=  size;
			}
			else
			{
				selectedCount--;
				selectedSize -=  size;
			}
		}
	}
	
	
	public String getName() 
	{
		return name;
	}

	
	public String getFullPath() 
	{
		return fullPath;
	}

	
	public long getDuration() 
	{
		return duration;
	}
}
