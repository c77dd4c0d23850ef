/*
 * Stand-in for the desktop program that receives the files the app sends. That program is not
 * part of this project; this small one speaks the app's side of the protocol (MainService.connect
 * and Task.perform) on loopback:
 * - the app opens an order socket, then a data socket, to the same port; the stand-in answers
 *   on the order socket with its computer's name (writeUTF);
 * - for each file the order socket carries "Export", the file's name and its size (writeUTF
 *   each); the data socket carries the bytes in chunks, each after its length (a 4-byte int),
 *   and a length of 0 ends them;
 * - the stand-in keeps the file in its folder under the name sent and answers "Done" when it
 *   holds the whole file; a shorter file (a cancel) is deleted and answered "Cancelled".
 *
 * Start: java stubs/desktop/standin/DesktopStandIn.java <address> <port> <folder> [name]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DesktopStandIn
{
	private final ServerSocket server;
	private final File folder;
	private final String name;

	public DesktopStandIn(ServerSocket server, File folder, String name)
	{
		this.server = server;
		this.folder = folder;
		this.name = name;
	}

	public static void main(String[] args) throws IOException
	{
		final File folder = new File(args[2]);
		folder.mkdirs();
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName(args[0]));
		System.out.println("Listening on " + server.getLocalSocketAddress() + ", files go to " + folder.getAbsolutePath());
		new DesktopStandIn(server, folder, args.length > 3 ? args[3] : "Desktop").serve();
	}

	/** Accepts each app's order and data sockets and serves them on a thread of their own. */
	public void serve()
	{
		while(!server.isClosed())
		{
			try
			{
				final Socket order = server.accept();
				final Socket data = server.accept();
				new Thread(() -> receive(order, data)).start();
			}
			catch(IOException ex)
			{
				if(!server.isClosed()) ex.printStackTrace();
			}
		}
	}

	private void receive(Socket order, Socket data)
	{
		try(Socket o = order; Socket d = data)
		{
			final DataOutputStream out = new DataOutputStream(order.getOutputStream());
			final DataInputStream in = new DataInputStream(order.getInputStream());
			final DataInputStream dataIn = new DataInputStream(new BufferedInputStream(data.getInputStream()));
			out.writeUTF(name);
			out.flush();
			byte[] buffer = new byte[64 * 1024];
			while(true)
			{
				in.readUTF();
				final File file = new File(folder, new File(in.readUTF()).getName());
				final long size = Long.parseLong(in.readUTF());
				long total = 0;
				try(OutputStream fileOut = new FileOutputStream(file))
				{
					int n;
					while((n = dataIn.readInt()) > 0)
					{
						if(n > buffer.length) buffer = new byte[n];
						dataIn.readFully(buffer, 0, n);
						fileOut.write(buffer, 0, n);
						total += n;
					}
				}
				final boolean whole = (total == size);
				if(!whole) file.delete();
				System.out.println((whole ? "Received " : "Cancelled ") + file + " (" + total + " of " + size + " bytes)");
				out.writeUTF(whole ? "Done" : "Cancelled");
				out.flush();
			}
		}
		catch(IOException ex)
		{
			// The app closed its sockets.
		}
	}
}
