package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SendFilesTest extends AppTestBase
{
	private void insertAudio(File track)
	{
		insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, track.getName(), MediaStore.Audio.Media.DATA, track,
				MediaStore.Audio.Media.ALBUM_ID, 1, MediaStore.Audio.Media.ALBUM, "Album", MediaStore.Audio.Media.SIZE, track.length());
	}

	private void assertArrived(File... files) throws Exception
	{
		waitFor(() -> history().size() == files.length);
		for(int i = 0; i < files.length; i++)
		{
			assertEquals("Export " + files[i].getName() + " " + files[i].length() + " true", history().get(i));
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(new File(received, files[i].getName()).toPath()));
		}
	}

	@Test
	public void tapOnATrackSendsIt() throws Exception
	{
		final File track = newFile("song.mp3", 200000);
		insertAudio(track);
		final AudioActivity audio = open(startAndConnect(), R.id.audio, AudioActivity.class);
		click((ListView) audio.findViewById(R.id.listView1), 0);
		assertArrived(track);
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
		longClick(list, 0);
		click(list, 1);
		assertEquals("Selected: 2 (Size: 1.5 MB)", panel.getText().toString());
		assertEquals("2 Selected", menu(audio).findItem(R.id.action_counter).getTitle().toString());
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.action_subUnSelectAll));
		assertEquals("Selected: 0 (Size: 0 MB)", panel.getText().toString());
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.action_subSelectAll));
		assertEquals(null, menu(audio).findItem(R.id.action_counter).getSubMenu().findItem(R.id.action_subSelectAll));
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.menu_export_selected));
		assertArrived(first, second);
	}

	@Test
	public void tapOnAVideoSendsIt() throws Exception
	{
		final File clip = newFile("clip.mp4", 50000);
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, clip, MediaStore.Video.Media.TITLE, "Clip",
				MediaStore.Video.Media.DURATION, 3725000, MediaStore.Video.Media.SIZE, clip.length());
		final VideoActivity video = open(startAndConnect(), R.id.video, VideoActivity.class);
		final ListView list = (ListView) video.findViewById(R.id.listView1);
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Clip", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals("01:02:05", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		click(list, 0);
		assertArrived(clip);
	}

	@Test
	public void ordersQueueInTheOrderOfTheirTurnsWhateverThreadComesFirst() throws Exception
	{
		final long first = MainService.getPrepareTurn();
		final long second = MainService.getPrepareTurn();
		final Thread late = new Thread(() -> MainActivity.servicePointer.prepareForOrderInput(7, "/b/second.mp3", "none", second));
		late.start();
		Thread.sleep(200);
		final Thread early = new Thread(() -> MainActivity.servicePointer.prepareForOrderInput(7, "/a/first.mp3", "none", first));
		early.start();
		early.join();
		late.join();
		waitFor(() -> history().size() == 2);
		assertEquals(Arrays.asList("Export first.mp3 0 false", "Export second.mp3 0 false"), history());
	}
}
