// Stand-in for Google Play services (maps): keeps the camera and the markers it is given and
// logs each marker added, so that a run or a test can read what the map shows.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	private static final String TAG = "GoogleMap";
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private boolean myLocationEnabled = false;

	public void clear()
	{
		markers.clear();
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update)
	{
		cameraPosition = update.cameraPosition;
	}

	public void addMarker(MarkerOptions options)
	{
		markers.add(options);
		Log.i(TAG, "Marker at " + options.getPosition() + " \"" + options.getTitle() + "\" colour " + colourOf(options.getIcon() == null ? null : options.getIcon().bitmap));
	}

	// the colour of the icon's first opaque pixel, as #RRGGBB
	private static String colourOf(Bitmap icon)
	{
		if (icon != null)
			for (int y = 0; y < icon.getHeight(); y++)
				for (int x = 0; x < icon.getWidth(); x++)
					if (Color.alpha(icon.getPixel(x, y)) == 255)
						return String.format("#%06X", icon.getPixel(x, y) & 0xFFFFFF);
		return "none";
	}
}
