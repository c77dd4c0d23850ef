package com.is.oibapps.invisiblecable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase
{
	@Test
	public void startShowsTheScreensAndTheServiceRuns()
	{
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(service.get(), MainActivity.servicePointer);
		assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		final AudioActivity audio = open(main, R.id.audio, AudioActivity.class);
		assertNotNull(audio.findViewById(R.id.listView1));
		assertNotNull(menu(audio).findItem(R.id.action_selection));

		final VideoActivity video = open(main, R.id.video, VideoActivity.class);
		assertNotNull(video.findViewById(R.id.listView1));
		assertNotNull(menu(video).findItem(R.id.menu_selectMode));

		final ViewTasksActivity tasks = open(main, R.id.tasks, ViewTasksActivity.class);
		assertEquals(3, ((ViewPager) tasks.findViewById(R.id.pager)).getAdapter().getCount());
	}
}
