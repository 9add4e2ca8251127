package com.syrinex.helpers;

import android.app.Activity;
import android.content.Intent;

import com.syrinex.activities.BookingActivity;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpersJSON.Points;
import com.syrinex.map.MapElementsHelper;
import com.syrinex.providers_info.BikeMiActivity;
import com.syrinex.providers_info.Car2GoActivity;
import com.syrinex.providers_info.DriveNowActivity;
import com.syrinex.providers_info.EQActivity;
import com.syrinex.providers_info.EnjoyActivity;
import com.syrinex.providers_info.EvaiActivity;
import com.syrinex.providers_info.FirenzeActivity;
import com.syrinex.providers_info.GuidamiActivity;
import com.syrinex.providers_info.RomaBikeSharingActivity;
import com.syrinex.providers_info.RomaCarSharingActivity;
import com.syrinex.providers_info.SharengoActivity;
import com.syrinex.providers_info.TaxiActivity;
import com.syrinex.providers_info.TorinoBikeActivity;
import com.syrinex.providers_info.TorinoCarActivity;
import com.syrinex.providers_info.TwistActivity;
import com.syrinex.providers_info.UberActivity;
import com.syrinex.providers_info.ZegoActivity;

/**
 * Opens the screen for a tapped map marker, chosen by the marker's provider ID. sContext and
 * isCarBooking come from StaticVar.
 */
public class InfoWindowClickHelper extends StaticVar{

	/**
	 * This is captured once, when the helper is constructed, so a later change to sContext does
	 * not reach this instance. The cast throws ClassCastException if sContext is not an Activity
	 * at that moment.
	 */
	private Activity mActivity = (Activity) sContext;
	
	public InfoWindowClickHelper(){
	}
	
	/**
	 * A null item does nothing. Every info screen gets the extra "fromMain" set to true and is
	 * started for a result with request code 13, so its result reaches mActivity's
	 * onActivityResult under that code.
	 */
	public void selectProvidersAndOpenScreen(InfoMarker item){
		if (item != null){
			// IDs matched in this switch open their screen whatever isCarBooking says. Several IDs
			// share one screen: for example, 310, 320, 330, 340, 350 and 302 all open
			// GuidamiActivity.
			switch(item.getProviderID()){
				case 102:
					Intent i02 = new Intent(mActivity, Car2GoActivity.class);
					i02.putExtra("fromMain", true);
					mActivity.startActivityForResult(i02, 13);
					break;
				case 202:
					Intent i12_1 = new Intent(mActivity, EnjoyActivity.class);
					i12_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i12_1, 13);
					break;
				case 310:
					Intent i31 = new Intent(mActivity, GuidamiActivity.class);
					i31.putExtra("fromMain", true);
					mActivity.startActivityForResult(i31, 13);
					break;
				case 320:
					Intent i32 = new Intent(mActivity, GuidamiActivity.class);
					i32.putExtra("fromMain", true);
					mActivity.startActivityForResult(i32, 13);
					break;
				case 330:
					Intent i33 = new Intent(mActivity, GuidamiActivity.class);
					i33.putExtra("fromMain", true);
					mActivity.startActivityForResult(i33, 13);
					break;
				case 340:
					Intent i34 = new Intent(mActivity, GuidamiActivity.class);
					i34.putExtra("fromMain", true);
					mActivity.startActivityForResult(i34, 13);
					break;
				case 350:
					Intent i35 = new Intent(mActivity, GuidamiActivity.class);
					i35.putExtra("fromMain", true);
					mActivity.startActivityForResult(i35, 13);
					break;
				case 302:
					Intent i30_1 = new Intent(mActivity, GuidamiActivity.class);
					i30_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i30_1, 13);
					break;
				case 402:
					Intent i402 = new Intent(mActivity, TwistActivity.class);
					i402.putExtra("fromMain", true);
					mActivity.startActivityForResult(i402, 13);
					break;

				case 1000:
					Intent i50 = new Intent(mActivity, RomaBikeSharingActivity.class);
					i50.putExtra("fromMain", true);
					mActivity.startActivityForResult(i50, 13);
					break;
				case 1002:
					Intent i50_2 = new Intent(mActivity, RomaBikeSharingActivity.class);
					i50_2.putExtra("fromMain", true);
					mActivity.startActivityForResult(i50_2, 13);
					break;
				case 620:
					Intent i60 = new Intent(mActivity, EvaiActivity.class);
					i60.putExtra("fromMain", true);
					mActivity.startActivityForResult(i60, 13);
					break;
				case 610:
					Intent i61 = new Intent(mActivity, EvaiActivity.class);
					i61.putExtra("fromMain", true);
					mActivity.startActivityForResult(i61, 13);
					break;
				case 602:
					Intent i60_1 = new Intent(mActivity, EvaiActivity.class);
					i60_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i60_1, 13);
					break;

				case 800:
					Intent i70 = new Intent(mActivity, FirenzeActivity.class);
					i70.putExtra("fromMain", true);
					mActivity.startActivityForResult(i70, 13);
					break;
				case 802:
					Intent i70_1 = new Intent(mActivity, FirenzeActivity.class);
					i70_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i70_1, 13);
					break;
				// providers without an info screen
				case 1:
				case 101:
				case 201:
				case 203:
				case 401:
				case 403:
					break;
				case 1505:
					Intent i1505 = new Intent(mActivity, SharengoActivity.class);
					i1505.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1505, 13);
					break;
				case 1401:
					Intent i1401 = new Intent(mActivity, DriveNowActivity.class);
					i1401.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1401, 13);
					break;
				case 1402:
					Intent i1402 = new Intent(mActivity, DriveNowActivity.class);
					i1402.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1402, 13);
					break;
				case 1403:
					Intent i1403 = new Intent(mActivity, DriveNowActivity.class);
					i1403.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1403, 13);
					break;
				case 1404:
					Intent i1404 = new Intent(mActivity, DriveNowActivity.class);
					i1404.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1404, 13);
					break;
				case 1200:
					Intent i1200 = new Intent(mActivity, TorinoBikeActivity.class);
					i1200.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1200, 13);
					break;
				case 1202:
					Intent i1200_2 = new Intent(mActivity, TorinoBikeActivity.class);
					i1200_2.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1200_2, 13);
					break;
				case 1102:
					Intent i1101_2 = new Intent(mActivity, TorinoCarActivity.class);
					i1101_2.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1101_2, 13);
					break;
				case 1130:
					Intent i1101_3 = new Intent(mActivity, TorinoCarActivity.class);
					i1101_3.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1101_3, 13);
					break;
				case 1120:
					Intent i1101_4 = new Intent(mActivity, TorinoCarActivity.class);
					i1101_4.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1101_4, 13);
					break;
				case 1110:
					Intent i1101_5 = new Intent(mActivity, TorinoCarActivity.class);
					i1101_5.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1101_5, 13);
					break;
				case 1100:
					Intent i1101 = new Intent(mActivity, TorinoCarActivity.class);
					i1101.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1101, 13);
					break;
				case 900:
					Intent i80 = new Intent(mActivity, RomaCarSharingActivity.class);
					i80.putExtra("fromMain", true);
					mActivity.startActivityForResult(i80, 13);
					break;
				case 902:
					Intent i80_1 = new Intent(mActivity, RomaCarSharingActivity.class);
					i80_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i80_1, 13);
					break;
				case 502:
					Intent i90_1 = new Intent(mActivity, BikeMiActivity.class);
					i90_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i90_1, 13);
					break;
				case 500:
					Intent i90 = new Intent(mActivity, BikeMiActivity.class);
					i90.putExtra("fromMain", true);
					mActivity.startActivityForResult(i90, 13);
					break;
				// 1301 stops here too, so it opens neither an info screen nor the booking screen.
				case 1301:
					break;
				case 700:
					Intent i1100 = new Intent(mActivity, EQActivity.class);
					i1100.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1100, 13);
					break;
				case 702:
					Intent i1100_1 = new Intent(mActivity, EQActivity.class);
					i1100_1.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1100_1, 13);
					break;

				// Any ID not matched above lands here. With isCarBooking set, only the IDs in the
				// inner switch open a screen, and any other ID does nothing. Without it, every
				// unmatched ID opens BookingActivity instead, including those listed in the inner
				// switch such as 100 or 1900.
				default:
					if (isCarBooking){
						switch(item.getProviderID()){
							case 100:
								Intent i00 = new Intent(mActivity, Car2GoActivity.class);
								i00.putExtra("fromMain", true);
								mActivity.startActivityForResult(i00, 13);
								break;
							
							case 200:
								Intent i10 = new Intent(mActivity, EnjoyActivity.class);
								i10.putExtra("fromMain", true);
								mActivity.startActivityForResult(i10, 13);
								break;
							case 210:
								Intent i11 = new Intent(mActivity, EnjoyActivity.class);
								i11.putExtra("fromMain", true);
								mActivity.startActivityForResult(i11, 13);
								break;
							case 220:
								Intent i12 = new Intent(mActivity, EnjoyActivity.class);
								i12.putExtra("fromMain", true);
								mActivity.startActivityForResult(i12, 13);
								break;
							case 230:
								Intent i13 = new Intent(mActivity, EnjoyActivity.class);
								i13.putExtra("fromMain", true);
								mActivity.startActivityForResult(i13, 13);
								break;
							case 400:
								Intent i40 = new Intent(mActivity, TwistActivity.class);
								i40.putExtra("fromMain", true);
								mActivity.startActivityForResult(i40, 13);
								break;
							case 1500:
								Intent i1500 = new Intent(mActivity, SharengoActivity.class);
								i1500.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1500, 13);
								break;
							case 1400:
								Intent i1400 = new Intent(mActivity, DriveNowActivity.class);
								i1400.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1400, 13);
								break;
							case 1420:
								Intent i1420 = new Intent(mActivity, DriveNowActivity.class);
								i1420.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1420, 13);
								break;
							case 1410:
								Intent i1410 = new Intent(mActivity, DriveNowActivity.class);
								i1410.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1410, 13);
								break;	
							case 1450:
								Intent i1450 = new Intent(mActivity, DriveNowActivity.class);
								i1450.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1450, 13);
								break;	
							case 1430:
								Intent i1430 = new Intent(mActivity, DriveNowActivity.class);
								i1430.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1430, 13);
								break;
							case 1440:
								Intent i1440 = new Intent(mActivity, DriveNowActivity.class);
								i1440.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1440, 13);
								break;
							case 1460:
								Intent i1460 = new Intent(mActivity, DriveNowActivity.class);
								i1460.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1460, 13);
								break;
							case 1470:
								Intent i1470 = new Intent(mActivity, DriveNowActivity.class);
								i1470.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1470, 13);
								break;
							case 1480:
								Intent i1480 = new Intent(mActivity, DriveNowActivity.class);
								i1480.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1480, 13);
								break;
							case 1490:
								Intent i1490 = new Intent(mActivity, DriveNowActivity.class);
								i1490.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1490, 13);
								break;
							case 1800:
								Intent i1800 = new Intent(mActivity, ZegoActivity.class);
								i1800.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1800, 13);
								break;
							case 1900:
								Intent i1900 = new Intent(mActivity, UberActivity.class);
								i1900.putExtra("fromMain", true);
								mActivity.startActivityForResult(i1900, 13);
								break;
							case 2000:
								Intent i2000 = new Intent(mActivity, TaxiActivity.class);
								i2000.putExtra("fromMain", true);
								mActivity.startActivityForResult(i2000, 13);
								break;
						}
						
					} else {
						// The booking screen is started with startActivity rather than for a
						// result, so no request code 13 comes back from it.
						Intent i = new Intent(mActivity, BookingActivity.class);
						i.putExtra("marker", item);
		            	// This static field is set before the start so it holds the launching
		            	// Activity. It is taken from sContext at click time, not from mActivity.
		            	BookingActivity.previousActivity = (Activity) sContext;
		            	DbMarkerStatic markerStatic = null;
		            	Points point = null;
						// the selected point is either a static marker or a JSON point
						try{
							// If getSelectedPoint returns null, this cast succeeds and both locals
							// stay null. The intent then carries only "marker".
							markerStatic = (DbMarkerStatic) MapElementsHelper.getSelectedPoint();
						}catch(ClassCastException e){
							// This is reached only when the selected point is not a
							// DbMarkerStatic. If it is not a Points either, this cast throws, and
							// the exception leaves the method after the finally block, so no
							// screen opens.
							point = (Points) MapElementsHelper.getSelectedPoint();
						}
						finally{
							// A static marker takes precedence, so at most one of "static" and
							// "point" is added.
							if (markerStatic != null){
								i.putExtra("static", markerStatic);
							} else if (point != null){
								i.putExtra("point", point);
							}
						}
						mActivity.startActivity(i);
					}

					break;
			}
		}
	}
}
