/*
 * Lists the audio tracks in the device's external and internal media stores and sends one tapped
 * track, or a batch of selected ones, to the computer picked in ConnectionsListData.
 * CustomListAdapter fills audioList from MediaStore when onCreate constructs it, draws each row,
 * and loads album art on AsyncTasks into an LruCache keyed by list position. A long press or a
 * menu item turns on select mode; taps then toggle AudioListType flags, whose static counters
 * drive the bottom panel text and the menu that onPrepareOptionsMenu rebuilds on each call.
 * Sending runs on a new thread that finishes the activity and calls
 * MainActivity.servicePointer.prepareForOrderInput once for each path.
 */
package com.is.oibapps.invisiblecable;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;

import java.io.FileDescriptor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioActivity extends ActionBarActivity 
{
	/**
	 * Filled once by the adapter constructor, external rows first and then internal; positions in
	 * this list are the keys of memoryCache and the indices the click handlers use.
	 */
	private List<AudioListType> audioList = new ArrayList<AudioListType>();
	private ActionBar bar = null;
	/**
	 * Last menu passed to onPrepareOptionsMenu; it stays null until the system first prepares the
	 * menu, and is kept so the handlers can rebuild the menu by calling onPrepareOptionsMenu
	 * themselves.
	 */
	private Menu activityMenu = null;
	/**
	 * When true, taps toggle selection and rows show checkboxes instead of sending a track.
	 */
	private boolean isSelectMode = false;
	private CustomListAdapter adapter = null;
	/**
	 * Album art keyed by list position and sized in kilobytes by sizeOf.
	 */
	private LruCache<Integer, Bitmap> memoryCache = null; 
	private TextView panelText = null;
	private LinearLayout bottomPanel = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_activity);	
		///////////////////////////////////////////////////////////////////////////
		AppBrain.init(this);
		///////////////////////////////////////////////////////////////////////////
		
		this.bar = this.getSupportActionBar();
		
		//Some initializations
		bar.setTitle(R.string.app_name);
		bar.setDisplayHomeAsUpEnabled(true);
		//Get layout views for later purposes
		panelText = (TextView) findViewById(R.id.textView1);
		bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
		//Initialize memory cache for displaying big images
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<Integer, Bitmap>(cacheSize) 
        {
	        @Override
	        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	        protected int sizeOf(Integer key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	        	
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
	        	{
	                // A 300x300 ARGB_8888 bitmap has 360000 bytes, which counts as 351 KB.
	                return bitmap.getByteCount() / 1024;
	        	}
	            
	        	// getByteCount is missing before API 12, so the same figure comes from bytes per
	        	// row times the number of rows.
	        	return ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024);
	        }
	    };
	    
	    //Initialize the layout
	    ListView lv = (ListView) findViewById(R.id.listView1);
	    // The adapter constructor queries MediaStore and fills audioList, so the list is complete
	    // before the ListView first asks for rows.
	    adapter = new CustomListAdapter();
	    lv.setAdapter(adapter);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	            @Override
                public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) 
            	{
	            	if(isSelectMode == false)
                	{
	            		//Send the audio to the selected computer; with none selected the task fails
	            		final String selectedComputerName = ConnectionsListData.getSelectedIndex() < 0 ? null : MainService.connectionsList.get(ConnectionsListData.getSelectedIndex()).getName();
	            		
	            		new Thread(new Runnable()
	            		{
	            			public void run()
	            			{
	            				// The path is read before finish(), and the send then needs only
	            				// this string.
	            				final String selected = audioList.get(pos).getFullPath();
			            		
			            		finish();	//Exit from the activity
			            		
			            		//Prepare to send the audio
			            		//Complete a turn and send the audio
		            			long turn = MainService.getPrepareTurn();
		            			
		            			MainActivity.servicePointer.prepareForOrderInput(7, selected, selectedComputerName, turn);	    			     	            			
	            			}
	            		}).start();
	            		
                	}else
                	{
                		// Toggling through setSelection keeps AudioListType's static count and
                		// size in step, and the panel text and menu read those.
                		audioList.get(pos).setSelection(!audioList.get(pos).isSelected());
                		updatePanelTextSize();
                		adapter.notifyDataSetChanged();
                		// Rebuilds the stored menu so the counter and action items match the new
                		// selection.
                		onPrepareOptionsMenu(activityMenu);
                	}        	
	            }	                                           
	      });
	      
	      lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	      {
	    	  public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) 
	    	  {
	    		  // A long press both enters select mode and toggles the pressed row, so that row
	    		  // counts as selected at once.
	    		  isSelectMode = true;
	    		  audioList.get(pos).setSelection(!audioList.get(pos).isSelected());
	    		  
	    		  // Outside select mode the panel is collapsed to height 0 (see onBackPressed).
	    		  // Here it gets 35 dp, for example 70 px at 320 dpi.
	    		  bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) dpToPixel(35, getResources().getDisplayMetrics().densityDpi)));	            		
	            	bottomPanel.setVisibility(View.VISIBLE);
	            	
	            	updatePanelTextSize();	   
	            	adapter.notifyDataSetChanged();
	            	
	            	onPrepareOptionsMenu(activityMenu);
	    		  return true;
	    	  }	    	 
	      });
	      
	}
	
	/**
	 * Formats the total selected size in decimal MB, switching to GB from 1000 MB up. For
	 * 2,500,000,000 bytes this gives 2500 MB, so the panel shows 2.5 GB; the format keeps at most
	 * two decimals.
	 */
	protected void updatePanelTextSize()
	{
		double all = AudioListType.getSelectedSize();
		String type = "MB";
		all /= 1000000.0;
		
		if(all >= 1000.0)
		{
			type = "GB";
			all /= 1000.0;
		}
		
		panelText.setText("Selected: " + AudioListType.getSelectedAudioCount() + " (Size: " + new DecimalFormat("##.##").format(all) + " " + type + ")");
	}
	
	/**
	 * Rebuilds the menu from scratch on each call by inflating media_menu and then removing items
	 * that don't apply. With nothing selected, the finish and export items go, plus the counter in
	 * normal mode or its unselect-all entry in select mode. In select mode the items that enter it
	 * go, and with every row selected select-all goes. Returns true so the menu is shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(menu != null)
		{
			menu.clear();
			getMenuInflater().inflate(R.menu.media_menu, menu);
			
			
			if(AudioListType.getSelectedAudioCount() == 0)
			{
				menu.removeItem(R.id.action_finish);
				menu.removeItem(R.id.menu_export_selected);
					
				if(isSelectMode == false)
				{
					menu.removeItem(R.id.action_counter);
				}else
				{
					menu.findItem(R.id.action_counter).getSubMenu().removeItem(R.id.action_subUnSelectAll);
				}
				
			}else
			{
				menu.findItem(R.id.action_counter).setTitle("" + AudioListType.getSelectedAudioCount() + " Selected");
			}
			
			if(isSelectMode)
			{
				menu.removeItem(R.id.menu_selectMode);	
				menu.removeItem(R.id.action_selection);
			}
			
			// The size check keeps an empty list from counting as fully selected, since 0 would
			// equal 0.
			if(AudioListType.getSelectedAudioCount() == audioList.size() && audioList.size() !=0)
			{
				menu.findItem(R.id.action_counter).getSubMenu().removeItem(R.id.action_subSelectAll);
			}
			
			activityMenu = menu;
		}
		
		return true;
	}
	
	/**
	 * In select mode, Back leaves the mode instead of closing the activity. It clears each row
	 * through setSelection so the static counters return to zero, hides and collapses the panel,
	 * and rebuilds the menu.
	 */
	public void onBackPressed()
	{
		if(isSelectMode)
    	{
			for(int i = 0; i < audioList.size(); i++)
    		{
    			audioList.get(i).setSelection(false);
    		}
    			
			isSelectMode = false;
    		bottomPanel.setVisibility(View.INVISIBLE);
    		bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
    		
    		panelText.setText("Selected: 0 items");
    		
    		adapter.notifyDataSetChanged();
    		
    		onPrepareOptionsMenu(activityMenu);
    	}else
    	{
    		super.onBackPressed();
    	}
	}

	/**
	 * Converts dp to pixels against the 160 dpi baseline: 35 dp at 480 dpi is 105 px.
	 */
	private float dpToPixel(int dp, int densityDPI)
    {// DPI = DOT PER INCH (160) --> Our measurement
		return dp * (densityDPI / 160.0F);				
    }
	
	/**
	 * Handles entering select mode, select all, unselect all, and sending the selection. Each
	 * selection change goes through setSelection and then refreshes the panel text, the rows and
	 * the menu. The method returns false in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if((item.getItemId() == R.id.menu_selectMode) || (item.getItemId() == R.id.action_selection))
    	{
    		isSelectMode = true;
    		
    		bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) dpToPixel(35, getResources().getDisplayMetrics().densityDpi)));	            		
        	bottomPanel.setVisibility(View.VISIBLE);
        	
        	adapter.notifyDataSetChanged();
        	
			onPrepareOptionsMenu(activityMenu);
    	}else if(item.getItemId() == R.id.action_subSelectAll)
    	{
    		for(int i = 0; i < audioList.size(); i++)
    		{
    			audioList.get(i).setSelection(true);
    		}
    		
    		updatePanelTextSize();
    		adapter.notifyDataSetChanged();
    		onPrepareOptionsMenu(activityMenu);
    	}else if(item.getItemId() == R.id.action_subUnSelectAll)
    	{
    		for(int i = 0; i < audioList.size(); i++)
    		{
    			audioList.get(i).setSelection(false);
    		}          		
    		
    		updatePanelTextSize();
    		adapter.notifyDataSetChanged();
    		onPrepareOptionsMenu(activityMenu);
    	}else if((item.getItemId() == R.id.menu_export_selected) || (item.getItemId() == R.id.action_finish))
    	{
    		//Find the selected computer's name
    		final String selectedComputerName = ConnectionsListData.getSelectedIndex() < 0 ? null : MainService.connectionsList.get(ConnectionsListData.getSelectedIndex()).getName();
    		
    		new Thread(new Runnable()
    		{
    			public void run()
    			{
    				// The array is sized from the static count, and the loop below fills one slot
    				// for each row whose flag is set; the two agree because only setSelection
    				// changes flags and counts together.
    				String[] selected = new String[AudioListType.getSelectedAudioCount()];
            		int j = 0, i;
            		
            		//Extract the selected paths to a buffer for later transfer
            		for(i = 0; i < audioList.size(); i++)
            		{          			
            			if(audioList.get(i).isSelected())
            			{
            				selected[j] = audioList.get(i).getFullPath();
            				j++;
            			}
            		}
            		
            		// Paths are copied into the array before finish(), so the sends below need
            		// only the array.
            		finish();	//Exit from the activity	            		
            		
            		// One prepareForOrderInput for each path, each with its own turn.
            		for(i = 0; i < selected.length; i++)
            		{
            			//Prepare to send the audio
                		//Complete a turn and send the audio
            			long turn = MainService.getPrepareTurn();
            			
            			MainActivity.servicePointer.prepareForOrderInput(7, selected[i], selectedComputerName, turn);	    			     	            			
            		}
    			}
    		}).start();
    		
    	}	
		
		return false;
	}
	
	/**
	 * The static counters in AudioListType outlive this activity, so they are reset here with the
	 * list; otherwise the old selection would carry into the next instance. The art cache is
	 * emptied as well.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(audioList != null)
		{
			audioList.clear();
			AudioListType.initSelectedCount();
		}
		
		if(memoryCache != null)
		{
			memoryCache.evictAll();
		}
		
		isSelectMode = false;
		
		System.gc();
	}
	
	/**
	 * Stores a bitmap only when the key is absent, so the first bitmap cached for a position
	 * stays.
	 */
	public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) 
	{
	    if (getBitmapFromMemCache(key) == null) 
	    {
	        memoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemCache(Integer key) 
	{
	    return memoryCache.get(key);
	}
	
	/**
	 * Runs the MediaStore queries and the album-art loading. tasks pairs each started LoadTask
	 * with its ImageView so that a recycled row can cancel its task.
	 */
	private class CustomListAdapter extends BaseAdapter
	{	
		private Random random = new Random();
		private List<LoadManagerType> tasks = new ArrayList<LoadManagerType>();
		/**
		 * Number of rows read from the external store. Rows at or above this index came from the
		 * internal store, which decides the albumart URI a row uses.
		 */
		private int externalCount = 0;
		
		public CustomListAdapter()
		{			
			Uri content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// The column order fixes the cursor indices below: 0 title, 1 path, 2 album id, 3
			// album, 4 size.
			String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE};
			
			Cursor cursor = getContentResolver().query(content, projection, null, null, null);
			
			if(cursor != null)
			{
				int r = 0;
				// On an empty cursor, moveToFirst leaves it after the last row, so the loop adds
				// nothing.
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast())
				{
					// A value of 0 or 1 picks which placeholder cover getView shows until art
					// loads, or for good when none loads.
					r = random.nextInt(2);
					audioList.add(new AudioListType(cursor.getString(1), cursor.getString(0), cursor.getLong(2), cursor.getString(3), r, cursor.getLong(4)));	//Full Path, Name, Album Id, Album, Cover Id, Size
					cursor.moveToNext();		
				}
				
				cursor.close();
			}
			
			externalCount = audioList.size();
			content = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			cursor = getContentResolver().query(content, projection, null, null, null);
			
			if(cursor != null)
			{
				int r = 0;
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast())
				{
					r = random.nextInt(2);
					audioList.add(new AudioListType(cursor.getString(1), cursor.getString(0), cursor.getLong(2), cursor.getString(3), r, cursor.getLong(4)));	//Full Path, Name, Album Id, Album, Cover Id, Size
					cursor.moveToNext();		
				}
				
				cursor.close();
			}
			
		}

		public int getCount() 
		{
			return audioList.size();
		}

		public Object getItem(int i) 
		{
			return null;
		}

		public long getItemId(int i) 
		{
			return 0;
		}
		
		/**
		 * Returns null when the album has no art or the lookup throws. A row is looked up under
		 * the albumart URI of the store it was read from.
		 */
		public Bitmap getAlbumart(long album_id, boolean external) 
		{
		    Bitmap bm = null;
		    try
		    {
		        final Uri sArtworkUri = Uri.parse("content://media/" + (external ? "external" : "internal") + "/audio/albumart");
		        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");

		        if (pfd != null) 
		        {
		            FileDescriptor fd = pfd.getFileDescriptor();
		            bm = BitmapFactory.decodeFileDescriptor(fd);
		            pfd.close();
		        }
		    } catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
		    
		    return bm;
		}
		
		
		/**
		 * Reuses convertView when one is given, then shows the cached art for pos, or else a
		 * placeholder and a new LoadTask.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			View v = null;
			ImageView iv = null;
			
			if(convertView == null)
			{
				v = getLayoutInflater().inflate(R.layout.audio_item, parent, false);
				iv = (ImageView) v.findViewById(R.id.imageView1);
			}else
			{
				v = convertView;
				iv = (ImageView) v.findViewById(R.id.imageView1);
				
				// A recycled view may still have a LoadTask running for its old row. Cancelling it
				// keeps a late result from putting the wrong art in this view, since a cancelled
				// AsyncTask skips onPostExecute.
				removeImageTask(iv);
			}
			
			try
			{
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
				// A cache hit for this position skips the background load.
				if(getBitmapFromMemCache(pos) != null)
				{
					iv.setImageBitmap(getBitmapFromMemCache(pos));
				}else
				{
					iv.setImageResource(audioList.get(pos).getCoverId() == 0 ? R.drawable.no_cover_1 : R.drawable.no_cover2);
					
					LoadTask task = new LoadTask(iv, pos);
					tasks.add(new LoadManagerType(iv, task));
					task.execute();
				}
				
				//Update name
				TextView tv = (TextView) v.findViewById(R.id.textView1);
				tv.setText(audioList.get(pos).getName());
				
				//Update album name
				tv = (TextView) v.findViewById(R.id.textView2);
				tv.setText(audioList.get(pos).getAlbumName());
				
				CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
				
				// Outside select mode the box is also unchecked, so a recycled view shows no stale
				// tick.
				if(isSelectMode)
				{
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(audioList.get(pos).isSelected());
				}else
				{
					cb.setVisibility(View.INVISIBLE);
					cb.setChecked(false);
				}
			
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}		
			
			return v;
		}
		
		private void removeImageTask(ImageView ref)
		{
			try
			{
				// Walks backwards so that removing an entry doesn't shift the next one past the
				// index.
				for(int i = tasks.size() - 1; i >= 0; i--)
				{
					if(tasks.get(i).iv == ref)
					{
						tasks.get(i).task.cancel(true);
						tasks.remove(i);
					}
				}
				
			}catch(Exception e)
			{
				
			}
		}
		
		private class LoadTask extends AsyncTask<Void, Void, Bitmap>
		{
			private ImageView iv = null;
			private int pos = 0;
			
			public LoadTask(ImageView i, int pos)
			{
				iv = i;
				this.pos = pos;
			}
			
			protected Bitmap doInBackground(Void... params) 
			{
				Bitmap bitmap = null;
				
				try
				{
					// Runs off the UI thread. A pos below externalCount means the row came from
					// the external store.
					bitmap = getAlbumart(audioList.get(pos).getAlbumId(), pos < externalCount);
				
				}catch(Exception e)
				{}
			
				
				return bitmap;
			}
			
			/**
			 * Runs on the UI thread. A null result leaves the placeholder and caches nothing.
			 */
			protected void onPostExecute(Bitmap result)
			{
				if(result != null)
				{
					iv.setImageBitmap(result);
					addBitmapToMemoryCache(pos, result);
				}
			}		
		}
		
		private class LoadManagerType
		{
			public ImageView iv = null;
			public LoadTask task = null;
			
			public LoadManagerType(ImageView iv, LoadTask task)
			{
				this.iv = iv;
				this.task = task;
			}
		}
	}
	
}
