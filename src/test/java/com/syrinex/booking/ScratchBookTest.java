package com.syrinex.booking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.syrinex.R;
import com.syrinex.activities.BookingActivity;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpersJSON.Points;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchBookTest {
	static final String[] CARS = {
		"{\"providerID\":100,\"geoLat\":45.4655,\"geoLng\":9.1885,\"address\":\"Via Orefici 2\",\"plates\":\"GE101AB\",\"fuel\":82,\"interior\":\"GOOD\",\"exterior\":\"GOOD\",\"model\":\"smart\",\"seats\":\"2\",\"vin\":\"WME4513341K000101\"}",
		"{\"providerID\":210,\"geoLat\":45.4651,\"geoLng\":9.1915,\"address\":\"Via S R 10\",\"plates\":\"EN210AA\",\"fuel\":70,\"model\":\"Fiat 500\",\"seats\":\"4\",\"virtualRentalID\":\"7001\",\"virtualRentalTypeID\":\"1\",\"carCategoryID\":\"21\",\"carCategoryTypeID\":\"1\"}",
		"{\"providerID\":200,\"geoLat\":45.4651,\"geoLng\":9.1915,\"plates\":\"EN200AA\",\"fuel\":70,\"model\":\"Fiat 500\",\"seats\":\"4\"}",
		"{\"providerID\":220,\"geoLat\":45.4651,\"geoLng\":9.1915,\"plates\":\"EN220AA\",\"fuel\":70,\"model\":\"Fiat 500\",\"seats\":\"4\"}",
		"{\"providerID\":230,\"geoLat\":45.4651,\"geoLng\":9.1915,\"plates\":\"EN230AA\",\"fuel\":70,\"model\":\"MP3\",\"seats\":\"2\"}",
		"{\"providerID\":400,\"geoLat\":45.4645,\"geoLng\":9.195,\"plates\":\"TW401AA\",\"fuel\":77,\"model\":\"up\",\"seats\":\"4\"}",
		"{\"providerID\":1500,\"geoLat\":45.4615,\"geoLng\":9.195,\"plates\":\"SG501AA\",\"fuel\":77,\"model\":\"ZD1\",\"seats\":\"2\"}",
		"{\"providerID\":1800,\"geoLat\":45.4638,\"geoLng\":9.186,\"plates\":\"ZG601AA\",\"fuel\":77,\"model\":\"Panda\",\"seats\":\"5\"}",
		"{\"providerID\":1900,\"geoLat\":45.4638,\"geoLng\":9.186}",
		"{\"providerID\":2000,\"geoLat\":45.4638,\"geoLng\":9.186,\"address\":\"x\"}",
		"{\"providerID\":1410,\"geoLat\":52.521,\"geoLng\":13.409,\"plates\":\"B-DN1410\",\"fuel\":50,\"model\":\"MINI\",\"seats\":\"4\"}",
	};

	@Test
	public void onCreates() {
		StringBuilder out = new StringBuilder();
		for (String c : CARS) {
			Points p = new Gson().fromJson(c, Points.class);
			Intent i = new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class);
			i.putExtra("marker", new InfoMarker(R.drawable.marker_car2go, new LatLng(p.getGeoLat(), p.getGeoLng()), "x", p.getProviderID()));
			i.putExtra("point", p);
			try {
				BookingActivity a = Robolectric.buildActivity(BookingActivity.class, i).setup().get();
				out.append(p.getProviderID()).append(" OK ").append(((TextView) a.findViewById(R.id.text_carmodel)).getText()).append("\n");
				Intent j = new Intent(RuntimeEnvironment.getApplication(), BookingLoginActivity.class);
				j.putExtra("point", p);
				j.putExtra("selectedMarker", (InfoMarker) i.getParcelableExtra("marker"));
				BookingLoginActivity b = Robolectric.buildActivity(BookingLoginActivity.class, j).setup().get();
				out.append(p.getProviderID()).append(" BL OK ").append(((TextView) b.findViewById(R.id.hour_text)).getText()).append("\n");
			} catch (Throwable t) {
				out.append(p.getProviderID()).append(" FAIL ").append(t).append("\n");
				t.printStackTrace();
			}
		}
		for (int prov : new int[] {600, 300, 700, 910}) {
			DbMarkerStatic s = new DbMarkerStatic(prov, 100, 45.48, 9.19, "Via Gioia " + prov);
			Intent i = new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class);
			i.putExtra("marker", new InfoMarker(R.drawable.marker_car2go, new LatLng(45.48, 9.19), "x", prov));
			i.putExtra("static", s);
			try {
				BookingActivity a = Robolectric.buildActivity(BookingActivity.class, i).setup().get();
				out.append(prov).append(" static OK ").append(((TextView) a.findViewById(R.id.address_marker)).getText()).append("\n");
				Intent j = new Intent(RuntimeEnvironment.getApplication(), BookingLoginActivity.class);
				j.putExtra("markerStatic", s);
				BookingLoginActivity b = Robolectric.buildActivity(BookingLoginActivity.class, j).setup().get();
				out.append(prov).append(" static BL ").append(((TextView) b.findViewById(R.id.address_marker)).getText()).append("\n");
			} catch (Throwable t) {
				out.append(prov).append(" FAIL ").append(t).append("\n");
				t.printStackTrace();
			}
		}
		System.out.println("SCRATCH\n" + out);
	}
}
