package com.is.oibapps.invisiblecable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

/**
 * The app's background part. It connects to the desktop program on a computer, holds the
 * connected computers and the task queue, and queues the orders that the send screens give it.
 * Its task manager performs the queued tasks.
 */
public class MainService extends Service
{
	/** The desktop program's port when the address names none. */
	protected static final int DEFAULT_PORT = 4155;
	private static final int CONNECT_TIMEOUT = 5000;
	protected static List<ConnectionsListData> connectionsList = new Vector<ConnectionsListData>();
	protected static Vector<Task> tasksList = new Vector<Task>();
	private static TaskManager taskManager = null;
	private static final Object turnLock = new Object();
	private static long prepareTurn = 0;
	private static long orderTurn = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		taskManager = new TaskManager(this);
		taskManager.start();
		MainActivity.servicePointer = this;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		taskManager.quit();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static TaskManager getTaskManager()
	{
		return taskManager;
	}

	/**
	 * A file name's extension without the dot, as it is written, or null when the name has none.
	 */
	public static String getExtension(String name)
	{
		final int dot = name.lastIndexOf('.');
		return ((dot <= 0 || dot == name.length() - 1) ? null : name.substring(dot + 1));
	}

	/**
	 * Hands out increasing turns. prepareForOrderInput queues the orders in the order of their
	 * turns.
	 */
	public static long getPrepareTurn()
	{
		synchronized(turnLock)
		{
			return prepareTurn++;
		}
	}

	/**
	 * Waits until every earlier turn has been queued, then queues this order. Order 7 sends the
	 * file at path to the connected computer of that name.
	 */
	public void prepareForOrderInput(int order, String path, String computerName, long turn)
	{
		synchronized(turnLock)
		{
			while(turn != orderTurn)
			{
				try
				{
					turnLock.wait();
				}
				catch(InterruptedException ex){}
			}
			try
			{
				if(order == 7)
				{
					ConnectionsListData computer = null;
					for(int i = 0; i < connectionsList.size(); i++)
					{
						if(connectionsList.get(i).getName().equals(computerName))
						{
							computer = connectionsList.get(i);
						}
					}
					final File f = new File(path);
					final Task task = new Task("Export", f.getName(), f.length(), path, computer);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized(tasksList)
							{
								tasksList.add(task);
								tasksList.notifyAll();
							}
							showTaskList();
						}
					});
				}
			}
			finally
			{
				// The next turn goes on even when this order fails.
				orderTurn++;
				turnLock.notifyAll();
			}
		}
	}

	/**
	 * Opens the order socket and the data socket to the desktop program at "host" or
	 * "host:port", reads the computer's name from it, then adds the computer to connectionsList
	 * and selects it. Returns null, and adds nothing, when the address doesn't answer.
	 */
	protected ConnectionsListData connect(String address)
	{
		Socket orderSocket = new Socket();
		Socket dataSocket = new Socket();
		try
		{
			String host = address.trim();
			int port = DEFAULT_PORT;
			final int colon = host.lastIndexOf(':');
			if(colon >= 0)
			{
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			orderSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			dataSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			final DataInputStream orderIn = new DataInputStream(orderSocket.getInputStream());
			orderSocket.setSoTimeout(CONNECT_TIMEOUT);
			final String name = orderIn.readUTF();
			orderSocket.setSoTimeout(0);
			final ConnectionsListData computer = new ConnectionsListData(name, host);
			computer.setConnections(orderSocket, dataSocket, new DataOutputStream(orderSocket.getOutputStream()), orderIn,
					new BufferedOutputStream(dataSocket.getOutputStream()), new BufferedInputStream(dataSocket.getInputStream()));
			computer.setConnected(true);
			connectionsList.add(computer);
			ConnectionsListData.setSelected(connectionsList.size() - 1);
			return computer;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			try
			{
				orderSocket.close();
				dataSocket.close();
			}
			catch(Exception ex2){}
			return null;
		}
	}

	/**
	 * Only the UI thread changes tasksList, so the Current Tasks page always matches it.
	 */
	protected static void runOnUiThread(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Redraws the Current Tasks page when it is open; call it on the UI thread.
	 */
	protected static void showTaskList()
	{
		if(ViewTasksActivity.taskListAdapter != null)
		{
			ViewTasksActivity.taskListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Redraws the Current Tasks page from any thread.
	 */
	protected static void refreshTaskList()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showTaskList();
			}
		});
	}
}
