/*
 * One entry of a file listing: a name, a mime string in which "DIR" marks a folder for
 * ContentListAdapter, and a selection flag whose changes move a count shared by all instances.
 */
package com.is.oibapps.invisiblecable;

public class ContentListData 
{
	private static int selectedCount = 0;
	private String name = null;
	private String mimeType = null;
	private boolean isSelected = false;
	
	public ContentListData(String name, String mime)
	{
		this.name = new String(name);
		this.mimeType = mime;
	}

	protected static int getSelectedCount()
	{
		return ContentListData.selectedCount;
	}
		
	/**
	 * The shared count changes only when the flag actually flips.
	 */
	public void setSelection(boolean b)
	{
		if(this.isSelected != b)
		{
			this.isSelected = b;
			
			if(b)
			{
				ContentListData.selectedCount++;			
			}else
			{
				ContentListData.selectedCount--;
			}
		}	
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
}
