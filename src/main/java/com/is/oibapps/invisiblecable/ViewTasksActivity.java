/*
 * Shows three swipeable pages of file-transfer information: the current tasks from
 * MainService.tasksList, a history read from the private file "taskHistory", and the contents of
 * the Imports folder on external storage. The adapters live in static fields created in onCreate,
 * so the static TaskFragment pages can reach them by page index. realPagePosition records the
 * selected page so that onCreateContextMenu and onContextItemSelected know which list a
 * long-pressed row belongs to. Each history record is five lines, and the writer in
 * onContextItemSelected must keep the same order that refreshList reads. Whenever the pager
 * adapter is notified, the pages are rebuilt, and that rebuild makes the Imports page scan its
 * folder again.
 */
package com.is.oibapps.invisiblecable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ViewTasksActivity extends ActionBarActivity
{
	/**
	 * Static so that a newly created activity replaces the values seen by fragments, which hold no
	 * reference to the activity.
	 */
	private static ViewPager pager = null;
	protected static HistoryListAdapter historyAdapter = null;
	protected static TaskListAdapter taskListAdapter = null;
	protected static ContentListAdapter filesAdapter = null;
	/**
	 * Index of the selected page: 0 is current tasks, 1 is history, 2 is imported files. onDestroy
	 * resets it to 0.
	 */
	protected static int realPagePosition = 0;
	/**
	 * When true, HistoryListAdapter shows each row's checkbox with that item's selected state.
	 */
	private static boolean isFragment2SelectMode = false;
	/**
	 * When true, TaskListAdapter shows each row's checkbox with that task's selected state.
	 */
	private static boolean isFragment1SelectMode = false;
	/**
	 * Modal spinner popup that is shown while a cancel request runs.
	 */
	protected static PopupWindow waitWindow = null;
	/**
	 * Backing list shared with filesAdapter; refreshFilesList clears and refills this same object
	 * so the adapter sees the change.
	 */
	private static List<ContentListData> filesList = new ArrayList<ContentListData>();
	private static MyPageAdapter pageAdapter = null;
	private ActionBar bar = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppBrain.init(this);
        this.setContentView(R.layout.tasks_activity);
        bar = this.getSupportActionBar();
        bar.setTitle(R.string.app_name);
        bar.setDisplayHomeAsUpEnabled(true);
        
        // The adapters are built before the pager gets its adapter, so fragments created by the
        // pager find them non-null. HistoryListAdapter loads the history file in its constructor.
        historyAdapter = new HistoryListAdapter();
        taskListAdapter = new TaskListAdapter();
        filesAdapter = new ContentListAdapter(this, filesList);
        
        pageAdapter = new MyPageAdapter(getSupportFragmentManager());
        
        // The popup must exist before any context menu action can show or dismiss it.
        this.createWaitWindow();
        
        pager = (ViewPager)this.findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
            public void onPageSelected(int pos)
            {
                realPagePosition = pos;
                // Selecting the Imports page forces a rebuild of the pages, so its folder listing
                // is scanned fresh on each visit.
                if(pos == 2)
                {
                	if(pageAdapter != null)
                	{
                		pageAdapter.notifyDataSetChanged();
                	}
                }
            }
			@Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			@Override
            public void onPageScrollStateChanged(int arg0){}
		});
        
        // The page saved under "step" wins. Otherwise the static value is used, which is 0 after
        // an onDestroy.
        if(savedInstanceState != null)
        {
        	final int step = savedInstanceState.getInt("step");
        	realPagePosition = step;
        	pager.setCurrentItem(step);
        }
        else
        {
        	pager.setCurrentItem(realPagePosition);
        }
    }
    
    private void createWaitWindow()
    {
    	final LinearLayout ll = new LinearLayout(this);
    	final ProgressBar progress = new ProgressBar(this);
    	// The spinner is 60 dp square, converted to pixels for this screen's density.
    	progress.setLayoutParams(new LinearLayout.LayoutParams((int)dpToPixel(60, this.getResources().getDisplayMetrics().densityDpi), (int)dpToPixel(60, this.getResources().getDisplayMetrics().densityDpi)));
    	progress.setIndeterminate(true);
    	ll.addView(progress);
    	
    	waitWindow = new PopupWindow(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	waitWindow.setOutsideTouchable(false);
    	// The popup is focusable and ignores outside touches, so it holds input while it is shown.
    	waitWindow.setFocusable(true);
    }
    
    /**
     * Scales by dpi/160; for example, 60 dp at 320 dpi gives 60 * 2 = 120 px.
     */
    private float dpToPixel(final int dp, final int dpi)
    {
    	return dp * (dpi / 160f);
    }

    /**
     * Rebuilds the menu every time. When the history is empty, the clear item is removed and false
     * is returned, so no menu is displayed. A null historyAdapter counts as non-empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
    	boolean result = false;
    	if(menu != null)
    	{
    		menu.clear();
    		this.getMenuInflater().inflate(R.menu.tasks_option_menu, menu);
    		if((historyAdapter != null) && (historyAdapter.getList().size() == 0))
    		{
    			menu.removeItem(R.id.item1);
    		}
    		else
    		{
    			result = true;
    		}
    	}
    	return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	// Clears the in-memory list and deletes the file, so a later refreshList fails to open it
    	// and leaves the list empty.
    	if(item.getItemId() == R.id.item1)
    	{
    		final List<TaskHistoryFileItem> list = historyAdapter.getList();
    		if(list.size() != 0)
    		{
    			list.clear();
    			this.deleteFile("taskHistory");
    			historyAdapter.notifyDataSetChanged();
    		}
    	}
    	return false;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Lets onCreate restore the same page after recreation.
    	outState.putInt("step", pager.getCurrentItem());
    }
    
    @Override
    protected void onDestroy()
    {
	    super.onDestroy();
	    realPagePosition = 0;
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Any position other than 0 or 1 gets the files menu.
    	if(realPagePosition == 0)
    	{
    		this.getMenuInflater().inflate(R.menu.tasks_context, menu);
    	}
    	else if(realPagePosition == 1)
    	{
    		this.getMenuInflater().inflate(R.menu.history_context, menu);
    	}
    	else
    	{
    		this.getMenuInflater().inflate(R.menu.files_context, menu);
    	}
    }
    
    /**
     * Lists the Imports directory by name, tagging each entry DIR or FILE, and creates the
     * directory if it is missing. If listFiles returns null, the exception is caught and the list
     * stays empty.
     */
    protected static void refreshFilesList()
    {
    	try
    	{
    		filesList.clear();
			final File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Invisible Cable" + File.separator + "Imports");
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			final File[] files = dir.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				filesList.add(new ContentListData(files[i].getName(), (files[i].isDirectory() ? "DIR" : "FILE")));
			}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
    	boolean result = true;
    	// With no adapter info, nothing is done and true is returned.
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	if(info != null)
    	{
	    	final int pos = info.position;
	    	// Actions are matched by the item's visible title, so these strings must equal the
	    	// titles in the menu resources.
	    	if(item.getTitle().equals("Remove"))
	    	{
	    		final List<TaskHistoryFileItem> list = historyAdapter.getList();
	    		// Removes the record, then rewrites the whole file with five lines per record:
	    		// type, name, time, size, result. This is the order refreshList parses.
	    		list.remove(pos);
	    		PrintStream ps = null;
	    		try
	    		{
	    			ps = new PrintStream(this.openFileOutput("taskHistory", Context.MODE_PRIVATE));
	    			for(int i = 0; i < list.size(); i++)
					{
						ps.println(list.get(i).getType());
						ps.println(list.get(i).getName());
						ps.println(list.get(i).getMillsTime());
						ps.println(list.get(i).getSize());
						ps.println(list.get(i).getResult());
					}
	    			ps.close();
	    			historyAdapter.notifyDataSetChanged();
	    		}
	    		catch(Exception ex)
	    		{
	    			// ps is null if openFileOutput failed; the resulting exception is swallowed
	    			// here.
	    			try
		    		{
		    			ps.close();
		    		}
	    			catch(Exception ex2){}
	    		}
	    	}
	    	else if(item.getTitle().equals("Cancel"))
	    	{
	    		// Position 0 is the running task and is cancelled through the task manager. This
	    		// method dismisses the wait window only if that call fails.
	    		if(MainService.tasksList != null)
	    		{
		    		waitWindow.showAtLocation(new View(this), Gravity.CENTER, 0, 0);
		    		if(pos == 0)
		    		{
		    			try
			    		{
		    				MainService.getTaskManager().getCurrentTask().cancel();
			    		}
		    			catch(Exception ex)
		    			{
		    				ex.printStackTrace();
		    				Toast.makeText(this, "Couldn't cancel the task", Toast.LENGTH_SHORT).show();
		    				waitWindow.dismiss();
		    			}
		    		}
		    		else
		    		{
		    			// Queued tasks are simply taken out of the shared vector, and the window
		    			// is closed at once.
		    			MainService.tasksList.removeElementAt(pos);
		    			taskListAdapter.notifyDataSetChanged();
		    			waitWindow.dismiss();
		    		}
	    		}
	    	}
	    	else if(item.getTitle().equals("Launch"))
	    	{
	    		try
		    	{
	    			// pos indexes filesList, which matches the order the list is displayed in.
	    			final File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Invisible Cable" + File.separator + "Imports");
	    			final File f = new File(dir, filesList.get(pos).getName());
		    		if(f.exists())
		    		{
		    			final Intent i = new Intent(Intent.ACTION_VIEW);
		    			final Uri uri = Uri.fromFile(f);
		    			final String url = uri.toString();
		    			// The MIME type comes from the file's extension in its file URI; an
		    			// unknown extension yields null.
		    			final String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		    			i.setDataAndType(uri, newMimeType);
		    			this.startActivity(i);
		    		}
		    		else
		    		{
		    			throw new Exception("File not found..");
		    		}
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    		Toast.makeText(this, "The file couldn't be launched", Toast.LENGTH_SHORT).show();
		    	}
	    	}
	    	else if(item.getTitle().equals("Delete"))
	    	{
	    		try
		    	{
	    			final File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Invisible Cable" + File.separator + "Imports");
	    			final File f = new File(dir, filesList.get(pos).getName());
		    		if(f.exists())
		    		{
		    			// After a successful delete the pages are rebuilt, which rescans the
		    			// folder. A media-mounted broadcast for the storage root is then sent.
		    			// Failures raise an exception so that one toast covers every error.
		    			boolean deleted = f.delete();
		    			if(deleted)
		    			{
		    				if(pageAdapter != null)
		    				{
		    					pageAdapter.notifyDataSetChanged();
		    				}
		    				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		    			}
		    			else
		    			{
		    				throw new Exception("Faild to remove the file..");
		    			}
		    		}
		    		else
		    		{
		    			throw new Exception("File not found..");
		    		}
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    		Toast.makeText(this, "Couldn't remove the file", Toast.LENGTH_SHORT).show();
		    	}
	    	}
	    	// Every action that carried adapter info ends by returning false.
	    	result = false;
    	}
    	return result;
    }
    
    /**
     * Holds the parsed history records and renders them with an icon, a size and a colored result.
     */
    protected class HistoryListAdapter extends BaseAdapter
    {
    	private List<TaskHistoryFileItem> list = new ArrayList<TaskHistoryFileItem>();
    	
    	public HistoryListAdapter()
    	{
    		this.refreshList();
    	}
    	
    	public List<TaskHistoryFileItem> getList()
    	{
    		return list;
    	}
    	
    	/**
    	 * Reads five-line records until input ends. A missing file or a truncated or unparsable
    	 * record throws; the exception is caught, and records read before it stay in the list. sc
    	 * is null if the open failed, and that second exception is swallowed.
    	 */
    	public void refreshList()
    	{
    		list.clear();
    		Scanner sc = null;
    		try
    		{
    			sc = new Scanner(ViewTasksActivity.this.openFileInput("taskHistory"));
    			while(sc.hasNextLine())
    			{
    				final String type = sc.nextLine();
    				final String name = sc.nextLine();
    				final long time = Long.parseLong(sc.nextLine());
    				final long size = Long.parseLong(sc.nextLine());
    				final boolean result = Boolean.parseBoolean(sc.nextLine());
    				list.add(new TaskHistoryFileItem(type, name, result, time, size));
    			}
    			sc.close();
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    			try
    			{
    				sc.close();
    			}
    			catch(Exception e){}
    		}
    	}
    	
    	/**
    	 * Starts in KB and divides by 1000 at most twice more. For example, 2,500,000 bytes gives
    	 * 2500 KB, then 2.5 MB. Values stay in GB past that, and at most two decimals are shown.
    	 */
    	private String parseSize(final long size)
    	{
    		double temp = size / 1000f;
    		int power = 0;
    		while((temp >= 1000) && (power < 2))
    		{
    			temp = temp / 1000;
    			power++;
    		}
    		return new DecimalFormat("##.##").format(temp) + (power == 0 ? " KB" : (power == 1 ? " MB" : " GB"));
    	}
    	
    	@Override
        public int getCount()
        {
	        return list.size();
        }

    	@Override
        public Object getItem(int i)
        {
	        return null;
        }

    	@Override
        public long getItemId(int i)
        {
	        return 0;
        }

    	@Override
        public View getView(final int pos, View convertView, final ViewGroup parent)
		{
			// Reuses the recycled row when one is given.
			final View v = ((convertView == null) ? getLayoutInflater().inflate(R.layout.task_fragment_2_item, parent, false) : convertView);

			final ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
			// Only the type "Import" gets the import icon; every other type gets the export icon.
			iv.setImageResource(list.get(pos).getType().equals("Import") ? R.drawable.import_task : R.drawable.export_task);

			final TextView name = (TextView)v.findViewById(R.id.textView1);
			name.setText(list.get(pos).getName());

			final TextView size = (TextView)v.findViewById(R.id.textView2);
			size.setText(parseSize(list.get(pos).getSize()));

			final TextView result = (TextView)v.findViewById(R.id.textView3);
			if(list.get(pos).getResult())
			{
				result.setText("Completed");
				result.setTextColor(Color.parseColor("#22bb22"));
			}
			else
			{
				result.setText("Failed");
				result.setTextColor(Color.parseColor("#bb2222"));
			}

			final CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox1);
			if(isFragment2SelectMode)
			{
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(list.get(pos).isSelected());
			}
			else
			{
				// Outside select mode the box is hidden and unchecked, so a recycled row keeps no
				// stale state.
				cb.setVisibility(View.INVISIBLE);
				cb.setChecked(false);
			}

        	return v;
        }
    }
    
    /**
     * Three fixed pages, each a TaskFragment that is told its index through the "pos" argument.
     */
    private class MyPageAdapter extends FragmentPagerAdapter
    {
    	public MyPageAdapter(final FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(final int pos)
		{
			final TaskFragment f = new TaskFragment();
			final Bundle args = new Bundle();
			args.putInt("pos", pos);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public int getCount()
		{
			return 3;
		}
		
		@Override
		public int getItemPosition(final Object object) 
		{
	        // Reports every page as changed, so notifyDataSetChanged makes the pager rebuild the
	        // page views instead of keeping them.
	        return POSITION_NONE;
	    }
		
        @Override
        public CharSequence getPageTitle(final int position)
        {
        	// Any index other than 0 or 1 is titled "Imported".
        	return (position == 0 ? "Current Tasks" : (position == 1 ? "History" : "Imported"));
        }
    }
    
    /**
     * Static so the framework can recreate it without an activity instance; it gets its data
     * through the activity's static adapters.
     */
    public static class TaskFragment extends Fragment
    {
    	private int pos;
    	
    	@Override
        public void setArguments(final Bundle args)
        {
	        super.setArguments(args);
	        // Requires non-null args.
	        pos = args.getInt("pos");
        }

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			View v = null;
			// A fragment that the host restores gets its arguments without setArguments.
			pos = getArguments().getInt("pos");
			// Pages 0 and 1 share a layout and differ only by their adapter.
			if(pos == 0)
			{
				v = inflater.inflate(R.layout.task_fragment12, container, false);
				final ListView lv = (ListView)v.findViewById(R.id.listView1);
				lv.setAdapter(taskListAdapter);
				registerForContextMenu(lv);
			}
			else if(pos == 1)
			{
				v = inflater.inflate(R.layout.task_fragment12, container, false);
				final ListView lv = (ListView)v.findViewById(R.id.listView1);
				lv.setAdapter(historyAdapter);
				registerForContextMenu(lv);
			}
			else
			{
				// Page 2 shows the folder path and rescans the folder every time its view is
				// created.
				v = inflater.inflate(R.layout.task_fragment_3, container, false);
				final TextView tv = (TextView)v.findViewById(R.id.path);
				tv.setText("Path:" + new File(Environment.getExternalStorageDirectory() + File.separator + "Invisible Cable" + File.separator + "Imports").getAbsolutePath());
				final ListView lv = (ListView)v.findViewById(R.id.listView1);
				lv.setAdapter(filesAdapter);
				registerForContextMenu(lv);
				refreshFilesList();
				if(filesAdapter != null)
				{
					filesAdapter.notifyDataSetChanged();
				}
			}
			return v;
		}
    }
    
    /**
     * Reads MainService.tasksList directly and reports zero rows while it is null.
     */
    protected class TaskListAdapter extends BaseAdapter
    {
    	/**
    	 * Same KB/MB/GB scaling as HistoryListAdapter.parseSize.
    	 */
    	private String parseSize(final long size)
    	{
    		double temp = size / 1000f;
    		int power = 0;
    		while((temp >= 1000) && (power < 2))
    		{
    			temp = temp / 1000;
    			power++;
    		}
    		return new DecimalFormat("##.##").format(temp) + (power == 0 ? " KB" : (power == 1 ? " MB" : " GB"));
    	}
    	
    	@Override
        public int getCount()
        {
	        return ((MainService.tasksList == null) ? 0 : MainService.tasksList.size());
        }

    	@Override
        public Object getItem(int i)
        {
	        return null;
        }

    	@Override
        public long getItemId(int i)
        {
	        return 0;
        }

    	@Override
        public View getView(final int pos, View convertView, final ViewGroup parent)
        {
			final View v = ((convertView == null) ? getLayoutInflater().inflate(R.layout.task_fragment_1_item, parent, false) : convertView);
			// Any exception, such as an index error if the vector shrinks between getCount and
			// getView, is swallowed, and the row is returned as far as it got filled.
			try
			{
				final ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
				iv.setImageResource(MainService.tasksList.elementAt(pos).getTaskType().equals("Import") ? R.drawable.import_task : R.drawable.export_task);

				final TextView name = (TextView)v.findViewById(R.id.textView3);
				name.setText(MainService.tasksList.elementAt(pos).getName());

				final ProgressBar bar = (ProgressBar)v.findViewById(R.id.progressBar1);
				final TextView tv = (TextView)v.findViewById(R.id.textView1);
				final TextView status = (TextView)v.findViewById(R.id.textView2);
				// The first task is the one in progress and shows real progress; all later tasks
				// are queued and shown as indeterminate.
				if(pos == 0)
				{
					bar.setIndeterminate(false);
					// Percentage of the current task, for example 250 of 1000 bytes completed
					// gives 25. An empty file divides by 1, not 0.
					bar.setProgress((int)((MainService.tasksList.elementAt(pos).getCompleted() * 100) / Math.max(1, MainService.tasksList.elementAt(pos).getSize())));
					tv.setText(parseSize(MainService.tasksList.elementAt(pos).getCompleted()) + " / " + parseSize(MainService.tasksList.elementAt(pos).getSize()));
					status.setText("Performed");
					status.setTextColor(Color.parseColor("#3039dd"));
				}
				else
				{
					bar.setIndeterminate(true);
					// Queued tasks have no transfer amounts yet, so placeholders are shown.
					tv.setText("-- / --");
					status.setText("In-Line");
					status.setTextColor(Color.parseColor("#999999"));
				}
				
				final CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox1);
				if(isFragment1SelectMode)
				{
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(MainService.tasksList.get(pos).isSelected());
				}
				else
				{
					cb.setVisibility(View.INVISIBLE);
					cb.setChecked(false);
				}
			}
			catch(Exception ex){}

	        return v;
        }
    }
}
