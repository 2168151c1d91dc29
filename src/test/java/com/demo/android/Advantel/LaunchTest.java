package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsFourPagesOverviewFirstAndSchedulesThePollAndTheUpload() throws Exception {
		MainActivity activity = Phone.launch().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mypanelpager);
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("WiFi networks", adapter.getTitle(0));
		assertEquals("Overview", adapter.getTitle(1));
		assertEquals("Map", adapter.getTitle(2));
		assertEquals("Neighbour cells", adapter.getTitle(3));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(activity.findViewById(R.id.textView6b).isShown());

		AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(StatePollReceiver.class.getName(), shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
		assertEquals(150 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).interval);
		assertEquals(DataUploadReceiver.class.getName(), shadowOf(shadowOf(alarms).getScheduledAlarms().get(1).operation).getSavedIntent().getComponent().getClassName());
		assertEquals(60 * 60 * 1000, shadowOf(alarms).getScheduledAlarms().get(1).interval);
	}
}
