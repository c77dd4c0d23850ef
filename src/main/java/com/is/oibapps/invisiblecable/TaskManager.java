package com.is.oibapps.invisiblecable;

import android.content.Context;

import java.io.PrintStream;

/**
 * Performs the tasks of MainService.tasksList one at a time, in order; row 0 is the one being
 * performed. Each finished task leaves a record in the history file "taskHistory".
 */
public class TaskManager extends Thread
{
	private final Context context;
	private volatile Task currentTask = null;
	private volatile boolean running = true;

	public TaskManager(Context context)
	{
		this.context = context;
	}

	public Task getCurrentTask()
	{
		return currentTask;
	}

	protected void quit()
	{
		running = false;
		interrupt();
	}

	@Override
	public void run()
	{
		try
		{
			while(running)
			{
				final Task task;
				synchronized(MainService.tasksList)
				{
					while(MainService.tasksList.isEmpty())
					{
						MainService.tasksList.wait();
					}
					task = MainService.tasksList.firstElement();
				}
				currentTask = task;
				final boolean result = task.perform();
				currentTask = null;
				MainService.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						finished(task, result);
					}
				});
				synchronized(MainService.tasksList)
				{
					while(MainService.tasksList.contains(task))
					{
						MainService.tasksList.wait();
					}
				}
			}
		}
		catch(InterruptedException ex){}
	}

	/**
	 * Runs on the UI thread, as ViewTasksActivity's own changes to the queue and the history do:
	 * removes the task from the queue, appends its record in the five-line format that
	 * ViewTasksActivity reads (type, name, time, size, result), then redraws the open pages and
	 * closes the wait window of a cancel.
	 */
	private void finished(Task task, boolean result)
	{
		synchronized(MainService.tasksList)
		{
			MainService.tasksList.remove(task);
			MainService.tasksList.notifyAll();
		}
		try
		{
			final PrintStream ps = new PrintStream(context.openFileOutput("taskHistory", Context.MODE_APPEND));
			ps.println(task.getTaskType());
			ps.println(task.getName());
			ps.println(System.currentTimeMillis());
			ps.println(task.getSize());
			ps.println(result);
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		MainService.showTaskList();
		if(ViewTasksActivity.historyAdapter != null)
		{
			ViewTasksActivity.historyAdapter.refreshList();
			ViewTasksActivity.historyAdapter.notifyDataSetChanged();
		}
		if(ViewTasksActivity.waitWindow != null && ViewTasksActivity.waitWindow.isShowing())
		{
			ViewTasksActivity.waitWindow.dismiss();
		}
	}
}
