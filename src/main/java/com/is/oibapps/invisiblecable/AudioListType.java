/*
 * Holds one audio row's path, titles, album id, placeholder choice and byte size, plus a selection
 * flag whose changes update static totals shared by every instance.
 */
package com.is.oibapps.invisiblecable;

class AudioListType 
{
	/**
	 * These totals cover all instances; only setSelection changes them and initSelectedCount
	 * zeroes them, and AudioActivity reads them for the panel and the menu.
	 */
	private static int selectedAudio = 0;
	private static long selectedSize = 0;
	private String fullPath = null;
	private String name = null;
	private long albumId = 0;
	private boolean isSelected = false;
	private String albumName = null;
	private int noCoverId = 0;
	private long size = 0;
	
	public AudioListType(String path, String n, long album_id, String album, int nci, long size)
	{
		fullPath = (path == null ? "" : path);
		// A null title or album falls back to a fixed placeholder string, and a null path becomes
		// empty.
		name = (n == null ? "??????" : n);
		albumId = album_id;
		this.albumName = (album == null ? "??????" : album);
		this.noCoverId = nci;
		this.size = size;
	}
	
	public static long getSelectedSize()
	{
		return AudioListType.selectedSize;
	}
	
	public static int getSelectedAudioCount()
	{
		return AudioListType.selectedAudio;
	}
	
	public static void initSelectedCount()
	{
		AudioListType.selectedAudio = 0;
		AudioListType.selectedSize = 0;
	}
	
	public int getCoverId()
	{
		return this.noCoverId;
	}
	
	public String getAlbumName()
	{
		return this.albumName;
	}
	
	public long getAlbumId()
	{
		return this.albumId;
	}
	public String getFullPath()
	{
		return this.fullPath;
	}
	public String getName()
	{
		return this.name;
	}
	
	public boolean isSelected()
	{
		return this.isSelected;
	}
	
	public void setSelection(boolean b)
	{
		// Only a real change updates the totals, so setting the same value twice doesn't count
		// twice. Selecting tracks of 3,000,000 and 5,000,000 bytes gives a count of 2 and a size
		// of 8,000,000.
		if(this.isSelected != b)
		{
			this.isSelected = b;
			
			if(b)
			{
				AudioListType.selectedAudio++;
				AudioListType.selectedSize += this.size;
			}else
			{
				AudioListType.selectedAudio--;
				AudioListType.selectedSize -= this.size;
			}
		}
	}
}
