/*
 * Shows a title, a seek bar and the current bin interval in one row, and keeps the interval
 * between minimum and maximum in steps of interval. The starting position comes from Utils under
 * PREF_BIN_INTERVAL_NAME, with oldBinInterval used when nothing is stored. Each move is snapped by
 * validateValue and offered to the change listener, and oldBinInterval remembers the last accepted
 * value so that a refused move can be reverted. When the drag stops, the position is written back
 * through Utils.
 */
package com.demo.android.Advantel.Core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * The bar's range is 0 to 600; values under minimum are raised only when validateValue runs.
	 */
	public int maximum = 600;
	public int minimum = 5;
	public int interval = 5;
	/**
	 * Last value the listener accepted; it is also the fallback when no preference is stored.
	 */
	private int oldBinInterval = 150; 
	private TextView monitorBox;
	public SeekBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		android.widget.LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mParams.gravity = Gravity.LEFT;
		mParams.weight = 1;

		// The seek bar is 180 pixels wide and the number box 40. The title's weight of 1 makes it
		// fill whatever width is left.
		LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
				180, LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBarParams.gravity = Gravity.RIGHT;

		LinearLayout.LayoutParams monitorBoxParams = new LinearLayout.LayoutParams(
				40, LinearLayout.LayoutParams.WRAP_CONTENT);
		monitorBoxParams.gravity = Gravity.CENTER;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TextView mView = new TextView(getContext());
		mView.setText(getTitle());
		mView.setTextSize(16);
		mView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		mView.setGravity(Gravity.LEFT);
		mView.setLayoutParams(mParams);

		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(maximum);
		seekBar.setProgress(Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, oldBinInterval));
		seekBar.setLayoutParams(seekBarParams);
		seekBar.setOnSeekBarChangeListener(this);

		monitorBox = new TextView(getContext());
		monitorBox.setTextSize(12);
		monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		monitorBox.setLayoutParams(monitorBoxParams);
		monitorBox.setPadding(2, 5, 0, 0);
		monitorBox.setText(seekBar.getProgress() + "");

		layout.addView(mView);
		layout.addView(seekBar);
		layout.addView(monitorBox);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Example: progress 148 gives 148 / 5 = 29.6, which rounds to 30, so the value becomes
		// 150; progress 640 is cut to 600.
		progress = validateValue(progress);
		if (!callChangeListener(Integer.valueOf(progress))) {
	         // The listener refused the value, so the bar is put back on the previous interval and
	         // the label keeps its old text.
	         seekBar.setProgress(oldBinInterval);
	         return;
		}
		seekBar.setProgress(progress);
		this.oldBinInterval = progress;
		monitorBox.setText(progress + "");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Utils.putPreference(getKey(), seekBar.getProgress());
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// The fallback of 60 already lies in range on a step of 5, so it passes validateValue
		// unchanged.
		int dValue = ta.getInt(index, 60);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		oldBinInterval =  Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, oldBinInterval);
	}

	// clamp to [minimum, maximum] and round to the nearest interval step
	private int validateValue(int value) {
		if (value > maximum)
			value = maximum;
		else if (value < minimum)
			value = minimum;
		else if (value % interval != 0)
			value = Math.round(((float) value) / interval) * interval;
		return value;
	}

}
