// Stand-in for Google Play services (ads): an empty view; no ad is ever requested or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// no ad is shown: the view takes no room
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest adRequest)
	{
	}
}
