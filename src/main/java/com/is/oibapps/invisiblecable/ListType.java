/*
 * Describes one album: its bucket id and name, the id and orientation of the image that represents
 * it, and whether it came from external storage. Its image count starts at 1 when constructed and
 * grows through increaseCounter.
 */
package com.is.oibapps.invisiblecable;

class ListType
{
	private String albumName=null;
	private int imagesCount=0;
	private long imageId=0;
	private String albumId=null;
	private int orientation=0;
	private boolean fromExternal=true;
	
	public ListType(String albumId, String bucketName, long mainFileId, int orientation, boolean fromExternal)
	{
		this.albumId=new String(albumId);
		albumName=new String(bucketName);
		imageId=mainFileId;
		imagesCount++;
		this.orientation=orientation;
		this.fromExternal=fromExternal;
	}
	
	public boolean isFromExternal()
	{
		return fromExternal;
	}
	
	public int getOrientation()
	{
		return orientation;
	}
	
	public void increaseCounter()
	{
		imagesCount++;
	}
	
	public String getId()
	{
		return albumId;
	}
	
	public String getName()
	{
		return albumName;
	}
	
	public int getImageCount()
	{
		return imagesCount;
	}
	
	public long getMainFileId()
	{
		return imageId;
	}
}
