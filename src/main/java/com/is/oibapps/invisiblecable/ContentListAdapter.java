/*
 * Draws a list of ContentListData rows, each a name, a type icon and a checkbox, for a file
 * listing in which entries with mime type "DIR" are folders. Checkboxes show only while
 * MainActivity.isSelectMode is set and only for non-folders. A file's icon is chosen from the
 * extension that MainService.getExtension returns.
 */
package com.is.oibapps.invisiblecable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContentListAdapter extends BaseAdapter
{
	private Context context = null;
	/**
	 * The adapter keeps the caller's list rather than a copy, so the caller's changes show once
	 * the list view redraws its rows.
	 */
	private List<ContentListData> list = null;
	
	public ContentListAdapter(Context context, List<ContentListData> l)
	{
		this.context = context;
		this.list = l;
	}
	
	public int getCount() 
	{
		return list.size();
	}

	public Object getItem(int i) 
	{
		return null;
	}

	public long getItemId(int i) 
	{
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		View v = null;
		
		if(convertView == null)
		{
			v = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
		}else
			v = convertView;
		
		// A position outside the list returns the view without binding, so it keeps whatever a
		// recycled view last held.
		if(pos < list.size() && pos >= 0)
		{
			ContentListData temp = list.get(pos);
			
			TextView name = (TextView) v.findViewById(R.id.name);
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			
			name.setText(temp.getName());
			
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
			
			if(MainActivity.isSelectMode && !temp.getMimeType().equals("DIR"))
			{
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(list.get(pos).isSelected());
			}else
			{
				cb.setVisibility(View.INVISIBLE);		
			}
			
			if(temp.getMimeType().equals("DIR"))
			{
				iv.setImageResource(R.drawable.dir);
			}else
			{
				String ext = MainService.getExtension(temp.getName());
				
				// No extension gives the generic file icon, as does any extension not matched
				// below.
				if(ext == null)
				{
					iv.setImageResource(R.drawable.file);
				}else
				{					
					// Matches are exact string comparisons against the value getExtension returns.
					if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("jpeg") || ext.equals("jpe"))
					{
						iv.setImageResource(R.drawable.img_i);
					}					
					else if(ext.equals("mp3") || ext.equals("wma") || ext.equals("wav") || ext.equals("mid"))
					{
						iv.setImageResource(R.drawable.music_i);
					}
					else if(ext.equals("mp4") || ext.equals("wmp") || ext.equals("flv") || ext.equals("avi") || ext.equals("mov") || ext.equals("m4a"))
					{
						iv.setImageResource(R.drawable.video_i);
					}
					else if(ext.equals("pdf"))
					{
						iv.setImageResource(R.drawable.pdf_i);
					}else if(ext.equals("txt"))
					{
						iv.setImageResource(R.drawable.text_i);
					}else if(ext.equals("rar"))
					{
						iv.setImageResource(R.drawable.winrar);
					}else if(ext.equals("zip"))
					{
						iv.setImageResource(R.drawable.winzip);
					}else
					{
						iv.setImageResource(R.drawable.file);
					}
										
				}
			}
			
		}
		
		return v;
	}
}
