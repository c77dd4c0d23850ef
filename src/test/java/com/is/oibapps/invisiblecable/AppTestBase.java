package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DesktopStandIn;

/**
 * Runs each test as the host would run the app: MainService created, a MediaStore that holds the
 * rows the test inserts, and the desktop stand-in listening on loopback, reached through a proxy
 * that can hold the app's bytes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File received;
	protected ServerSocket desktop;
	protected Proxy proxy;
	protected ServiceController<MainService> service;
	protected FakeMediaStore mediaStore;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startHost() throws Exception
	{
		mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		received = temp.newFolder("received");
		desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final DesktopStandIn standIn = new DesktopStandIn(desktop, received, "Desk");
		new Thread(standIn::serve).start();
		proxy = new Proxy(desktop.getLocalPort());
		service = Robolectric.buildService(MainService.class).create();
	}

	@After
	public void stopHost() throws Exception
	{
		proxy.resume();
		for(ActivityController<?> screen : screens)
		{
			if(!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		service.destroy();
		for(ConnectionsListData c : MainService.connectionsList)
		{
			c.disconnect();
		}
		MainService.connectionsList.clear();
		MainService.tasksList.clear();
		ConnectionsListData.setSelected(-1);
		desktop.close();
		proxy.server.close();
	}

	/** Starts the app and connects it to the stand-in through the proxy, from MainActivity's screen. */
	protected MainActivity startAndConnect()
	{
		final MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		((EditText) main.findViewById(R.id.address)).setText("127.0.0.1:" + proxy.server.getLocalPort());
		main.findViewById(R.id.connect).performClick();
		waitFor(() -> MainService.connectionsList.size() == 1);
		return main;
	}

	/** Clicks a button of the activity and starts the screen that it opens, as the host would. */
	protected <T extends Activity> T open(Activity from, int buttonId, Class<T> screen)
	{
		from.findViewById(buttonId).performClick();
		return start(screen, shadowOf(from).getNextStartedActivity());
	}

	/** Starts the screen as the host would, and ends it after the test. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
		final ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/** Recreates the screen as the host does on a configuration change, such as a rotation. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity)
	{
		for(ActivityController<?> screen : screens)
		{
			if(screen.get() == activity) return (T) screen.recreate().get();
		}
		throw new AssertionError("not started by the test");
	}

	/** The options menu as the action bar builds it for the activity. */
	protected static MenuBuilder menu(Activity activity)
	{
		final MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected static void click(AdapterView<?> list, int pos)
	{
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
	}

	protected static void longClick(AdapterView<?> list, int pos)
	{
		final View row = list.getAdapter().getView(pos, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, 0);
	}

	/** Runs the UI thread, 20 ms of its clock at a time, until the condition holds; at most 20 s. */
	protected static void waitFor(Callable<Boolean> condition)
	{
		final long end = System.currentTimeMillis() + 20000;
		try
		{
			while(true)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if(condition.call()) return;
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
		catch(Exception ex)
		{
			throw new AssertionError(ex);
		}
	}

	/** The history file's records, one line each: type, name, size and result. */
	protected static List<String> history() throws Exception
	{
		final List<String> records = new ArrayList<String>();
		final File f = RuntimeEnvironment.getApplication().getFileStreamPath("taskHistory");
		if(!f.exists()) return records;
		final List<String> lines = Files.readAllLines(f.toPath());
		for(int i = 0; i + 4 < lines.size(); i += 5)
		{
			records.add(lines.get(i) + " " + lines.get(i + 1) + " " + lines.get(i + 3) + " " + lines.get(i + 4));
		}
		return records;
	}

	protected File newFile(String name, int size) throws Exception
	{
		final byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		final File f = new File(temp.getRoot(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	protected static void insertAudio(File track)
	{
		insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, track.getName(), MediaStore.Audio.Media.DATA, track,
				MediaStore.Audio.Media.ALBUM_ID, 1, MediaStore.Audio.Media.ALBUM, "Album", MediaStore.Audio.Media.SIZE, track.length());
	}

	protected static void insertImage(String bucketId, String bucketName, File image)
	{
		insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.BUCKET_ID, bucketId, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName,
				MediaStore.Images.Media._ID, image.getName().hashCode(), MediaStore.Images.Media.DATA, image, MediaStore.Images.Media.SIZE, image.length());
	}

	protected static void insert(Uri uri, Object... columnsAndValues)
	{
		final ContentValues values = new ContentValues();
		for(int i = 0; i < columnsAndValues.length; i += 2)
		{
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : String.valueOf(columnsAndValues[i + 1]));
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	/**
	 * A MediaStore that returns the rows inserted under each path; a selection is "column=value".
	 * Each file it opens, such as album art, is an empty file.
	 */
	public static class FakeMediaStore extends ContentProvider
	{
		private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
		// Added on the art loader's thread and read on the test's.
		final List<ParcelFileDescriptor> opened = new CopyOnWriteArrayList<ParcelFileDescriptor>();

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			try
			{
				final File f = File.createTempFile("media", null);
				f.deleteOnExit();
				final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
				opened.add(pfd);
				return pfd;
			}
			catch(IOException ex)
			{
				throw new FileNotFoundException(ex.getMessage());
			}
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<ContentValues>()).add(values);
			return ContentUris.withAppendedId(uri, tables.get(uri.getPath()).size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			final MatrixCursor cursor = new MatrixCursor(projection);
			for(ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<ContentValues>()))
			{
				final String[] test = (selection == null ? null : selection.split("="));
				if(test != null && !test[1].equals(row.getAsString(test[0]))) continue;
				final Object[] values = new Object[projection.length];
				for(int i = 0; i < projection.length; i++)
				{
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Forwards each connection to the stand-in; while paused, it holds back the app's bytes. */
	protected static class Proxy
	{
		final ServerSocket server = new ServerSocket();
		private boolean paused = false;

		Proxy(int target) throws Exception
		{
			// A small fixed receive buffer, so that a paused transfer soon holds the app's writes.
			server.setReceiveBufferSize(65536);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			new Thread(() -> {
				try
				{
					while(true)
					{
						final Socket app = server.accept();
						final Socket desk = new Socket(InetAddress.getLoopbackAddress(), target);
						pump(app.getInputStream(), desk.getOutputStream(), true);
						pump(desk.getInputStream(), app.getOutputStream(), false);
					}
				}
				catch(Exception ex){}
			}).start();
		}

		private void pump(InputStream in, OutputStream out, boolean gated)
		{
			new Thread(() -> {
				final byte[] buffer = new byte[8192];
				try
				{
					int n;
					while((n = in.read(buffer)) > 0)
					{
						if(gated) awaitResume();
						out.write(buffer, 0, n);
					}
					out.close();
				}
				catch(Exception ex){}
			}).start();
		}

		synchronized void pause()
		{
			paused = true;
		}

		synchronized void resume()
		{
			paused = false;
			notifyAll();
		}

		private synchronized void awaitResume() throws InterruptedException
		{
			while(paused) wait();
		}
	}
}
