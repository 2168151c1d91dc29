package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.demo.android.Advantel.Core.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordToFileTest {
	@Test
	public void saveToggledTwiceWritesTheDatabaseToAFile() throws Exception {
		MainActivity activity = Phone.launch().get();
		for (int i = 0; i < 3; i++)
			Phone.store(1700000000000L + i * 1000, 51.5 + i, -0.12, 1234, 5678 + i, -75, 80, 36, "HomeNet");
		((ViewPager) activity.findViewById(R.id.mypanelpager)).setCurrentItem(2);
		Phone.idle();

		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals("savingactive", Utils.getPreference("saving", ""));
		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals("savingidle", Utils.getPreference("saving", ""));
		assertEquals("Finished recording network data to file!",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());

		Phone.waitFor(() -> read(exported()).endsWith("</DataUploadBatch>"));
		String saved = read(exported());
		assertTrue(saved.startsWith("<DataUploadBatch"));
		assertTrue(saved.contains("<Key name=\"Model\""));
		assertEquals(3, saved.split("<dr>").length - 1);
		assertTrue(saved.endsWith("</DataUploadBatch>"));
	}

	private static File exported() {
		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("Advantel_\\d{8}\\.\\d{6}\\.xml"));
		return files.length == 1 ? files[0] : new File("none");
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
