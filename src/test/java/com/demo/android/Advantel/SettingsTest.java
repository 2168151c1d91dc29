package com.demo.android.Advantel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.demo.android.Advantel.Core.MapPointsSeekBarPreference;
import com.demo.android.Advantel.Core.SeekBarPreference;
import com.demo.android.Advantel.Core.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsFromTheMenuStoreEachValueUnderTheKeyTheCodeReads() throws Exception {
		MainActivity main = Phone.launch().get();
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		Preferences settings = Robolectric.buildActivity(Preferences.class, started).setup().get();

		ListPreference trackingMode = (ListPreference) settings.findPreference("trackingMode");
		assertArrayEquals(new CharSequence[] {"interval", "alwaysOn"}, trackingMode.getEntryValues());
		trackingMode.setValue("alwaysOn");
		assertEquals("alwaysOn", Utils.getPreference("trackingMode", ""));
		ListPreference provider = (ListPreference) settings.findPreference("locationProvider");
		assertArrayEquals(new CharSequence[] {"network", "gps"}, provider.getEntryValues());
		provider.setValue("gps");
		assertEquals("gps", Utils.getPreference("locationProvider", ""));
		ListPreference uploadInterval = (ListPreference) settings.findPreference("uploadInterval");
		for (CharSequence hours : uploadInterval.getEntryValues())
			Double.valueOf(hours.toString());
		uploadInterval.setValue("6");
		assertEquals("6", Utils.getPreference("uploadInterval", ""));
		for (String key : new String[] {"autosampling", "uploadEnabled"}) {
			CheckBoxPreference checkBox = (CheckBoxPreference) settings.findPreference(key);
			assertEquals(true, Utils.getPreference(key, true));
			checkBox.setChecked(false);
			assertEquals(false, Utils.getPreference(key, true));
		}
		assertTrue(settings.findPreference("coverageAlertSound") instanceof RingtonePreference);
		assertTrue(settings.findPreference("batteryAlertSound") instanceof RingtonePreference);
		assertTrue(settings.findPreference("binInterval") instanceof SeekBarPreference);
		assertTrue(settings.findPreference("mapPoints") instanceof MapPointsSeekBarPreference);

		// the seek bars store the value their validateValue gives: clamped to the range, rounded to the step
		slide(settings.findPreference("binInterval"), 233);
		assertEquals(235, (int) Utils.getPreference("binInterval", 0));
		slide(settings.findPreference("binInterval"), 2);
		assertEquals(5, (int) Utils.getPreference("binInterval", 0));
		slide(settings.findPreference("mapPoints"), 33);
		assertEquals(35, (int) Utils.getPreference("mapPoints", 0));
		assertEquals(35, MainActivity.nPointsOnMap);
	}

	private static void slide(Preference preference, int progress) {
		SeekBar seekBar = (SeekBar) ((ViewGroup) preference.getView(null, null)).getChildAt(1);
		seekBar.setProgress(progress);
		((SeekBar.OnSeekBarChangeListener) preference).onStopTrackingTouch(seekBar);
	}
}
