/*
 * Lists every video the media store reports, external storage first and then internal, with a
 * thumbnail, title and formatted duration for each row, and hands chosen file paths to
 * MainActivity.servicePointer.prepareForOrderInput on a background thread after finishing the
 * screen. A plain tap sends one video at once. A long press or the selection menu items enter
 * select mode, where taps toggle selection, the bottom panel shows the count and total size, and
 * the export and finish items send every selected path. Selection totals live in static fields of
 * VideoListType, so every toggle goes through setSelection, and onPrepareOptionsMenu is called by
 * hand after each change to rebuild the menu. Thumbnails are built by AsyncTasks in the adapter
 * and kept in an LruCache keyed by list position.
 */
package com.is.oibapps.invisiblecable;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends ActionBarActivity 
{
	private ActionBar bar = null;
	private TextView panelText = null;
	private LinearLayout bottomPanel = null;
	/**
	 * Last menu given to onPrepareOptionsMenu; until the framework first prepares the menu it is
	 * null, and the manual onPrepareOptionsMenu calls then do nothing.
	 */
	private Menu activityMenu = null;
	/**
	 * Thumbnails keyed by list position and sized in kilobytes by sizeOf; created before the
	 * adapter so getView can read it.
	 */
	private LruCache<Integer,Bitmap> memoryCache = null;
	/**
	 * While true, taps toggle selection instead of sending; it also decides checkbox visibility in
	 * getView and which menu items survive.
	 */
	private boolean isSelectMode = false;
	private CustomListAdapter adapter = null;
	/**
	 * Filled once by the adapter constructor; its indexes are the adapter positions and the cache
	 * keys.
	 */
	private List<VideoListType> videoList = new ArrayList<VideoListType>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		
		AppBrain.init(this);
		
		
		//get the action bar
		bar = getSupportActionBar();
	    bar.setTitle(R.string.app_name);
	    bar.setDisplayHomeAsUpEnabled(true);
	    
	    
	    panelText = (TextView) findViewById(R.id.textView1);
	    bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
	    
	    
	    /* Cache Images */
		//figure out the cache size
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	    // maxMemory is in kilobytes, so a 64 MB heap gives 65536 KB and a cache of 8192 KB, one
	    // eighth of the heap.
	    final int cacheSize = maxMemory / 8;
	    memoryCache = new LruCache<Integer,Bitmap>(cacheSize)
	    {
	    	// Reports each bitmap's cost in kilobytes to match cacheSize; getByteCount needs API
	    	// 12, so older releases use row bytes times height, e.g. 135 rows of 360 bytes = 48600
	    	// bytes = 47 KB.
	    	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
	        protected int sizeOf(Integer key, Bitmap bitmap) 
	    	{
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
	            				bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	        }
	    };
	    
	    
	    
	    ListView lv = (ListView) findViewById(R.id.listView1);
	    // Constructing the adapter queries the media store and fills videoList, so the rows exist
	    // before setAdapter.
	    adapter = new CustomListAdapter();
	    lv.setAdapter(adapter);
	     
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) 
	        {
	        	if(! isSelectMode)	//click to send directly
	        	{
		        	// The target name is read on the UI thread; a negative selected index means no
		        	// connection is chosen, and null is passed on.
		        	final String selectedComputerName = ConnectionsListData.getSelectedIndex() < 0 ? null : MainService.connectionsList.get(ConnectionsListData.getSelectedIndex()).getName();
		        	new Thread(new Runnable() 
		    		{
		    			@Override
		    			public void run() 
		    			{
		    	    		// The path is taken before finish(), because onDestroy clears
		    	    		// videoList when the activity is torn down.
		    	    		final String selected = videoList.get(pos).getFullPath();
		    	    		finish();
		    	    		
		    	    		// Each request gets its own value from MainService.getPrepareTurn,
		    	    		// passed along with the path.
		    	    		final long turn = MainService.getPrepareTurn();
		    	    		MainActivity.servicePointer.prepareForOrderInput(7, selected, selectedComputerName, turn);
		    			}
		    		}).start();
	        	}
	        	else	//click to select/deselect
	        	{
	        		// Toggling through setSelection keeps the static count and size totals in
	        		// VideoListType in step with the flags.
	        		videoList.get(pos).setSelection(! videoList.get(pos).isSelected());
	                updatePanelTextSize();
	        		adapter.notifyDataSetChanged();
	        		
	        		// Rebuilds the menu so the counter title and the select-all items match the
	        		// new count.
	        		onPrepareOptionsMenu(activityMenu);
	        	}        	
	        }
	    });
	    
	    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> parent, View v, final int pos, long id) 
	    	{
	    		// The long-pressed row is toggled as it enters select mode, so pressing an
	    		// unselected row both starts the mode and selects it.
	    		isSelectMode = true;
	            videoList.get(pos).setSelection(! videoList.get(pos).isSelected());
	            
	    		// Panel height of 35 dp converted for this screen; at 320 dpi dpToPixel gives 70
	    		// px.
	    		bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(
	    				RelativeLayout.LayoutParams.MATCH_PARENT, 
	    				(int) dpToPixel(35, getResources().getDisplayMetrics().densityDpi)));
	    		bottomPanel.setVisibility(View.VISIBLE);
	    		
	    		updatePanelTextSize();
	    		adapter.notifyDataSetChanged();
	    		
	    		onPrepareOptionsMenu(activityMenu);
	    		
	    		// Returning true consumes the long press, so no item click follows it.
	    		return true;
	    	}
	    	
		});
		
		
	}
	
	
	/**
	 * Converts the static byte total to decimal megabytes and switches to gigabytes from 1000 MB;
	 * e.g. 2,500,000,000 bytes gives 2500 MB, then 2.5 GB.
	 */
	protected void updatePanelTextSize()
	{
		double all = VideoListType.getSelectedSize();	/* in bytes */
		String type = "MB";
		
		all = all / 1000000;
        if(all >= 1000)
        {
        	type = "GB";
        	all = all / 1000;
        }
        
        // Shows at most two decimals and drops trailing zeros, so 3.0 prints as 3.
        final DecimalFormat df = new DecimalFormat("##.##");
        
        panelText.setText("Selected: " + VideoListType.getSelectedCount() + 
        		" (Size: " + df.format(all) + " " + type + ")" );
	}
	
	
	/**
	 * Rebuilds the menu from media_menu on each call and removes what the state forbids. With
	 * nothing selected, finish and export are removed; the counter is also removed outside select
	 * mode, and inside it loses only its unselect-all entry. With a selection, the counter title
	 * shows the count.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if(menu != null)
		{
			menu.clear();	/* Here we update the menu from scratch, as a way to be as flexible as possible */
			getMenuInflater().inflate(R.menu.media_menu, menu);
			
			if(VideoListType.getSelectedCount() == 0)
			{
				menu.removeItem(R.id.action_finish);
	            menu.removeItem(R.id.menu_export_selected); 
	            
	            if(! isSelectMode)
	            	menu.removeItem(R.id.action_counter);
	            else
	            {
	            	// Only reached in select mode, where action_counter was kept, so findItem
	            	// finds it here.
	            	SubMenu subMenu = menu.findItem(R.id.action_counter).getSubMenu();
	            	subMenu.removeItem(R.id.action_subUnSelectAll);
	            }
			}
			else
			{
				MenuItem mi = menu.findItem(R.id.action_counter);
				mi.setTitle(VideoListType.getSelectedCount() + " Selected");
			}
			
			// The items that enter select mode are hidden once it is active.
			if(isSelectMode)
			{
				menu.removeItem(R.id.menu_selectMode);
				menu.removeItem(R.id.action_selection);
			}
			
			// Select all is hidden when every row is selected; the size check stops an empty list
			// counting as fully selected (0 equals 0). The count is then above zero, so the
			// counter item still exists.
			if((VideoListType.getSelectedCount() == videoList.size()) && (videoList.size() != 0))
			{
				SubMenu subMenu = menu.findItem(R.id.action_counter).getSubMenu();
            	subMenu.removeItem(R.id.action_subSelectAll);
			}
			
			// Kept so later state changes can call this method again with the same menu.
			activityMenu = menu;
		}
		
		return true;
	}
	
	
	@Override
	public void onBackPressed()
	{
		// In select mode Back leaves the mode instead of closing. Every row is deselected through
		// setSelection, which brings the static totals back to zero, the panel collapses to zero
		// height, and the menu is rebuilt.
		if(isSelectMode)
		{
			/* if a child is select mode, go back to show mode */
            for(int i = 0 ; i < videoList.size() ; i++)
            	videoList.get(i).setSelection(false);
            
            isSelectMode = false;
            bottomPanel.setVisibility(View.INVISIBLE);
            bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT, 0));
            
            panelText.setText("Selected: 0 items");
            
    		adapter.notifyDataSetChanged();
    		
    		onPrepareOptionsMenu(activityMenu);
		}
		else	
			super.onBackPressed();
	}
	
	
	private float dpToPixel(final int dp, final int dpi)
	{
		// 160 dpi is the baseline density, so 35 dp at 480 dpi is 35 × 3 = 105 px.
		return dp * (dpi / 160F);
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Either selection item enters select mode the way a long press does, but toggles no row.
	    if (item.getItemId() == R.id.menu_selectMode || item.getItemId() == R.id.action_selection) 
	    {
	    	isSelectMode = true;
	    	bottomPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
							(int) dpToPixel(35, getResources().getDisplayMetrics().densityDpi)));
			bottomPanel.setVisibility(View.VISIBLE);
			
			adapter.notifyDataSetChanged();
			onPrepareOptionsMenu(activityMenu);
	    }
	    else if (item.getItemId() == R.id.action_subSelectAll)
	    {
            /* Select All */
	    	for(int i = 0 ; i < videoList.size() ; i++)
            	videoList.get(i).setSelection(true);
            
            updatePanelTextSize();
    		adapter.notifyDataSetChanged();
    		
    		onPrepareOptionsMenu(activityMenu);
	    }
	    else if (item.getItemId() == R.id.action_subUnSelectAll)
	    {
            /* Unselect All */
            for(int i = 0 ; i < videoList.size() ; i++)
            	videoList.get(i).setSelection(false);
            
            updatePanelTextSize();
    		adapter.notifyDataSetChanged();
    		
    		onPrepareOptionsMenu(activityMenu);
	    }
	    else if (item.getItemId() == R.id.menu_export_selected || item.getItemId() == R.id.action_finish)
	    {	       
	        //force the transfer and close activity
	        final String selectedComputerName = ConnectionsListData.getSelectedIndex() < 0 ? null : MainService.connectionsList.get(ConnectionsListData.getSelectedIndex()).getName();
	        
	        // On the worker thread the selected paths are collected in list order, then finish()
	        // is called and each path is sent with its own turn value.
	        new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
		        	// The array length comes from the static count, which matches the rows flagged
		        	// selected as long as every change went through setSelection.
		        	final String[] selected = new String[VideoListType.getSelectedCount()];
		        	int j = 0, i;
		        	
		        	for(i = 0 ; i < videoList.size() ; i++)
		        		if(videoList.get(i).isSelected())
		        		{
		        			selected[j] = videoList.get(i).getFullPath();
		        			j++;
		        		}
		        	
		        	finish();
		        	
		        	for(i = 0 ; i < selected.length ; i++)
		        	{
		        		final long turn = MainService.getPrepareTurn();
		    			MainActivity.servicePointer.prepareForOrderInput(7, selected[i], selectedComputerName, turn);
		        	}
				}
			}).start();
	    }
	    
	    // Every branch returns false, including the ones that handled the item.
	    return false;
	}
	
	
	/**
	 * Clears the list and resets the static totals, which outlive the activity; without
	 * initSelectedCount the next VideoActivity would start with stale counts. Cached thumbnails
	 * are evicted as well.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(videoList != null)
		{
			videoList.clear();
			
			VideoListType.initSelectedCount();
		}
		
		if(memoryCache != null)
			memoryCache.evictAll();
		
		isSelectMode = false;
		System.gc();
	}
	
	
	public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) 
	{
        // The first bitmap stored for a position is kept, and a later one for the same key is
        // dropped.
        if (getBitmapFromMemCache(key) == null)
            memoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(Integer key) 
    {
        return memoryCache.get(key);
    }
    
    
    /**
     * Turns milliseconds into HH:MM:SS by taking off whole minutes and rolling every 60 into an
     * hour. For example, 3,725,000 ms is 3725 s, which gives 01:02:05. Fractions of a second are
     * truncated, and hours above 99 print with more digits.
     */
    private String getFixedTime(long time)
	{
		int hours = 0;
		int minutes = 0;
		long seconds = time/1000;
		
		while(seconds >= 60)
		{
			seconds -= 60;
			minutes ++;
			
			if(minutes == 60)
			{
				minutes = 0;
				hours ++;
			}
		}
		
		return (    ((hours >= 10) ? String.valueOf(hours) : ("0" + hours))      +   ":" +
									   ((minutes >= 10) ? String.valueOf(minutes) : ("0" + minutes)) + ":" +
									   ((seconds >= 10) ? String.valueOf(seconds) : ("0" + seconds)));
	}
	
	
	/**
	 * Rows come straight from videoList by position; getItem and getItemId return null and 0, so
	 * the list listeners work from the position alone.
	 */
	private class CustomListAdapter extends BaseAdapter
	{
		/**
		 * Pairs an ImageView with the task loading into it, so the pending load of a recycled view
		 * can be found and cancelled.
		 */
		private class LoadManagerType
		{
			public ImageView iv;
			public LoadTask task;
			
			public LoadManagerType(ImageView view , LoadTask task)
			{
				iv = view;
				this.task = task;
			}
		}
		
	    
	    /**
	     * Runs one projection against external and then internal storage, appending rows in cursor
	     * order. Columns are read by projection index, so TITLE (1) is the name and DATA (0) the
	     * path. A null cursor skips that storage.
	     */
	    public CustomListAdapter()
	    {
	    	/* Fetch the media and save them in arrays */
			Cursor cursor1 = null, cursor2 = null;
	        Uri allVideosUri;
	        String[] projection = {
	        		MediaStore.Video.Media.DATA,
	        		MediaStore.Video.Media.TITLE,
	        		MediaStore.Video.Media.DURATION,
	        		MediaStore.Video.Media.SIZE};
	        
	        /* External storage */
	        allVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        cursor1 = getContentResolver().query(allVideosUri, projection, null, null, null);
	        
	        if (cursor1 != null) 
	        {
	            // On an empty cursor moveToFirst leaves it after the last row, so the loop body
	            // never runs.
	            cursor1.moveToFirst();
	            
	            while (cursor1.isAfterLast() == false) 
	            {
	                videoList.add(new VideoListType(
	                		cursor1.getString(1),
	                		cursor1.getString(0),
	                		cursor1.getLong(2),
	                		cursor1.getLong(3)));
	                
	                cursor1.moveToNext();
	            }
	            
	            cursor1.close();
	        }
	        
	        /* Internal storage */
	        allVideosUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
	        cursor2 = getContentResolver().query(allVideosUri, projection, null, null, null);
	        
	        if (cursor2 != null) 
	        {
	            cursor2.moveToFirst();
	            
	            while (cursor2.isAfterLast() == false) 
	            {
	            	videoList.add(new VideoListType(
	            			cursor2.getString(1), 
	            			cursor2.getString(0),
	            			cursor2.getLong(2),
	                		cursor2.getLong(3)));
	                
	                cursor2.moveToNext();
	            }
	            
	            cursor2.close();
	        }
	    }
	    
	    /**
	     * The final thumbnail is 90 by 60 dp in pixels, e.g. 180 by 120 at 320 dpi.
	     */
	    private final int reqWidth = (int) dpToPixel(90, getResources().getDisplayMetrics().densityDpi);
	    private final int reqHeight = (int) dpToPixel(60, getResources().getDisplayMetrics().densityDpi);
	    /**
	     * Holds the tasks started by getView; an entry leaves only when its view is recycled.
	     */
	    private List<LoadManagerType> tasks = new ArrayList<LoadManagerType>();
	     

	    @Override
	    public int getCount()
	    {
	        return videoList.size();
	    }
	 
	    @Override
	    public Object getItem(int pos)
	    {
	        return null;
	    }
	 
	    @Override
	    public long getItemId(int pos)
	    {
	        return 0;
	    }
	 
	    /**
	     * A recycled row first cancels the load still bound to its ImageView; otherwise an older
	     * task could later paint another position's thumbnail into it. A cached thumbnail shows at
	     * once, and otherwise a LoadTask keyed by position is registered and started. The checkbox
	     * shows the row's selection only in select mode.
	     */
	    @Override
	    public View getView(final int pos, View view, ViewGroup parent)
	    {
	    	final ImageView iv;
	    	if(view == null)
	    	{
	        	view = getLayoutInflater().inflate(R.layout.video_item, parent, false);
	    		iv = (ImageView) view.findViewById(R.id.imageView1);
	    	}
	    	else
	    	{
	    		iv = (ImageView) view.findViewById(R.id.imageView1);
	    		removeImageTask(iv);
	    		// Its old thumbnail goes too, so the black background shows until this one loads.
	    		iv.setImageDrawable(null);
	    	}
	    	
	    	iv.setBackgroundColor(Color.BLACK);
	    	
	        if(VideoActivity.this.getBitmapFromMemCache(pos) != null)
	        	iv.setImageBitmap(VideoActivity.this.getBitmapFromMemCache(pos));
	        else
	        {
	        	final LoadTask task = new LoadTask(iv , pos);
	        	tasks.add(new LoadManagerType(iv , task));
	        	task.execute(pos);
	        }
		        
	        TextView tName = (TextView) view.findViewById(R.id.textView1);
	        tName.setText(videoList.get(pos).getName());
	        
	        TextView tDuration = (TextView) view.findViewById(R.id.textView2);
	        tDuration.setText(getFixedTime(videoList.get(pos).getDuration()));
	        
	        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
	        
	        if (! isSelectMode)
	        {
	        	cb.setVisibility(View.INVISIBLE);
	        	cb.setChecked(false);
	        }
	        else
	        {
	        	cb.setVisibility(View.VISIBLE);
	        	cb.setChecked(videoList.get(pos).isSelected());
	        }
	        
	        return view;
	    }
	    
	    /**
	     * Walks backwards so a removal does not shift entries not yet checked, and matches views
	     * by reference. Cancelled AsyncTasks get onCancelled instead of onPostExecute, so they
	     * never touch the view. Exceptions are swallowed.
	     */
	    private void removeImageTask(ImageView ref)
	    {
	    	try
	    	{
	    		for(int i = tasks.size()-1 ; i >= 0 ; i--)
	    		{
	    			if(tasks.get(i).iv == ref)
	    			{
		    			tasks.get(i).task.cancel(true);
		    			tasks.remove(i);
	    			}
	    		}
	    	} catch (Exception e){}
	    }
	    
	    
	    /**
	     * Builds a thumbnail off the UI thread; on success it shows the thumbnail in its ImageView
	     * and caches it under its position.
	     */
	    private class LoadTask extends AsyncTask<Integer , Void , Bitmap>
		{
			private ImageView iv = null;
			private Integer key = null;

			public LoadTask(ImageView imageView , int index)
			{
				iv = imageView;
				key = index;
			}
			
			@Override
			protected Bitmap doInBackground(Integer... params) 
			{
		    	Bitmap b = null;
		    	
				try
		    	{
		    		// A position past the end, as after onDestroy cleared the list, goes to the
		    		// catch block and yields null.
		    		if(params[0]>= videoList.size())
		    			throw new Exception("Array out of bounds.. onDestroy might had been called!");
		    		
			    	/* In case the video is already provided with an image, then the Bitmap will be equal to that image,
			    	 * which might be incompatible with the layout */
		    		
			    	b = ThumbnailUtils.createVideoThumbnail(
			    						videoList.get(params[0]).getFullPath(), 
			    						MediaStore.Images.Thumbnails.MICRO_KIND);
			    	
			    	if(b != null)
			    	{
			    		/* Create a cropped bitmap for the source view */
			    		int croppedAxisSize;
			    		
			    		// Crops the largest centred square: for a 96×72 frame the side is 72, and
			    		// the crop starts at x = 48 − 36 = 12 and y = 0.
			    		if(b.getWidth() > b.getHeight())
			    			croppedAxisSize = b.getHeight();
			    		else
			    			croppedAxisSize = b.getWidth();
			    			
			    		Bitmap b1 = Bitmap.createBitmap(b, b.getWidth()/2 - croppedAxisSize/2,
			    												 b.getHeight()/2 - croppedAxisSize/2,
			    												 croppedAxisSize, croppedAxisSize);
			    		// The square is then stretched to reqWidth × reqHeight, so the 1:1 crop is
			    		// drawn at 3:2.
			    		b = Bitmap.createScaledBitmap(b1 , reqWidth , reqHeight, true);
			    	}
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    		b = null;
		    	}
		    	
				return b;
			}
			
			@Override
	        protected void onPostExecute(Bitmap result)
			{
				// A null result, from a failure or a video with no thumbnail, leaves the black
				// background showing.
				if(result != null)
				{
					iv.setImageBitmap(result);
					addBitmapToMemoryCache(key, result);
				}
			}
		}
	}
}
