/*
 * Drives the tasks screen's three pager pages (current tasks, history and a folder listing)
 * through Robolectric against a connected app. Exports are started from AudioActivity in select
 * mode; proxy.pause keeps a transfer in progress so the running task and the queued ones can be
 * inspected, and proxy.resume lets them finish. Pages are chosen by setting the ViewPager item,
 * and each list is found by walking the window's view tree for the ListView bound to one of
 * ViewTasksActivity's static adapters. Context menu items are picked by title from the dialog
 * Robolectric records.
 */
package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ViewTasksActivityTest extends AppTestBase
{
	/** Starts the app, connects, and exports the given files from AudioActivity in select mode. */
	private MainActivity export(File... files)
	{
		// Every file is added as an audio row before the app starts, so select all covers each of
		// them and the export queues them in list order.
		for(File f : files)
		{
			insertAudio(f);
		}
		final MainActivity main = startAndConnect();
		final AudioActivity audio = open(main, R.id.audio, AudioActivity.class);
		// Select all and export are chosen only after select mode is switched on from the menu.
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.menu_selectMode));
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.action_subSelectAll));
		audio.onOptionsItemSelected(menu(audio).findItem(R.id.menu_export_selected));
		return main;
	}

	private ViewTasksActivity openPage(MainActivity main, int page)
	{
		final ViewTasksActivity tasks = open(main, R.id.tasks, ViewTasksActivity.class);
		((ViewPager) tasks.findViewById(R.id.pager)).setCurrentItem(page);
		// A waitFor on an always-true condition serves throughout as a settling step after a UI
		// change, before the page is read.
		waitFor(() -> true);
		return tasks;
	}

	/** The list on screen that shows the adapter. */
	private static ListView listOf(View v, Adapter adapter)
	{
		// Matches by adapter identity, so the list found is the one showing that adapter wherever
		// the pager placed it; null means no list in the tree uses it.
		if(v instanceof ListView && ((ListView) v).getAdapter() == adapter) return (ListView) v;
		// For a view that is not a ViewGroup the loop condition fails at once, so the casts only
		// run on groups.
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			final ListView found = listOf(((ViewGroup) v).getChildAt(i), adapter);
			if(found != null) return found;
		}
		return null;
	}

	private static ListView listOf(ViewTasksActivity tasks, Adapter adapter)
	{
		return listOf(tasks.getWindow().getDecorView(), adapter);
	}

	/** Long-presses the row and picks the context menu's item of that title. */
	private static void contextMenu(ListView list, int row, String title)
	{
		// getChildAt counts on-screen children, so row is a position among the rows currently
		// shown.
		list.showContextMenuForChild(list.getChildAt(row));
		// Robolectric presents the context menu as an AlertDialog; every item whose text equals
		// title is clicked, so an unknown title clicks nothing.
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for(int i = 0; i < dialog.getListView().getCount(); i++)
		{
			if(dialog.getListView().getAdapter().getItem(i).toString().equals(title)) shadowOf(dialog).clickOnItem(i);
		}
		waitFor(() -> true);
	}

	private static String text(ListView list, int row, int id)
	{
		// Reads from the laid-out child, not the adapter, so it checks what is on screen.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void currentTasksShowTheRunningTaskAndFollowIt() throws Exception
	{
		// Paused before the export so big.mp3 (16 MB) stays in progress while next.mp3 waits
		// behind it.
		proxy.pause();
		final MainActivity main = export(newFile("big.mp3", 16000000), newFile("next.mp3", 1000));
		// getCompleted() > 0 shows the first transfer has started; with the proxy paused it cannot
		// finish.
		waitFor(() -> MainService.tasksList.size() == 2 && MainService.tasksList.get(0).getCompleted() > 0);
		final ViewTasksActivity tasks = openPage(main, 0);
		final ListView list = listOf(tasks, ViewTasksActivity.taskListAdapter);
		assertEquals(2, list.getChildCount());
		assertEquals("big.mp3", text(list, 0, R.id.textView3));
		assertEquals("Performed", text(list, 0, R.id.textView2));
		// Only the total is fixed: 16,000,000 bytes shows as 16 MB, while the sent part depends on
		// how far the transfer got.
		assertTrue(text(list, 0, R.id.textView1).endsWith(" / 16 MB"));
		assertEquals("next.mp3", text(list, 1, R.id.textView3));
		assertEquals("In-Line", text(list, 1, R.id.textView2));
		proxy.resume();
		// After resuming, both tasks finish and leave the current list, each adding a history
		// record.
		waitFor(() -> list.getChildCount() == 0);
		assertEquals(2, history().size());
	}

	@Test
	public void cancelStopsTheRunningTaskAndDropsAQueuedOne() throws Exception
	{
		proxy.pause();
		final File after = newFile("after.mp3", 1000);
		final MainActivity main = export(newFile("big.mp3", 16000000), newFile("queued.mp3", 1000), after);
		waitFor(() -> MainService.tasksList.size() == 3 && MainService.tasksList.get(0).getCompleted() > 0);
		final ViewTasksActivity tasks = openPage(main, 0);
		final ListView list = listOf(tasks, ViewTasksActivity.taskListAdapter);
		// Cancelling the queued second row drops it, so after.mp3 moves up to index 1, and no wait
		// window appears for a task that had not started.
		contextMenu(list, 1, "Cancel");
		assertEquals("after.mp3", MainService.tasksList.get(1).getName());
		assertFalse(ViewTasksActivity.waitWindow.isShowing());

		contextMenu(list, 0, "Cancel");
		// Cancelling the running task shows the wait window, which stays up until the resumed
		// transfer has wound down.
		assertTrue(ViewTasksActivity.waitWindow.isShowing());
		proxy.resume();
		waitFor(() -> history().size() == 2);
		assertFalse(ViewTasksActivity.waitWindow.isShowing());
		// The cancelled big.mp3 is recorded with its full size and false, queued.mp3 leaves no
		// record at all, and after.mp3 arrives whole.
		assertEquals(Arrays.asList("Export big.mp3 16000000 false", "Export after.mp3 1000 true"), history());
		// The partial big.mp3 is not kept, so the received folder holds only after.mp3.
		assertEquals(Arrays.asList("after.mp3"), Arrays.asList(received.list()));
		assertArrayEquals(Files.readAllBytes(after.toPath()), Files.readAllBytes(new File(received, "after.mp3").toPath()));
	}

	@Test
	public void historyShowsEachFinishedTaskAndRemoveAndClearDropRecords() throws Exception
	{
		// No pause here, so both exports run to completion before the history is read.
		final MainActivity main = export(newFile("a.mp3", 1200000), newFile("b.mp3", 2000));
		final ViewTasksActivity tasks = openPage(main, 1);
		final ListView list = listOf(tasks, ViewTasksActivity.historyAdapter);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("a.mp3", text(list, 0, R.id.textView1));
		// 1,200,000 bytes shows as 1.2 MB.
		assertEquals("1.2 MB", text(list, 0, R.id.textView2));
		assertEquals("Completed", text(list, 0, R.id.textView3));

		// Remove drops only that record; b.mp3's stays.
		contextMenu(list, 0, "Remove");
		assertEquals(Arrays.asList("Export b.mp3 2000 true"), history());
		assertEquals(1, list.getChildCount());
		// item1 clears the whole history, after which the menu no longer offers item1.
		tasks.onOptionsItemSelected(menu(tasks).findItem(R.id.item1));
		assertEquals(0, history().size());
		waitFor(() -> list.getChildCount() == 0);
		assertNull(menu(tasks).findItem(R.id.item1));
	}

	@Test
	public void importedPageListsLaunchesAndDeletesFiles() throws Exception
	{
		ViewTasksActivity tasks = openPage(startAndConnect(), 2);
		// The page shows its folder as "Path:" followed by the path, so the prefix is cut off to
		// get the directory.
		final File dir = new File(((TextView) tasks.findViewById(R.id.path)).getText().toString().substring("Path:".length()));
		assertTrue(dir.isDirectory());
		final File report = new File(dir, "report.pdf");
		final File notes = new File(dir, "notes");
		Files.write(report.toPath(), new byte[10]);
		Files.write(notes.toPath(), new byte[10]);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// Recreated so the page lists the files written after it first opened, now that the pdf
		// MIME mapping exists.
		tasks = recreate(tasks);
		waitFor(() -> true);
		ListView list = listOf(tasks, ViewTasksActivity.filesAdapter);
		assertEquals(2, list.getChildCount());
		// The test does not fix the listing order, so the pdf's row is found by name and the other
		// file is at 1 - pdf.
		final int pdf = text(list, 0, R.id.name).equals("report.pdf") ? 0 : 1;
		// A file whose extension maps to application/pdf gets pdf_i; the one with no extension
		// gets the generic file icon.
		assertEquals(R.drawable.pdf_i, shadowOf(((ImageView) list.getChildAt(pdf).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.file, shadowOf(((ImageView) list.getChildAt(1 - pdf).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		contextMenu(list, pdf, "Launch");
		final Intent launched = shadowOf(tasks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, launched.getAction());
		assertEquals(Uri.fromFile(report), launched.getData());
		assertEquals("application/pdf", launched.getType());

		contextMenu(list, 1 - pdf, "Delete");
		assertFalse(notes.exists());
		list = listOf(tasks, ViewTasksActivity.filesAdapter);
		assertEquals(1, list.getChildCount());
		assertEquals("report.pdf", text(list, 0, R.id.name));

		// With report.pdf gone but still listed, Launch fails and a toast reports it instead of a
		// viewer starting.
		report.delete();
		contextMenu(list, 0, "Launch");
		assertEquals("The file couldn't be launched", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecreatedScreenKeepsEachPageAndItsContextMenu() throws Exception
	{
		proxy.pause();
		final MainActivity main = export(newFile("big.mp3", 16000000));
		waitFor(() -> MainService.tasksList.size() == 1 && MainService.tasksList.get(0).getCompleted() > 0);
		// The running task is cancelled on the recreated instance, checking that the page and its
		// context menu still work there.
		final ViewTasksActivity tasks = recreate(openPage(main, 0));
		waitFor(() -> true);
		contextMenu(listOf(tasks, ViewTasksActivity.taskListAdapter), 0, "Cancel");
		proxy.resume();
		waitFor(() -> history().size() == 1);
		assertEquals(Arrays.asList("Export big.mp3 16000000 false"), history());
		((ViewPager) tasks.findViewById(R.id.pager)).setCurrentItem(1);
		waitFor(() -> true);
		// The cancelled task's record also shows on the history page of the recreated screen.
		assertEquals(1, listOf(tasks, ViewTasksActivity.historyAdapter).getChildCount());
	}
}
