package com.is.oibapps.invisiblecable;

import java.io.DataOutputStream;
import java.io.FileInputStream;

/**
 * One row of MainService.tasksList: an "Export" sends a file to a connected computer.
 */
public class Task
{
	private static final int CHUNK = 64 * 1024;
	private final String taskType;
	private final String name;
	private final long size;
	private final String path;
	private final ConnectionsListData computer;
	private volatile long completed = 0;
	private volatile boolean cancelled = false;
	private boolean isSelected = false;

	public Task(String taskType, String name, long size, String path, ConnectionsListData computer)
	{
		this.taskType = taskType;
		this.name = name;
		this.size = size;
		this.path = path;
		this.computer = computer;
	}

	public String getTaskType()
	{
		return taskType;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}

	public long getCompleted()
	{
		return completed;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	/**
	 * Stops the transfer after the chunk being sent, so the file doesn't arrive and the task
	 * ends as failed.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Sends the file: the order, its name and its size go over the order socket, the bytes go
	 * over the data socket in chunks, each after its length, and a length of 0 ends them, also
	 * after a cancel. The computer answers "Done" once it holds the whole file. Returns whether
	 * the file arrived whole.
	 */
	protected boolean perform()
	{
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(path);
			if(!computer.writeOrder(taskType) || !computer.writeOrder(name) || !computer.writeOrder(String.valueOf(size)))
			{
				return false;
			}
			final DataOutputStream out = new DataOutputStream(computer.getDataOut());
			final byte[] buffer = new byte[CHUNK];
			int n;
			while(!cancelled && (n = in.read(buffer)) > 0)
			{
				out.writeInt(n);
				out.write(buffer, 0, n);
				completed += n;
				MainService.refreshTaskList();
			}
			out.writeInt(0);
			out.flush();
			return computer.getOrderIn().readUTF().equals("Done");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(Exception ex){}
		}
	}
}
