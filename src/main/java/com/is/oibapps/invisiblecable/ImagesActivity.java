/*
 * Shows the images of one media-store album as a three-column grid of square thumbnails and lets
 * the user select some of them for export. The adapter reads every image row of the album once,
 * newest first, into imagesList. getView then fills each cell from an LRU bitmap cache, or starts
 * a LoadTask that fetches, crops and rotates the thumbnail and adds it to the cache. Long-press,
 * taps in select mode, the menu and Back all toggle ImageListType selections, whose static totals
 * drive the bottom panel text and a menu rebuilt through onPrepareOptionsMenu. Export collects the
 * selected paths on a worker thread, finishes the activity and queues one order per path.
 */
package com.is.oibapps.invisiblecable;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImagesActivity extends ActionBarActivity
{
	private ActionBar bar=null;
	private GridView grid=null;
	/**
	 * Assigned by the GridAdapter constructor, which reads all rows and closes it there.
	 */
	private Cursor cursor=null;
	/**
	 * Thumbnail cache keyed by grid position, with capacity and entry sizes both counted in
	 * kilobytes.
	 */
	private LruCache<Integer, Bitmap> memoryCache=null;
	/**
	 * Pixel equivalent of 3 dp; getView and LoadTask shrink each image by two thirds of twice this
	 * value.
	 */
	private int margin=0;
	/**
	 * A third of the display width in pixels, so each grid cell is a square of this side.
	 */
	private int cellSize;
	/**
	 * True while taps toggle selection and the bottom panel is visible; entering from the menu
	 * makes it true with zero items selected.
	 */
	private boolean isSelectMode=false;
	private List<ImageListType> imagesList=new ArrayList<ImageListType>();
	/**
	 * Last menu seen by onPrepareOptionsMenu; it stays null until the framework first prepares the
	 * menu, and the handlers pass it back to rebuild the menu.
	 */
	private Menu activityMenu=null;
	private GridAdapter adapter=null;
	private TextView panelText=null;
	private LinearLayout bottomPanel=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images_activity);
		bar=getSupportActionBar();
		bar.setTitle(R.string.app_name);
		bar.setDisplayHomeAsUpEnabled(true);
		
		panelText=(TextView)findViewById(R.id.textView1);
		bottomPanel=(LinearLayout)findViewById(R.id.bottom_panel);
		
		// At 480 dpi this gives 3*(480/160)=9 pixels.
		margin=(int)dpToPixel(3,getResources().getDisplayMetrics().densityDpi);
		// On a 1080-pixel-wide display each cell is 360 pixels square.
		cellSize=(getWindowManager().getDefaultDisplay().getWidth())/3;
		
		// Heap limit in kilobytes; the cache gets one eighth, e.g. a 262144 KB limit gives a 32768
		// KB cache.
		final int maxMemory=(int)(Runtime.getRuntime().maxMemory()/1024);
		final int cacheSize=maxMemory/8;
		memoryCache=new LruCache<Integer, Bitmap>(cacheSize)
		{
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			protected int sizeOf(Integer key, Bitmap bitmap)
			{
				// Entries are measured in kilobytes to match the capacity unit; before API 12 the
				// byte count is row bytes times height.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) return bitmap.getByteCount()/1024;
				else return bitmap.getRowBytes()*bitmap.getHeight()/1024;
			}
		};
		
		grid=(GridView)findViewById(R.id.gridView1);
		// The intent extras choose the album bucket and the storage volume, with external as the
		// default.
		adapter=new GridAdapter(getIntent().getStringExtra("albumId"), getIntent().getBooleanExtra("external", true));
		grid.setAdapter(adapter);
		
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{				
				// A long-press always toggles the item, then enters or leaves select mode
				// depending on whether anything is still selected.
				imagesList.get(position).setSelection(!imagesList.get(position).isSelected());
				adapter.notifyDataSetChanged();
				if (ImageListType.getSelectedImagesCount()>0)
				{
					isSelectMode=true;
					// The panel opens to a 35 dp height when the first item is selected.
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)dpToPixel(35, getResources().getDisplayMetrics().densityDpi));
					bottomPanel.setLayoutParams(params);
					bottomPanel.setVisibility(View.VISIBLE);
				}
				else
				{
					isSelectMode=false;
					bottomPanel.setVisibility(View.INVISIBLE);
					// Besides hiding the panel, its height drops to 0 so the grid takes back the
					// space.
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
					bottomPanel.setLayoutParams(params);
					panelText.setText("Selected: 0 items");
				}
				// Runs in both branches, so the panel text always ends up showing the current
				// count and size.
				updatePanelTextSize();
				// Rebuilds the menu directly; it does nothing while activityMenu is still null.
				onPrepareOptionsMenu(activityMenu);
				return true;
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Outside select mode a plain tap does nothing.
				if (isSelectMode)
				{
					imagesList.get(position).setSelection(!imagesList.get(position).isSelected());
					adapter.notifyDataSetChanged();
					updatePanelTextSize();
					// Deselecting the last item leaves select mode the same way Back does.
					if (ImageListType.getSelectedImagesCount()==0)
					{
						isSelectMode=false;
						bottomPanel.setVisibility(View.INVISIBLE);
						RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
						bottomPanel.setLayoutParams(params);
						panelText.setText("Selected: 0 items");
					}
					onPrepareOptionsMenu(activityMenu);
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Cells take the new width the next time getView lays them out.
		cellSize=(getWindowManager().getDefaultDisplay().getWidth())/3;
	}
	
	/**
	 * Formats the selected total in decimal units: 2,500,000 bytes gives "2.5 MB", and
	 * 1,234,000,000 bytes gives 1234 MB, shown as "1.23 GB".
	 */
	protected void updatePanelTextSize()
	{
		double all=ImageListType.getSelectedSize();
		String name="MB";
		all/=1000000.0d;
		if (all>=1000.0d)
		{
			name="GB";
			all/=1000.0d;
		}
		panelText.setText("Selected: "+ImageListType.getSelectedImagesCount()+" (Size: "+new DecimalFormat("##.##").format(all)+" "+name+")");
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu!=null)
		{
			// Each call clears the menu and inflates it in full, then removes items to fit the
			// current selection state.
			menu.clear();
			getMenuInflater().inflate(R.menu.images_menu, menu);
			// With nothing selected, the finish and export actions are dropped; the counter is
			// dropped outside select mode, and inside it only "unselect all" is dropped.
			if (ImageListType.getSelectedImagesCount()==0)
			{
				menu.removeItem(R.id.action_finish);
				menu.removeItem(R.id.menu_export_selected);
				if (!isSelectMode) menu.removeItem(R.id.action_counter);
				else menu.findItem(R.id.action_counter).getSubMenu().removeItem(R.id.action_subUnSelectAll);
			}
			else menu.findItem(R.id.action_counter).setTitle(ImageListType.getSelectedImagesCount()+" Selected");
			if (isSelectMode) menu.removeItem(R.id.menu_selectMode);
			// When every image is selected, "select all" is dropped; for an empty album both
			// counts are 0, and the size check keeps this branch from running.
			if (ImageListType.getSelectedImagesCount()==imagesList.size() && imagesList.size()!=0) menu.findItem(R.id.action_counter).getSubMenu().removeItem(R.id.action_subSelectAll);
			
			activityMenu=menu;
		}
		return true;
    }
	
	@Override
	public void onBackPressed()
	{
		// In select mode, Back clears all selections and leaves the mode instead of closing the
		// activity.
		if (isSelectMode)
		{
			// Each call on a selected item decrements the static totals, so they reach 0 after the
			// loop.
			for (int i=0; i<imagesList.size(); i++) imagesList.get(i).setSelection(false);
			isSelectMode=false;
			bottomPanel.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
			bottomPanel.setLayoutParams(params);
			panelText.setText("Selected: 0 items");
			adapter.notifyDataSetChanged();
			onPrepareOptionsMenu(activityMenu);
		}
		else super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Entering select mode from the menu shows the panel before anything is selected.
		if (item.getItemId()==R.id.menu_selectMode)
		{
			isSelectMode=true;
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)dpToPixel(35, getResources().getDisplayMetrics().densityDpi));
			bottomPanel.setLayoutParams(params);
			bottomPanel.setVisibility(View.VISIBLE);
			onPrepareOptionsMenu(activityMenu);
		}
		else if (item.getItemId()==R.id.action_subSelectAll)
		{
			// setSelection changes the totals only for items whose state flips, so selecting all
			// after a partial selection counts each image once.
			for (int i=0; i<imagesList.size(); i++) imagesList.get(i).setSelection(true);
			updatePanelTextSize();
			adapter.notifyDataSetChanged();
			onPrepareOptionsMenu(activityMenu);
		}
		else if (item.getItemId()==R.id.action_subUnSelectAll)
		{
			for (int i=0; i<imagesList.size(); i++) imagesList.get(i).setSelection(false);
			updatePanelTextSize();
			adapter.notifyDataSetChanged();
			onPrepareOptionsMenu(activityMenu);
		}
		else if (item.getItemId()==R.id.menu_export_selected || item.getItemId()==R.id.action_finish)
		{	
			// The target name is read on the UI thread before the worker starts. With no computer
			// selected it is null, and each export is queued to fail.
			final String selectedComputerName=ConnectionsListData.getSelectedIndex()<0 ? null : MainService.connectionsList.get(ConnectionsListData.getSelectedIndex()).getName();
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The array is sized from the static count, and each selected item fills the
					// next slot.
					String[] paths=new String[ImageListType.getSelectedImagesCount()];
					for (int i=0, j=0; i<imagesList.size(); i++)
					{
						if (imagesList.get(i).isSelected())
						{
							paths[j]=imagesList.get(i).getFilePath();
							j++;
						}
					}
					// The activity finishes before the orders are queued, so the list must already
					// be copied into paths.
					finish();
					for (int i=0; i<paths.length; i++)
					{
						// Each path takes its own turn value just before its order is prepared.
						long turn=MainService.getPrepareTurn();
						MainActivity.servicePointer.prepareForOrderInput(7, paths[i], selectedComputerName, turn);
					}
				}
			}).start();
		}
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (imagesList!=null)
		{
			// The list is emptied before the totals are reset, so the two stay consistent.
			imagesList.clear();
			// The ImageListType counters are static, so they outlive this activity unless reset here.
			ImageListType.initSelectedCount();
		}
		if (memoryCache!=null) memoryCache.evictAll();
		isSelectMode=false;
		System.gc();
	}
	
	public void addBitmapToMemoryCache(Integer key, Bitmap bitmap)
	{
		// A position that already has a bitmap keeps the first one.
		if (getBitmapFromMemCache(key)==null) memoryCache.put(key, bitmap);
	}
	
	public Bitmap getBitmapFromMemCache(Integer key)
	{
		return (memoryCache.get(key));
	}
	
	private float dpToPixel(int dp, int dpi)
	{
		// 160 dpi is the baseline at which one dp equals one pixel.
		return dp*(dpi/160f);
	}
	
	/**
	 * Crops the centered square whose side is the shorter edge, rotates it and scales it to the
	 * requested size. For example, a 96x128 source gives a 96-pixel square starting at x=0, y=16.
	 */
	private Bitmap decodeBitmap(Bitmap b, int reqWidth, int reqHeight, int orientation)
	{
		try
		{
			int width=(b.getWidth()>b.getHeight() ? b.getHeight() : b.getWidth());
			Matrix matrix=new Matrix();
			// orientation is given in degrees; 0 needs no rotation
			if (orientation==180) matrix.postRotate(180);
			else if (orientation==90) matrix.postRotate(90);
			else if (orientation==270) matrix.postRotate(270);
			// crop the centered square, then scale it to the requested size
		    return (Bitmap.createScaledBitmap(Bitmap.createBitmap(b, (b.getWidth()/2)-(width/2), (b.getHeight()/2)-(width/2), width, width, matrix, true), reqWidth, reqHeight, true));
		}
		catch (Exception ex)
		{
			// Any failure, including a null source bitmap, yields null, and LoadTask then leaves
			// the placeholder in place.
			ex.printStackTrace();
			return (null);
		}
	}
	
	/**
	 * Per-image entry. The static fields total the selection over all instances, so they persist
	 * until initSelectedCount.
	 */
	private static class ImageListType
	{
		/**
		 * Running totals over all instances, changed only by setSelection and initSelectedCount.
		 */
		private static int selectedImages=0;
		private static long selectedSize=0;
		
		private long imageId=0;
		private int orientation=0;
		private boolean isSelected=false;
		private String imagePath=null;
		/**
		 * The MediaStore SIZE value in bytes, added to or subtracted from selectedSize.
		 */
		private long size=0;
		
		public ImageListType(long id, int orientation, String path, long size)
		{
			imageId=id;
			this.orientation=orientation;
			// A null path is stored as an empty string.
			imagePath=(path==null ? "" : path);
			this.size=size;
		}
		
		public String getFilePath()
		{
			return imagePath;
		}
		
		public void setSelection(boolean flag)
		{
			// Setting the current state again leaves the totals unchanged, so repeated calls never
			// count an item twice.
			if (isSelected!=flag)
			{
				isSelected=flag;
				if (flag)
				{
					selectedImages++;
					selectedSize+=size;
				}
				else
				{
					selectedImages--;
					selectedSize-=size;
				}
			}
		}
		
		public boolean isSelected()
		{
			return isSelected;
		}
		
		public long getId()
		{
			return imageId;
		}
		
		public int getOrientation()
		{
			return orientation;
		}
		
		public static int getSelectedImagesCount()
		{
			return selectedImages;
		}
		
		public static long getSelectedSize()
		{
			return selectedSize;
		}
		
		public static void initSelectedCount()
		{
			selectedImages=0;
			selectedSize=0;
		}
	}
	
	/**
	 * Loads every row of the album in its constructor, then serves cells and tracks the thumbnail
	 * loads it starts.
	 */
	private class GridAdapter extends BaseAdapter
	{
		/**
		 * Pairs each image view with its pending load, so the load can be cancelled when the view
		 * is recycled.
		 */
		private List<LoadManagerType> tasks=new ArrayList<LoadManagerType>();
		public GridAdapter(String albumId, boolean external)
		{
			Uri mediaStore=null;
			if (external) mediaStore=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			else mediaStore=MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			
			// The reads below use column positions 1, 3, 4 and 5 of this projection: id,
			// orientation, data path and size.
			String[] projection= {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA , MediaStore.Images.Media.SIZE};			
			// Filters on the bucket id and sorts newest first by date taken.
			cursor=getContentResolver().query(mediaStore, projection, MediaStore.Images.Media.BUCKET_ID+"="+albumId, null, MediaStore.Images.Media.DATE_TAKEN+" "+"DESC");
			if (cursor!=null)
			{
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// adds nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					imagesList.add(new ImageListType(cursor.getLong(1), cursor.getInt(3), cursor.getString(4), cursor.getLong(5)));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		
		@Override
		public int getCount()
		{
			return imagesList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout layout=null;
			CustomImageView img=null;
			// A fresh view is inflated when none is offered; a recycled one is reused and its
			// earlier load is cancelled.
			if (convertView==null)
			{
				layout=(LinearLayout)getLayoutInflater().inflate(R.layout.images_item, parent, false);
				img=(CustomImageView)layout.findViewById(R.id.imageView1);
				// The placeholder stays until the thumbnail arrives.
				img.setImageResource(R.drawable.abc_ab_stacked_solid_light_holo);
			}
			else
			{
				layout=(LinearLayout)convertView;
				img=(CustomImageView)layout.findViewById(R.id.imageView1);
				img.setImageResource(R.drawable.abc_ab_stacked_solid_light_holo);
				// Without this, a slower load for the view's previous position could replace the
				// new image.
				removeImageTask(img);
			}
			try
			{
				// With cellSize 360 and margin 9, the image is 360-(18/3)=354 pixels square inside
				// a 360-pixel cell.
				layout.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				LinearLayout.LayoutParams para=new LinearLayout.LayoutParams(cellSize-(margin*2/3), cellSize-(margin*2/3));
				img.setLayoutParams(para);
				
				// The highlight is set on every bind, because a recycled view may still show its
				// earlier state.
				if (imagesList.get(position).isSelected()) img.setHighlightSelected(true);
				else img.setHighlightSelected(false);
				
				// use the cached bitmap if there is one, otherwise load it in the background
				Bitmap bMap=getBitmapFromMemCache(position);
				if (bMap!=null) img.setImageBitmap(bMap);
				else
				{
					// The position is the cache key, and the orientation is applied when the
					// thumbnail is decoded.
					LoadTask task=new LoadTask(img, position, imagesList.get(position).getOrientation());
					tasks.add(new LoadManagerType(img, task));
					task.execute(imagesList.get(position).getId());
				}
			}
			catch (Exception ex) {ex.printStackTrace();}
			return layout;
		}
		
		/**
		 * Walks backwards so removing an entry does not skip the next one, and matches views by
		 * reference.
		 */
		private void removeImageTask(ImageView ref)
		{
			try
			{
				for (int i=tasks.size()-1; i>=0; i--)
				{
					if (tasks.get(i).iv==ref)
					{
						tasks.get(i).task.cancel(true);
						tasks.remove(i);
					}
				}
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Links an image view to the load started for it.
	 */
	private class LoadManagerType
	{
		public LoadTask task;
		public ImageView iv;
		
		public LoadManagerType(ImageView iv, LoadTask task)
		{
			this.iv=iv;
			this.task=task;
		}
	}
	
	/**
	 * Fetches one image's thumbnail off the UI thread, then shows and caches it.
	 */
	private class LoadTask extends AsyncTask<Long, Void, Bitmap>
	{
		private ImageView iv=null;
		private Integer key=null;
		private int orientation=0;
		
		public LoadTask(ImageView iv, int key, int orientation)
		{
			this.iv=iv;
			this.key=key;
			this.orientation=orientation;
		}
		
		@Override
		protected Bitmap doInBackground(Long... params)
		{
			// Asks MediaStore for the micro thumbnail of the image id; a null result goes to
			// decodeBitmap, which returns null.
			Bitmap b=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), params[0], MediaStore.Images.Thumbnails.MICRO_KIND, null);
			// Uses the same target size that getView gives the image view.
			b=decodeBitmap(b, cellSize-(margin*2/3), cellSize-(margin*2/3), orientation);
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Only a decoded bitmap is shown and cached; on a null result the placeholder stays.
			if (result!=null)
			{
				iv.setImageBitmap(result);
				addBitmapToMemoryCache(key, result);
			}
		}
	}
}
