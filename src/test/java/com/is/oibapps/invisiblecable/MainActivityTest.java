/*
 * Drives MainActivity through the AppTestBase harness. It checks that the buttons open the Audio,
 * Video and Tasks screens, that connecting through the proxy adds and selects the computer while a
 * refused address only shows a toast, and that albums built from FakeMediaStore rows open
 * ImagesActivity with the album's id.
 */
package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class MainActivityTest extends AppTestBase
{
	@Test
	public void startShowsTheScreensAndTheServiceRuns()
	{
		final MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The base's @Before created the service, so servicePointer already points to it before
		// the activity starts.
		assertSame(service.get(), MainActivity.servicePointer);
		// Robolectric records the startService call in onCreate rather than running it; the
		// service in use is the one the base built.
		assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		final AudioActivity audio = open(main, R.id.audio, AudioActivity.class);
		assertNotNull(audio.findViewById(R.id.listView1));
		assertNotNull(menu(audio).findItem(R.id.action_selection));

		final VideoActivity video = open(main, R.id.video, VideoActivity.class);
		assertNotNull(video.findViewById(R.id.listView1));
		assertNotNull(menu(video).findItem(R.id.menu_selectMode));

		final ViewTasksActivity tasks = open(main, R.id.tasks, ViewTasksActivity.class);
		// The tasks screen's pager holds three pages.
		assertEquals(3, ((ViewPager) tasks.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void connectAddsAndSelectsTheComputerAndARefusedAddressAddsNothing() throws Exception
	{
		// startAndConnect types the proxy's loopback port, clicks connect and waits until exactly
		// one computer is listed.
		final MainActivity main = startAndConnect();
		// "Desk" is the name the desktop side was started with in the base, sent first and read by
		// connect.
		assertEquals("Desk", MainService.connectionsList.get(0).getName());
		assertTrue(MainService.connectionsList.get(0).isConnected());
		// connect selects the last index, 0 for the first computer, and refreshComputers then
		// checks row 0.
		assertEquals(0, ConnectionsListData.getSelectedIndex());
		final ListView computers = (ListView) main.findViewById(R.id.computers);
		// The label is the name, then the host in parentheses with the port already cut off.
		assertEquals("Desk (127.0.0.1)", computers.getAdapter().getItem(0));
		assertEquals(0, computers.getCheckedItemPosition());

		// Binding and then closing gives a loopback port with no listener, so the connect is
		// refused at once instead of running into the timeout.
		final ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		((EditText) main.findViewById(R.id.address)).setText("127.0.0.1:" + closed.getLocalPort());
		main.findViewById(R.id.connect).performClick();
		// The toast is posted from the worker thread through runOnUiThread, so the test runs the
		// main looper until it appears.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Couldn't connect to 127.0.0.1:" + closed.getLocalPort(), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainService.connectionsList.size());
	}

	@Test
	public void albumListShowsEachBucketWithItsCountAndOpensItsImages() throws Exception
	{
		// Four images: two in bucket 100, one in bucket 200, one with no bucket id.
		insertImage("100", "Camera", newFile("a.jpg", 10));
		insertImage("200", "Screens", newFile("b.jpg", 10));
		insertImage(null, "None", newFile("n.jpg", 10));
		insertImage("100", "Camera", newFile("c.jpg", 10));
		final MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		final ListView albums = (ListView) main.findViewById(R.id.albums);
		// Two albums, so the image without a bucket id forms none; row 0 is Camera with a.jpg and
		// c.jpg.
		assertEquals(2, albums.getCount());
		final View row = albums.getAdapter().getView(1, null, albums);
		assertEquals("Screens", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("(1)", ((TextView) row.findViewById(R.id.count)).getText().toString());
		assertEquals("(2)", ((TextView) albums.getAdapter().getView(0, null, albums).findViewById(R.id.count)).getText().toString());

		// Goes through the item listener, which builds the Intent from albums.get(1).
		click(albums, 1);
		final Intent images = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagesActivity.class.getName(), images.getComponent().getClassName());
		assertEquals("200", images.getStringExtra("albumId"));
		// The rows were inserted under the external content URI.
		assertTrue(images.getBooleanExtra("external", false));
	}
}
