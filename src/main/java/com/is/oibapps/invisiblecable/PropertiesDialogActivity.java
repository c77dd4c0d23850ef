/*
 * Shows file properties passed as intent extras in a list dialog: the name as title, then size,
 * path and three millisecond timestamps. The activity finishes when the dialog is dismissed. A
 * missing size or time extra shows the placeholder text.
 */
package com.is.oibapps.invisiblecable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.text.DecimalFormat;
import java.util.Calendar;

public class PropertiesDialogActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AlertDialog dialog=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light))
				.setTitle(getIntent().getStringExtra("name"))
				.setItems(new String[]{"Size:\n"+fixSize(getIntent().getStringExtra("size")), "Path:\n"+getIntent().getStringExtra("path"), "Creation time:\n"+getTime(getIntent().getStringExtra("cre")), "Last modified time:\n"+getTime(getIntent().getStringExtra("mod")), "Last accessed time:\n"+getTime(getIntent().getStringExtra("acc"))}, null)
				.setPositiveButton("OK", null).create();
		// Any dismissal, by OK or otherwise, finishes the activity, so it never stays open behind
		// a closed dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * Converts a byte count in decimal steps starting at KB. For example, 2,500,000 becomes 2500
	 * KB, then "2.5 MB", and 500 bytes shows as "0.5 KB".
	 */
	private String fixSize(String num)
	{
		String name="??????";
		if (num!=null)
		{
			// A value that is not a number throws NumberFormatException here.
			double size=Double.valueOf(num);
			name="KB"; size/=1000.0d;
			if (size>=1000.0d)
			{
				name="MB"; size/=1000.0d;
				if (size>=1000.0d)
				{
					name="GB"; size/=1000.0d;
				}
			}
			name=new DecimalFormat("##.##").format(size)+" "+name;
		}
		return name;
	}
	
	/**
	 * Formats milliseconds in the default time zone as day/month/year with hours, minutes and
	 * seconds padded to two digits. Day and month are not padded.
	 */
	private String getTime(String num)
	{
		String time="??????";
		if (num!=null)
		{
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(Long.valueOf(num));
			time=cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.YEAR)+" "+(cal.get(Calendar.HOUR_OF_DAY)<10 ? "0"+cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY))+":"+
					   (cal.get(Calendar.MINUTE)<10 ? "0"+cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE))+":"+(cal.get(Calendar.SECOND)<10 ? "0"+cal.get(Calendar.SECOND) : cal.get(Calendar.SECOND));
		}
		return time;
	}
}
