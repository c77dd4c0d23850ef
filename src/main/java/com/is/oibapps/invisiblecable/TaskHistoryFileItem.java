/*
 * Serializable record of one finished file task: type, name, success flag, completion time in
 * milliseconds and size. It also carries a selection flag for list use.
 */
package com.is.oibapps.invisiblecable;

import java.io.Serializable;

public class TaskHistoryFileItem implements Serializable
{
	private static final long serialVersionUID=1L;
	private String taskType=null;
	private String name=null;
	private long complateTime=0;
	private boolean result=false;
	private long fileSize=0;
	
	/**
	 * Not transient, so the selection state is serialized along with the record.
	 */
	private boolean isSelected=false;
	
	public TaskHistoryFileItem(String taskType, String name, boolean result, long mills, long fileSize)
	{
		// Copying a null type throws NullPointerException, while a null name becomes the
		// placeholder.
		this.taskType=new String(taskType);
		this.name=(name==null ? "??????" : name);
		this.result=result;
		this.complateTime=mills;
		this.fileSize=fileSize;
	}
	
	public void setSelection(boolean flag)
	{
		isSelected=flag;
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return taskType;
	}
	
	public boolean getResult()
	{
		return result;
	}
	
	public long getMillsTime()
	{
		return complateTime;
	}
	
	public long getSize()
	{
		return fileSize;
	}
}
