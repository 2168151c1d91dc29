package com.demo.android.Advantel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
	private static ScanResult network(String ssid, int frequency, int level) {
		ScanResult network = new ScanResult();
		network.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes()));
		network.SSID = ssid;
		network.BSSID = "00:11:22:33:44:55";
		network.frequency = frequency;
		network.level = level;
		return network;
	}

	/** MainActivity on the WiFi page, after the scan that gave these networks. */
	private static MainActivity wifiPage(ScanResult... networks) throws Exception {
		shadowOf((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>(Arrays.asList(networks)));
		MainActivity activity = Phone.launch().get();
		((ViewPager) activity.findViewById(R.id.mypanelpager)).setCurrentItem(0);
		Phone.idle();
		return activity;
	}

	private static List<String> rows(MainActivity activity) {
		return Phone.rows((ListView) activity.findViewById(R.id.listViewWiFi), R.id.textSSID, R.id.textChannel, R.id.textLevel);
	}

	@Test
	public void networksAreSortedAsTheTogglesSayAndATapShowsTheNetwork() throws Exception {
		MainActivity activity = wifiPage(network("Alpha", 2462, -70), network("beta", 2412, -80), network("gamma", 5180, -50));
		assertEquals(Arrays.asList("Alpha 11 -70", "beta 1 -80", "gamma N/A -50"), rows(activity));
		activity.findViewById(R.id.buttonSortChannel).performClick();
		assertEquals(Arrays.asList("beta 1 -80", "Alpha 11 -70", "gamma N/A -50"), rows(activity));
		activity.findViewById(R.id.buttonSortRxLev).performClick();
		assertEquals(Arrays.asList("gamma N/A -50", "Alpha 11 -70", "beta 1 -80"), rows(activity));
		activity.findViewById(R.id.refreshwifi).performClick();
		Phone.idle();
		assertTrue(activity.findViewById(R.id.refreshwifi).isEnabled());

		ListView list = (ListView) activity.findViewById(R.id.listViewWiFi);
		shadowOf(list).performItemClick(2);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		TextView popup = (TextView) windows.get(windows.size() - 1).findViewById(R.id.textViewWiFiPopup);
		assertTrue(popup.getText().toString().startsWith("SSID: \"Alpha\", BSSID: 00:11:22:33:44:55"));
	}

	@Test
	public void manyNetworksSharingChannelsAndLevelsStillSort() throws Exception {
		ScanResult[] networks = new ScanResult[32];
		for (int i = 0; i < networks.length; i++)
			networks[i] = network(String.format("Net%02d", i), i % 2 == 0 ? 2462 : 2412, -50 - i % 3);
		MainActivity activity = wifiPage(networks);
		activity.findViewById(R.id.buttonSortChannel).performClick();
		List<String> rows = rows(activity);
		assertEquals(Arrays.asList("Net01 1 -51", "Net31 1 -51", "Net00 11 -50", "Net30 11 -50"), Arrays.asList(rows.get(0), rows.get(15), rows.get(16), rows.get(31)));
		activity.findViewById(R.id.buttonSortRxLev).performClick();
		rows = rows(activity);
		assertEquals(Arrays.asList("Net03 1 -50", "Net30 11 -50", "Net01 1 -51", "Net26 11 -52"), Arrays.asList(rows.get(0), rows.get(10), rows.get(11), rows.get(31)));
	}

	@Test
	public void graphSwapsWithTheListAndThePlannerNamesTheLeastInterferedChannels() throws Exception {
		MainActivity activity = wifiPage(network("Other", 2442, -50));
		View graph = activity.findViewById(R.id.graphViewWiFi);
		View list = activity.findViewById(R.id.listViewWiFi);
		activity.findViewById(R.id.graphbutton).performClick();
		assertEquals(View.VISIBLE, graph.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		activity.findViewById(R.id.graphbutton).performClick();
		assertEquals(View.GONE, graph.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		activity.findViewById(R.id.plannerbutton).performClick();
		Phone.waitFor(() -> {
			Phone.idle();
			return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		});
		AlertDialog advice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The recommended channels are: 1 or 13", shadowOf(advice).getMessage().toString());
	}

	@Test
	public void plannerLeavesOutTheCurrentNetworkAndNamesEveryEqualChannel() {
		List<ScanResult> networks = Arrays.asList(network("HomeNet", 2472, -40), network("Other", 2412, -80));
		WiFiChannelPlanner withHome = new WiFiChannelPlanner(networks, "Elsewhere");
		assertFalse(withHome.IsCrtChannelActive());
		assertEquals(1, withHome.bestChannels()[0]);
		WiFiChannelPlanner onHome = new WiFiChannelPlanner(networks, "HomeNet");
		assertTrue(onHome.IsCrtChannelActive());
		assertArrayEquals(new int[] {13, 0}, Arrays.copyOf(onHome.bestChannels(), 2));

		assertArrayEquals(new int[] {1, 13, 0}, Arrays.copyOf(new WiFiChannelPlanner(Arrays.asList(network("Other", 2442, -50)), "").bestChannels(), 3));
	}
}
