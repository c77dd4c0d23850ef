/*
 * Starts PropertiesDialogActivity with string extras and checks the dialog's list rows, then
 * checks that OK finishes the activity and that a missing size shows the placeholder.
 */
package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

public class PropertiesDialogActivityTest extends AppTestBase
{
	@Test
	public void dialogShowsThePropertiesOrThePlaceholderAndOkCloses()
	{
		// UTC, so the epoch millisecond extras format to fixed times: 0 gives midnight, and
		// 86399000, one second short of a day, gives 23:59:59.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropertiesDialogActivity.class)
				.putExtra("name", "a.txt").putExtra("size", "1500000").putExtra("path", "/sdcard/a.txt")
				.putExtra("cre", "0").putExtra("mod", "1000").putExtra("acc", "86399000");
		final PropertiesDialogActivity activity = start(PropertiesDialogActivity.class, intent);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter items = dialog.getListView().getAdapter();
		// 1500000 bytes show as 1.5 MB, so this size is divided by 1,000,000 and not by 1,048,576.
		assertEquals("Size:\n1.5 MB", items.getItem(0));
		assertEquals("Path:\n/sdcard/a.txt", items.getItem(1));
		assertEquals("Creation time:\n1/1/1970 00:00:00", items.getItem(2));
		assertEquals("Last accessed time:\n1/1/1970 23:59:59", items.getItem(4));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());

		// The same intent is reused with only the size removed.
		intent.removeExtra("size");
		start(PropertiesDialogActivity.class, intent);
		assertEquals("Size:\n??????", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}
}
