package com.demo.android.Advantel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.widget.TextView;

import com.demo.android.Advantel.Core.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
	@Test
	public void pollStoresARecordUpdatesTheMapBufferAndRefreshesTheOverview() throws Exception {
		MainActivity activity = Phone.launch().get();
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);
		Phone.wifi("HomeNet", -48);

		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);

		String[] record = Phone.latestRecord();
		assertEquals("51.5", record[3]);
		assertEquals("-0.12", record[4]);
		assertEquals("1234", record[7]);
		assertEquals("5678", record[8]);
		assertEquals("-75", record[10]);
		assertEquals("85", record[12]);
		assertEquals("36", record[13]);
		assertEquals("HomeNet", record[14]);
		assertArrayEquals(new double[] {51.5, -0.12, -75, 1, 36, -1}, StatePollerService.getLastNdataValue(0), 1e-9);
		assertEquals("1234", ((TextView) activity.findViewById(R.id.textView15b)).getText().toString());
	}

	@Test
	public void autosamplingSetsTheIntervalByBatteryLevel() throws Exception {
		Phone.launch();
		Phone.gsmCell(1234, 5678);
		int[][] levelToInterval = {{30, 600}, {45, 450}, {55, 360}, {65, 300}, {75, 240}, {85, 180}, {95, 150}};
		for (int[] row : levelToInterval) {
			Phone.battery(row[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
			Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
			assertEquals("battery " + row[0] + "%", row[1], (int) Utils.getPreference("binInterval", 0));
		}
		Utils.mSharedPrefs.edit().putBoolean("autosampling", false).commit();
		Phone.battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertEquals(150, (int) Utils.getPreference("binInterval", 0));
	}

	@Test
	public void coverageAlertNotifiesWhenServiceIsLostAndWhenRestored() throws Exception {
		MainActivity activity = Phone.launch().get();
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);

		Phone.startPoll();
		Phone.listen(Phone.location(51.5, -0.12, 10f));
		Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		assertNull("alerts are off", shadowOf(notifications).getNotification(StatePollerService.LOST_SIGNAL_NOTIFICATION));
		Phone.serviceState(ServiceState.STATE_IN_SERVICE);
		Phone.complete(-75);

		activity.findViewById(R.id.buttonAlerts).performClick();
		Phone.startPoll();
		Phone.listen(Phone.location(51.5, -0.12, 10f));
		Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		assertTrue(text(shadowOf(notifications).getNotification(StatePollerService.LOST_SIGNAL_NOTIFICATION)).matches("Service lost at [^,]+"));
		Phone.serviceState(ServiceState.STATE_IN_SERVICE);
		assertTrue(text(shadowOf(notifications).getNotification(StatePollerService.LOST_SIGNAL_NOTIFICATION)).matches("Service lost at .+, restored at .+"));
		Phone.complete(-75);
	}

	@Test
	public void batteryAlertNotifiesUnderAnHourLeftAndChargingCancelsIt() throws Exception {
		MainActivity activity = Phone.launch().get();
		Phone.gsmCell(1234, 5678);
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		activity.findViewById(R.id.buttonBatteryAlerts).performClick();

		Phone.battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		Phone.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertNull(shadowOf(notifications).getNotification(StatePollerService.LOW_BATTERY_NOTIFICATION));
		Phone.battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertEquals("Estimated discharge time under 1 hour", text(shadowOf(notifications).getNotification(StatePollerService.LOW_BATTERY_NOTIFICATION)));
		assertTrue(((TextView) activity.findViewById(R.id.textView16b)).getText().toString().matches("\\d+h:\\d+min"));

		Phone.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		Phone.battery(51, BatteryManager.BATTERY_STATUS_CHARGING);
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertNull(shadowOf(notifications).getNotification(StatePollerService.LOW_BATTERY_NOTIFICATION));
	}

	@Test
	public void alwaysOnRunsInTheForegroundAndSavesOnChange() throws Exception {
		Phone.allow();
		Utils.putPreference("trackingMode", "alwaysOn");
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);
		Phone.launch();
		StatePollerService service = Phone.runStartedPoll();
		assertEquals(9999, shadowOf(service).getLastForegroundNotificationId());
		Looper poller = Phone.poller();
		shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Phone.location(48.85, 2.35, 5f));
		Phone.waitFor(() -> Phone.latestRecord().length > 3 && Phone.latestRecord()[3].equals("48.85"));
		assertEquals("48.85", Phone.latestRecord()[3]);
		assertEquals("1234", Phone.latestRecord()[7]);

		service.onDestroy();
		poller.getThread().join(2000);
		assertFalse("the poller ends with the service", poller.getThread().isAlive());
	}

	@Test
	public void theSignalIsReadFromTheServingCellPastANeighbour() throws Exception {
		Phone.launch();
		Phone.battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Phone.gsmCell(1234, 5678);
		shadowOf(Phone.telephony()).setAllCellInfo(Arrays.asList(
				CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(1234).setCid(99).setPsc(7).build()).build(),
				CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(1234).setCid(5678).build())
						.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-61).build()).build()));
		Phone.poll(Phone.location(51.5, -0.12, 10f), -75);
		assertEquals("-61", Phone.latestRecord()[10]);
	}

	@Test
	public void aRefusedStartGivesBackTheWakeLock() throws Exception {
		Phone.allow();
		StatePollerService.startTracking(Phone.app(), new Intent());
		Field field = StatePollerService.class.getDeclaredField("lockStatic");
		field.setAccessible(true);
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
		while (lock.isHeld())
			lock.release(); // what the polls started and never run here have taken
		StatePollerService.startTracking(new ContextWrapper(Phone.app()) {
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service");
			}
		}, new Intent());
		assertFalse(lock.isHeld());
	}

	private static String text(Notification notification) {
		assertNotNull(notification);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
