package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.demo.android.Advantel.Core.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private long recordTime = System.currentTimeMillis() - 1000000;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private void storeRecords(int count) {
		for (int i = 0; i < count; i++, recordTime += 1000)
			Phone.store(recordTime, 51.5 + i / 1000.0, -0.12, 1234, 5678, -75, 80, 36, "HomeNet");
	}

	/** The automated upload as the alarm runs it: DataUploadReceiver, then the service the started intent names. */
	private DataUploadService automatedUpload() throws InterruptedException {
		new DataUploadReceiver().onReceive(Phone.app(), new Intent(Phone.app(), DataUploadReceiver.class));
		Intent started = shadowOf(Phone.app()).getNextStartedService();
		if (started == null)
			return null;
		final DataUploadService service = Robolectric.buildService(DataUploadService.class, started).create().startCommand(0, 1).get();
		Phone.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void automatedUploadSendsAllButTheLastNAndKeepsThem() throws Exception {
		Phone.allow();
		server = UploadServer.start(UploadServer.PORT, folder.getRoot());
		storeRecords(MainActivity.nPointsOnMap + 5);

		automatedUpload();

		File[] batches = folder.getRoot().listFiles();
		assertEquals(1, batches.length);
		String batch = new String(Files.readAllBytes(batches[0].toPath()));
		assertTrue(batch.startsWith("<DataUploadBatch"));
		assertTrue(batch.contains("<Key name=\"Manufacturer\""));
		assertTrue(batch.contains("<Key name=\"AdvantelVersion\" value=\"1.0\" />"));
		assertEquals(5, batch.split("<dr>").length - 1);
		assertEquals(MainActivity.nPointsOnMap, Phone.recordCount());
	}

	@Test
	public void uploadNowFromTheMenuSendsAllButTheLastN() throws Exception {
		MainActivity activity = Phone.launch().get();
		server = UploadServer.start(UploadServer.PORT, folder.getRoot());
		storeRecords(MainActivity.nPointsOnMap + 3);

		shadowOf(activity).clickMenuItem(R.id.export);
		Phone.waitFor(() -> Phone.recordCount() == MainActivity.nPointsOnMap);

		assertEquals(MainActivity.nPointsOnMap, Phone.recordCount());
		String batch = new String(Files.readAllBytes(folder.getRoot().listFiles()[0].toPath()));
		assertEquals(3, batch.split("<dr>").length - 1);

		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(1).isEnabled());
		Utils.mSharedPrefs.edit().putBoolean("uploadEnabled", false).commit();
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(1).isEnabled());
	}

	@Test
	public void compressedAndEncryptedDataReadsBack() throws Exception {
		String batch = Utils.getXml(new ArrayList<NameValuePair>(), "<dr>51.5,-0.12</dr>");
		assertEquals(batch, new String(Utils.inflateData(Utils.deflateData(batch))));
		byte[] key = Utils.keyGen();
		assertEquals(batch, new String(Utils.doDecrypt(Utils.doEncrypt(batch.getBytes(), key), key)));
	}

	@Test
	public void failedUploadsKeepEveryRecordAndRecordingStopsUploads() throws Exception {
		Phone.allow();
		server = UploadServer.start(UploadServer.PORT, folder.getRoot());
		storeRecords(MainActivity.nPointsOnMap);
		automatedUpload();
		assertEquals("only the last N: nothing to send", 0, folder.getRoot().list().length);
		server.stop(0);

		storeRecords(5);
		automatedUpload();
		assertEquals("server unreachable", MainActivity.nPointsOnMap + 5, Phone.recordCount());

		server = HttpServer.create(new InetSocketAddress("localhost", UploadServer.PORT), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		automatedUpload();
		assertEquals("server refusing", MainActivity.nPointsOnMap + 5, Phone.recordCount());

		Utils.putPreference("saving", "savingactive");
		assertNull(automatedUpload());
	}
}
