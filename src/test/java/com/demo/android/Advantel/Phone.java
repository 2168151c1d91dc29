package com.demo.android.Advantel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.demo.android.Advantel.Core.DBManager;
import com.demo.android.Advantel.Core.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the phone gives the app in the tests: permissions, battery, cell, signal, location, WiFi and stored records. */
class Phone {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static TelephonyManager telephony() {
		return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The user's "Allow" to every permission the manifest asks for, and the settings the app reads. */
	static void allow() throws Exception {
		shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Utils.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	static ActivityController<MainActivity> launch() throws Exception {
		allow();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void battery(int level, int status) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	static void gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		shadowOf(telephony()).setNetworkOperator("23410");
		shadowOf(telephony()).setNetworkOperatorName("Demo Mobile");
		shadowOf(telephony()).setCellLocation(cell);
		serviceState(ServiceState.STATE_IN_SERVICE);
	}

	static void serviceState(int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		shadowOf(telephony()).setServiceState(serviceState);
	}

	static void wifi(String ssid, int rssi) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setRssi(rssi).build());
	}

	static Location location(double latitude, double longitude, float metresPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(metresPerSecond);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Starts a poll as the alarm does: StatePollReceiver, then the service the started intent names. */
	static StatePollerService startPoll() {
		new StatePollReceiver().onReceive(app(), new Intent(app(), StatePollReceiver.class));
		return runStartedPoll();
	}

	/** Creates the service for the intent the app last started, as Android does. */
	static StatePollerService runStartedPoll() {
		Intent started = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(StatePollerService.class, started).create().startCommand(0, 1).get();
	}

	/** The running poller thread's looper, once its onPreExecute() has run. */
	static Looper poller() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().getName().equals("StatePoller-PollerThread") && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
					return looper;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no poller thread");
	}

	/** A whole poll in interval mode: the location, then the cell, signal, service and data states the phone reports. */
	static void poll(Location location, int signalDbm) throws InterruptedException {
		startPoll();
		listen(location);
		complete(signalDbm);
	}

	/** Hands the running poll its location: the poll then listens to the phone. */
	static void listen(Location location) throws InterruptedException {
		Looper poller = poller();
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(poller).idle();
	}

	/** The signal and data states that complete the phone's data: the poll ends and stores its record. */
	static void complete(int signalDbm) {
		shadowOf(telephony()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(signalDbm, 0, Integer.MAX_VALUE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		shadowOf(telephony()).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPA);
		idle();
	}

	static String[] latestRecord() {
		DBManager db = new DBManager(app());
		db.open();
		String latest = db.getLatestData();
		db.close();
		return latest.split(",");
	}

	/** The rows a list shows below its header, each the texts of the given columns. */
	static List<String> rows(ListView list, int... columns) {
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			for (int column : columns)
				text += (text.isEmpty() ? "" : " ") + ((TextView) row.findViewById(column)).getText();
			rows.add(text);
		}
		return rows;
	}

	static long recordCount() {
		DBManager db = new DBManager(app());
		db.open();
		long count = db.getRecCnt();
		db.close();
		return count;
	}

	/** Waits up to ten seconds for what a background thread does. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	/** Stores a record as the poll writes it. */
	static void store(long time, double latitude, double longitude, int lac, int cid, int signal, int battery, double speed, String wifi) {
		ContentValues data = new ContentValues();
		data.put("time", time);
		data.put("psv_msg", "HSPA,IN_SERVICE,CONNECTED," + latitude + "," + longitude + ",10.0,23410," + lac + "," + cid + ",-1," + signal
				+ ",BATTERY_STATUS_DISCHARGING," + battery + "," + speed + "," + wifi + ",-55,");
		DBManager db = new DBManager(app());
		db.open();
		db.insertData(data);
		db.close();
	}
}
