/*
 * Lets the user connect to computers and pick one, opens the other screens, and lists the image
 * albums. The computer list is rebuilt from MainService.connectionsList on each resume and after
 * each connect attempt. Connecting runs on a worker thread and posts its result back to the UI
 * thread. The chosen computer is kept in ConnectionsListData's static selection, which a tap sets,
 * a successful connect sets, and refreshComputers shows as the checked row.
 */
package com.is.oibapps.invisiblecable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start. It starts MainService, connects to a computer by the address the user gives,
 * lists the connected computers (a tap selects one), opens the Audio, Video and Tasks screens and
 * shows the image albums, each of which opens ImagesActivity.
 */
public class MainActivity extends ActionBarActivity
{
	protected static boolean isSelectMode = false;
	/**
	 * Set by MainService.onCreate to the running service; connect calls through it, so it relies
	 * on the service having been created first.
	 */
	protected static MainService servicePointer = null;
	/**
	 * Handed to AlbumListAdapter; the album click reads the id and external flag by position from
	 * this same list, so the rows must keep its order.
	 */
	private List<ListType> albums = new ArrayList<ListType>();
	private ArrayAdapter<String> computersAdapter = null;
	private ListView computers = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		startService(new Intent(this, MainService.class));

		computers = (ListView) findViewById(R.id.computers);
		// Single-choice rows, so that setItemChecked in refreshComputers shows which computer is
		// selected.
		computersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		computers.setAdapter(computersAdapter);
		computers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// The selection lives in ConnectionsListData rather than in this view, so it
				// outlasts refreshComputers clearing and refilling the adapter.
				ConnectionsListData.setSelected(pos);
			}
		});

		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time; MainService.connect accepts "host" or "host:port".
				connect(((EditText) findViewById(R.id.address)).getText().toString());
			}
		});
		openOnClick(R.id.audio, AudioActivity.class);
		openOnClick(R.id.video, VideoActivity.class);
		openOnClick(R.id.tasks, ViewTasksActivity.class);

		final ListView albumsView = (ListView) findViewById(R.id.albums);
		albumsView.setAdapter(new AlbumListAdapter(this, albums));
		albumsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				startActivity(new Intent(MainActivity.this, ImagesActivity.class)
						.putExtra("albumId", albums.get(pos).getId())
						.putExtra("external", albums.get(pos).isFromExternal()));
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilt on each resume, so computers connected while another screen was in front also
		// appear.
		refreshComputers();
	}

	private void openOnClick(int buttonId, final Class<?> screen)
	{
		findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}

	/**
	 * Connects off the UI thread; an address that answers nothing adds nothing and says so.
	 */
	private void connect(final String address)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Blocking network call; on success MainService.connect has already added the
				// computer and selected its index.
				final ConnectionsListData computer = servicePointer.connect(address);
				// The toast and the adapter touch views, so they must run on the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(computer == null)
						{
							Toast.makeText(MainActivity.this, "Couldn't connect to " + address, Toast.LENGTH_SHORT).show();
						}
						// On success the new last row comes back checked, because connect selected
						// its index.
						refreshComputers();
					}
				});
			}
		}).start();
	}

	private void refreshComputers()
	{
		computersAdapter.clear();
		for(int i = 0; i < MainService.connectionsList.size(); i++)
		{
			computersAdapter.add(MainService.connectionsList.get(i).getName() + " (" + MainService.connectionsList.get(i).getIP() + ")");
		}
		// A negative index means nothing is selected, so no row is checked.
		if(ConnectionsListData.getSelectedIndex() >= 0)
		{
			computers.setItemChecked(ConnectionsListData.getSelectedIndex(), true);
		}
	}
}
