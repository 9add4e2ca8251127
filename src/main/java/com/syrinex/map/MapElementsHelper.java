/*
 * Static map helpers working on fields inherited from StaticVar: they remove polylines, read the
 * selected point and move the camera to a saved or first position.
 */
package com.syrinex.map;

import com.syrinex.constans.StaticVar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapElementsHelper extends StaticVar
{

	public static void removePolyline (List<Polyline> polyline)
	{
		if (polyline != null) for (Polyline p : polyline)
		{
			p.remove();
		}
	}

	public static Object getSelectedPoint ()
	{
        // Prefers sSelectedPoint, then sStaticSelectedPoint, else null.
        return sSelectedPoint != null ? sSelectedPoint : sStaticSelectedPoint != null ? sStaticSelectedPoint : null;
	}

    public static void updateCameraPosition (final String cityName, GoogleMap map)
    {
		String city = null;
		// Maps the SELECTED_CITY code to a name; any other code leaves null, so no cityName
		// matches.
		if (SELECTED_CITY == 100) city = "Milano";
		else if (SELECTED_CITY == 200) city = "Roma";
		else if (SELECTED_CITY == 300) city = "Rimini";
		else if (SELECTED_CITY == 400) city = "Firenze"; else if (SELECTED_CITY == 500) city = "Torino";

        // Only the first call for the selected city sets mCameraPosition: zoom 15 on mMyPosition,
        // animated over 3 s, or the current camera when the own position is unknown; later calls
        // animate back to that saved position.
        if (mCameraPosition == null && map != null && cityName.equals (city))
        {
            if (mMyPosition != null)
            {

				mCameraPosition = CameraPosition.fromLatLngZoom (mMyPosition, 15.0F);
				CameraUpdate cu = CameraUpdateFactory.newCameraPosition(mCameraPosition);
				map.animateCamera(cu, 3000, null);
            }
            else
            {
                mCameraPosition = map.getCameraPosition ();
            }
        }
        else if ((mCameraPosition != null || map == null) && map != null)
        {
			CameraUpdate cu = CameraUpdateFactory.newCameraPosition(mCameraPosition);
			map.animateCamera(cu, 3000, null);
        }
    }
}
