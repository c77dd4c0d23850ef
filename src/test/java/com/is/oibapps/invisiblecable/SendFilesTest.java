/*
 * Drives the audio, video and image screens through Robolectric and checks that a tap, or an
 * export of selected items, reaches the receiving folder as a byte-identical file with a matching
 * history record. Each test adds media rows, opens the screen from a main activity, acts on its
 * list or grid, then uses assertArrived to wait for history() to reach the expected length before
 * comparing records and bytes in order. One test calls MainService's turn-taking directly to show
 * that exports are queued by turn, not by which thread arrives first.
 */
package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SendFilesTest extends AppTestBase
{
	/**
	 * Record i must read "Export <name> <length> true" for files[i], so the files have to be
	 * passed in the order the exports finish, e.g. assertArrived(first, second) fails if
	 * second.mp3 is recorded first.
	 */
	private void assertArrived(File... files) throws Exception
	{
		// Without this wait the checks below would race the background send and see a shorter
		// history.
		waitFor(() -> history().size() == files.length);
		for(int i = 0; i < files.length; i++)
		{
			assertEquals("Export " + files[i].getName() + " " + files[i].length() + " true", history().get(i));
			// The received copy is looked up by file name alone in the received folder.
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(new File(received, files[i].getName()).toPath()));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapOnATrackSendsIt() throws Exception
	{
		final File track = newFile("song.mp3", 200000);
		insertAudio(track);
		final AudioActivity audio = open(startAndConnect(), R.id.audio, AudioActivity.class);
		// The drawn row reads its album art and closes the file again.
		waitFor(() -> mediaStore.opened.size() == 1 && !mediaStore.opened.get(0).getFileDescriptor().valid());
		click((ListView) audio.findViewById(R.id.listView1), 0);
		assertArrived(track);
	}

	@Test
	public void aTapWithNoComputerConnectedRecordsAFailedExport() throws Exception
	{
		insertAudio(newFile("song.mp3", 2000));
		// Started directly rather than through startAndConnect, so no computer is connected when
		// the track is tapped.
		final MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		click((ListView) open(main, R.id.audio, AudioActivity.class).findViewById(R.id.listView1), 0);
		waitFor(() -> history().size() == 1);
		// A failed export still records the file's size; the trailing false marks the failure.
		assertEquals(Arrays.asList("Export song.mp3 2000 false"), history());
	}

	@Test
	public void selectedTracksAllArriveInListOrder() throws Exception
	{
		final File first = newFile("first.mp3", 1200000);
		final File second = newFile("second.mp3", 300000);
		insertAudio(first);
		insertAudio(second);
		final AudioActivity audio = open(startAndConnect(), R.id.audio, AudioActivity.class);
		final ListView list = (ListView) audio.findViewById(R.id.listView1);
		final TextView panel = (TextView) audio.findViewById(R.id.textView1);
		// The long press selects row 0, and the plain tap that follows adds row 1 to the selection
		// instead of sending it.
		longClick(list, 0);
		click(list, 1);
		// 1,200,000 + 300,000 = 1,500,000 bytes shows as 1.5 MB, which matches dividing by
		// 1,000,000 (by 1,048,576 it would be 1.43).
		assertEquals("Selected: 2 (Size: 1.5 MB)", panel.getText().toString());
		assertEquals("2 Selected", menu(audio).findItem(R.id.action_counter).getTitle().toString());
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.action_subUnSelectAll));
		assertEquals("Selected: 0 (Size: 0 MB)", panel.getText().toString());
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.action_subSelectAll));
		// Once everything is selected, the counter's submenu no longer offers Select all.
		assertEquals(null, menu(audio).findItem(R.id.action_counter).getSubMenu().findItem(R.id.action_subSelectAll));
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.menu_export_selected));
		// Arrival follows list order, first then second, even though the first file is four times
		// larger.
		assertArrived(first, second);
	}

	@Test
	public void tapOnAVideoSendsIt() throws Exception
	{
		final File clip = newFile("clip.mp4", 50000);
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, clip, MediaStore.Video.Media.TITLE, "Clip",
				MediaStore.Video.Media.DURATION, 3725000, MediaStore.Video.Media.SIZE, clip.length());
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, newFile("other.mp4", 10), MediaStore.Video.Media.TITLE, "Other");
		final VideoActivity video = open(startAndConnect(), R.id.video, VideoActivity.class);
		final ListView list = (ListView) video.findViewById(R.id.listView1);
		final Bitmap thumbnail = Bitmap.createBitmap(9, 6, Bitmap.Config.ARGB_8888);
		// Only key 1 is cached, so the view for position 1 shows this bitmap and position 0 has
		// none.
		video.addBitmapToMemoryCache(1, thumbnail);
		final View row = list.getAdapter().getView(1, null, list);
		final ImageView image = (ImageView) row.findViewById(R.id.imageView1);
		assertSame(thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// Reused for a video with no thumbnail, the row no longer shows the other one's.
		list.getAdapter().getView(0, row, list);
		assertNull(image.getDrawable());
		assertEquals("Clip", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		// 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, hence 01:02:05.
		assertEquals("01:02:05", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		click(list, 0);
		assertArrived(clip);
	}

	@Test
	public void ordersQueueInTheOrderOfTheirTurnsWhateverThreadComesFirst() throws Exception
	{
		final long first = MainService.getPrepareTurn();
		final long second = MainService.getPrepareTurn();
		// The thread holding the later turn starts first and gets a 200 ms head start, so ordering
		// by arrival would put second.mp3 ahead.
		final Thread late = new Thread(() -> MainActivity.servicePointer.prepareForOrderInput(7, "/b/second.mp3", "none", second));
		late.start();
		Thread.sleep(200);
		final Thread early = new Thread(() -> MainActivity.servicePointer.prepareForOrderInput(7, "/a/first.mp3", "none", first));
		early.start();
		early.join();
		late.join();
		waitFor(() -> history().size() == 2);
		// The paths name no real files, and both records show size 0 and false; only the order is
		// under test.
		assertEquals(Arrays.asList("Export first.mp3 0 false", "Export second.mp3 0 false"), history());
	}

	/** The colour at the corner of the cell as it is drawn. */
	private static int corner(GridView grid, int pos)
	{
		final View cell = grid.getAdapter().getView(pos, null, grid).findViewById(R.id.imageView1);
		// A view fresh from getView has not been laid out, so it is measured and placed at 40×40
		// by hand before drawing; pixel (1,1) is then sampled.
		cell.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		cell.layout(0, 0, 40, 40);
		final Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(bitmap));
		return bitmap.getPixel(1, 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectedImagesOfTheAlbumAreHighlightedAndArrive() throws Exception
	{
		final File a = newFile("a.jpg", 3000);
		final File b = newFile("b.jpg", 4000);
		// Only a and b are in the Camera bucket, so that album's grid holds exactly two cells.
		insertImage("100", "Camera", a);
		insertImage("200", "Screens", newFile("other.jpg", 10));
		insertImage("100", "Camera", b);
		final MainActivity main = startAndConnect();
		click((ListView) main.findViewById(R.id.albums), 0);
		// The click only records the intent; the activity is started here from the shadow's next
		// started intent.
		final ImagesActivity images = start(ImagesActivity.class, shadowOf(main).getNextStartedActivity());
		final GridView grid = (GridView) images.findViewById(R.id.gridView1);
		assertEquals(2, grid.getCount());
		final int plain = corner(grid, 0);

		longClick(grid, 0);
		click(grid, 1);
		// 3000 + 4000 = 7000 bytes = 0.007 MB, shown rounded to two decimals as 0.01 MB.
		assertEquals("Selected: 2 (Size: 0.01 MB)", ((TextView) images.findViewById(R.id.textView1)).getText().toString());
		assertEquals("2 Selected", menu(images).findItem(R.id.action_counter).getTitle().toString());
		// The selected cell's corner takes this colour, and it must differ from the plain corner
		// sampled before selecting.
		assertEquals(Color.parseColor("#2a6fdb"), corner(grid, 0));
		assertNotEquals(plain, corner(grid, 0));
		images.onOptionsItemSelected(menu(images).findItem(R.id.menu_export_selected));
		assertArrived(a, b);
	}
}
