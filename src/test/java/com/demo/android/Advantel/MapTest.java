package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	private static List<String> markersAfterClicking(MainActivity activity, int button) {
		ShadowLog.clear();
		activity.findViewById(button).performClick();
		List<String> markers = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap"))
			markers.add(item.msg);
		return markers;
	}

	@Test
	public void mapShowsEveryStoredPointColouredBySignalOrSpeedCentredOnTheLast() throws Exception {
		StatePollerService.initLastNdata(0); // the buffer as a new process has it
		long time = System.currentTimeMillis() - 100000;
		Phone.store(time, 51.0, -0.1, 1234, 5678, -110, 80, 30, "HomeNet");
		Phone.store(time + 1000, 51.1, -0.1, 1234, 5678, -90, 80, 60, "HomeNet");
		Phone.store(time + 2000, 51.2, -0.1, 1234, 5678, -80, 80, 90, "HomeNet");
		Phone.store(time + 3000, 51.3, -0.1, 1234, 5678, -70, 80, 90, "HomeNet");
		Phone.store(time + 4000, 51.4, -0.1, 1234, 5678, -60, 80, 90, "HomeNet");
		MainActivity activity = Phone.launch().get();
		((ViewPager) activity.findViewById(R.id.mypanelpager)).setCurrentItem(2);
		Phone.idle();

		List<String> bySpeed = markersAfterClicking(activity, R.id.buttonSpeed);
		assertEquals(5, bySpeed.size());
		assertEquals("Marker at lat/lng: (51.4,-0.1) \"Speed 90km/h\" colour #006400", bySpeed.get(0));
		assertEquals("Marker at lat/lng: (51.1,-0.1) \"Speed 60km/h\" colour #FF8C00", bySpeed.get(3));
		assertEquals("Marker at lat/lng: (51.0,-0.1) \"Speed 30km/h\" colour #FF0000", bySpeed.get(4));

		List<String> bySignal = markersAfterClicking(activity, R.id.buttonSignal);
		assertEquals(5, bySignal.size());
		assertEquals("Marker at lat/lng: (51.4,-0.1) \"Signal strength -60dBm\" colour #006400", bySignal.get(0));
		assertEquals("Marker at lat/lng: (51.3,-0.1) \"Signal strength -70dBm\" colour #ADFF4D", bySignal.get(1));
		assertEquals("Marker at lat/lng: (51.2,-0.1) \"Signal strength -80dBm\" colour #FFFF00", bySignal.get(2));
		assertEquals("Marker at lat/lng: (51.1,-0.1) \"Signal strength -90dBm\" colour #FF8C00", bySignal.get(3));
		assertEquals("Marker at lat/lng: (51.0,-0.1) \"Signal strength -110dBm\" colour #FF0000", bySignal.get(4));

		// a poll: its point joins the map, which centres on it
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);
		ShadowLog.clear();
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertTrue(ShadowLog.getLogsForTag("GoogleMap").get(0).msg.startsWith("Marker at lat/lng: (51.5,-0.12)"));
		LatLng centre = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap().getCameraPosition().target;
		assertEquals(51.5, centre.latitude, 1e-9);
		assertEquals(-0.12, centre.longitude, 1e-9);

		activity.findViewById(R.id.buttonAboutMap).performClick();
		Dialog legend = ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		assertNotNull(legend.findViewById(R.id.mapredrect));
	}
}
