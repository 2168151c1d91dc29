package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsFourPagesOverviewFirstAndSchedulesThePoll() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mypanelpager);
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("WiFi networks", adapter.getTitle(0));
		assertEquals("Overview", adapter.getTitle(1));
		assertEquals("Map", adapter.getTitle(2));
		assertEquals("Neighbour cells", adapter.getTitle(3));
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(activity.findViewById(R.id.textView6b));
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}
}
