// Stand-in for Google Play services (maps): a camera move, as CameraUpdateFactory makes it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
	final CameraPosition cameraPosition;

	CameraUpdate(CameraPosition cameraPosition)
	{
		this.cameraPosition = cameraPosition;
	}
}
