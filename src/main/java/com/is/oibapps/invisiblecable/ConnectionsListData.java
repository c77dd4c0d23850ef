/*
 * Holds one remote computer's name, address, remote path and two socket connections. The order
 * socket has data streams that carry UTF strings, and the data socket has buffered streams for
 * bulk bytes. The static selected and focused indices are shared by all instances; AudioActivity
 * uses the selected one to pick an entry of MainService.connectionsList, with a negative value
 * meaning none. The flag and counter methods are synchronized so that several threads can read and
 * change them on one instance, and writeOrder can succeed only after setConnections has stored the
 * streams.
 */
package com.is.oibapps.invisiblecable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ConnectionsListData 
{
	/**
	 * Starts at -1, meaning no row is selected.
	 */
	private static int selectedIndex = -1;
	private static int focusedIndex = -1;
	private Socket orderSocket = null;
	private Socket dataSocket = null;
	private DataOutputStream orderOut = null;
	private DataInputStream orderIn = null;
	private BufferedOutputStream dataOut = null;
	private BufferedInputStream dataIn = null;
	private volatile boolean isConnected = false;
	private String name = null;
	private String IP = null;	
	private boolean isRefreshingSockets = false;
	/**
	 * Running totals that addImportTime and addExportTime increase and initImportTime and
	 * initExportTime zero.
	 */
	private int importTimeCounter = 0;
	private int exportTimeCounter = 0;
	private boolean isImporting = false, isExporting = false;
	/**
	 * Stays "NONE" until setPath is called.
	 */
	private String path = "NONE";
	
	public ConnectionsListData(String n, String p)
	{
		// Copying with new String throws NullPointerException for a null name or address.
		name = new String(n);
		IP = new String(p);
	}
	
	public void setConnections(Socket orderS, Socket dataS, DataOutputStream dos, DataInputStream dis, BufferedOutputStream bos, BufferedInputStream bis)
	{
		orderSocket = orderS;
		dataSocket = dataS;
		orderOut = dos;
		orderIn = dis;
		dataOut = bos;
		dataIn = bis;
	}
	
	protected void setPath(String p)
	{
		path = new String(p);
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setName(String n)
	{
		name = new String(n);
	}	
	
	public void setIP(String i)
	{
		IP = new String(i);
	}
	
	public synchronized void setSocketRefresh(boolean b)
	{
		isRefreshingSockets = b;
	}
	
	public synchronized boolean isRefreshingSockets()
	{
		return isRefreshingSockets;
	}
	
	public synchronized void addImportTime(int time)
	{
		importTimeCounter += time;
	}
	
	public synchronized void addExportTime(int time)
	{
		exportTimeCounter += time;
	}
	
	public synchronized int getImportTime()
	{
		return importTimeCounter;
	}
	
	public synchronized int getExportTime()
	{
		return exportTimeCounter;
	}
	
	public synchronized void initImportTime()
	{
		importTimeCounter = 0;
	}
	
	public synchronized void initExportTime()
	{
		exportTimeCounter = 0;
	}
	
	public synchronized boolean isExporting() 
	{
		return isExporting; 
	}
	
	public synchronized boolean isImporting() 
	{
		return isImporting; 
	}
	
	public synchronized void setImporting(boolean b)
	{
		isImporting = b;
	}

	public synchronized void setExporting(boolean b)
	{
		isExporting = b;
	}
	
	/**
	 * writeUTF sends a two-byte length followed by modified UTF-8. A string over 65535 encoded
	 * bytes therefore throws, and this returns false, as it does for any write failure. The flush
	 * pushes the order out at once.
	 */
	protected boolean writeOrder(String order)
	{
		try
		{
			orderOut.writeUTF(order);
			orderOut.flush();
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	protected BufferedInputStream getDataIn()
	{
		return dataIn;
	}
	
	protected BufferedOutputStream getDataOut()
	{
		return dataOut;
	}
	
	/**
	 * Closes the streams first and then the sockets, and marks the entry disconnected whether or
	 * not closing worked.
	 */
	protected void disconnect()
	{
		try
		{
			orderOut.close();
			orderIn.close();
			dataOut.close();
			dataIn.close();
			orderSocket.close();
			dataSocket.close();
			
		}catch(Exception e)
		{
			// A close that throws, as on a broken connection, would leave the rest open. Closing
			// both sockets also closes their streams.
			try
			{
				orderSocket.close();
				dataSocket.close();
			}catch(Exception e2)
			{}
		}
		
		isConnected = false;
	}
	
	protected DataInputStream getOrderIn()
	{
		return orderIn;
	}
	
	public static void setSelected(int row)
	{
		selectedIndex = row;
	}
	
	public static void setFocused(int row)
	{
		focusedIndex = row;
	}
	
	public synchronized void setConnected(boolean b)
	{
		isConnected = b;
	}
	
	public synchronized boolean isConnected()
	{
		return isConnected;
	}
	
	public static int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public static int getFocusedIndex()
	{
		return focusedIndex;
	}
	public String getName()
	{
		return name;
	}
	
	public String getIP()
	{
		return IP;
	}
	
}
