package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void overviewShowsTheLatestRecordAndRefreshStartsAPoll() throws Exception {
		Phone.gsmCell(1234, 5678);
		ScanResult home = new ScanResult();
		home.SSID = "HomeNet";
		home.frequency = 2437;
		shadowOf((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home));
		Phone.store(System.currentTimeMillis(), 51.5, -0.12, 1234, 5678, -75, 80, 36, "HomeNet");
		MainActivity activity = Phone.launch().get();

		assertEquals("Demo Mobile", text(activity, R.id.textView6b));
		assertEquals("HSPA", text(activity, R.id.textView7b));
		assertEquals("HomeNet", text(activity, R.id.textView8b));
		assertEquals("-55 dBm", text(activity, R.id.textViewWiFiSS));
		assertEquals("6", text(activity, R.id.textViewWiFiCh));
		assertEquals("36.0 km/h", text(activity, R.id.textView9b));
		assertEquals("51.5\u00b0", text(activity, R.id.textView10b));
		assertEquals("-0.12\u00b0", text(activity, R.id.textView11b));
		assertEquals("-75 dBm", text(activity, R.id.textView12b));
		assertEquals("80 %", text(activity, R.id.textView13b));
		assertEquals("Est. time to discharge", text(activity, R.id.textView16a));
		assertEquals("5678", text(activity, R.id.textView14b));
		assertEquals("1234", text(activity, R.id.textView15b));

		activity.findViewById(R.id.refreshmain).performClick();
		assertFalse(activity.findViewById(R.id.refreshmain).isEnabled());
		assertEquals(StatePollerService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void markedProblemBecomesTheNextRecordsCommentAndSeeOpensTheMessagesPage() throws Exception {
		MainActivity activity = Phone.launch().get();
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);

		for (String message : new String[] {"No signal in the lift", ""}) {
			activity.findViewById(R.id.buttonMarkProb).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(message);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Phone.idle();
			Phone.runStartedPoll();
			Phone.listen(Phone.location(51.5, -0.12, 10f));
			Phone.complete(-75);
			String[] record = Phone.latestRecord();
			if (message.isEmpty())
				assertEquals("no comment", 16, record.length);
			else
				assertEquals(message, record[16]);
		}

		activity.findViewById(R.id.buttonSeeOnMap).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.app.example/Messages.html", browser.getDataString());
	}

	@Test
	public void aboutShowsVersionAndDescription() throws Exception {
		MainActivity activity = Phone.launch().get();
		activity.findViewById(R.id.buttonAbout).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.textAppDescription)).getText().toString().startsWith("Advantel watches"));
	}

	@Test
	public void cleanRemovesEveryRecordAndSaysHowMany() throws Exception {
		for (int i = 0; i < 3; i++)
			Phone.store(1700000000000L + i, 51.5, -0.12, 1234, 5678, -75, 80, 36, "HomeNet");
		MainActivity activity = Phone.launch().get();
		shadowOf(activity).clickMenuItem(R.id.CleanDB);
		assertEquals(0, Phone.recordCount());
		assertEquals("Deleted 3 records.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitCancelsTheAlarmsStopsTheServicesAndFinishes() throws Exception {
		MainActivity activity = Phone.launch().get();
		AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(StatePollerService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(DataUploadService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
