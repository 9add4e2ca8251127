/*
 * Turns a tapped map marker into a screen launch, choosing the target by the marker's provider ID.
 * selectProvidersAndOpenScreen switches over fixed IDs and, for most of them, starts a provider
 * info screen for result with request code 13 and a "fromMain" extra set to true; a few IDs
 * deliberately do nothing. IDs outside that list depend on the inherited isCarBooking flag. When
 * it is set, a second switch maps more IDs to info screens; otherwise the marker and the map's
 * currently selected point are handed to BookingActivity. The activity used for launching is taken
 * from the shared sContext when the helper is built.
 */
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
 * Extends StaticVar so it can read the shared sContext and isCarBooking values directly, without
 * receiving them as parameters.
 */
public class InfoWindowClickHelper extends StaticVar{

	/**
	 * Cast once at construction, so a helper keeps launching from whatever activity sContext held
	 * then, even if sContext changes later; a non-Activity value makes the cast, and so the
	 * constructor, throw ClassCastException.
	 */
	private Activity mActivity = (Activity) sContext;
	
	public InfoWindowClickHelper(){
	}
	
	/**
	 * A null item is ignored. Otherwise the provider ID picks one outcome: an info screen, no
	 * action, or the default branch below. Every info screen is started through mActivity, so its
	 * result comes back to that activity's onActivityResult with request code 13.
	 */
	public void selectProvidersAndOpenScreen(InfoMarker item){
		if (item != null){
			switch(item.getProviderID()){
				// Each info-screen case builds an explicit Intent for one activity class, marks it
				// with fromMain=true and starts it for result; several IDs share the same class.
				case 102:
					Intent i102 = new Intent(mActivity, Car2GoActivity.class);
					i102.putExtra("fromMain", true);
					mActivity.startActivityForResult(i102, 13);
					break;
				case 202:
					Intent i202 = new Intent(mActivity, EnjoyActivity.class);
					i202.putExtra("fromMain", true);
					mActivity.startActivityForResult(i202, 13);
					break;
				case 310:
					Intent i310 = new Intent(mActivity, GuidamiActivity.class);
					i310.putExtra("fromMain", true);
					mActivity.startActivityForResult(i310, 13);
					break;
				// IDs 302, 310, 320, 330, 340 and 350 all open GuidamiActivity; for example, a
				// marker with ID 320 and one with 350 land on the same screen.
				case 320:
					Intent i320 = new Intent(mActivity, GuidamiActivity.class);
					i320.putExtra("fromMain", true);
					mActivity.startActivityForResult(i320, 13);
					break;
				case 330:
					Intent i330 = new Intent(mActivity, GuidamiActivity.class);
					i330.putExtra("fromMain", true);
					mActivity.startActivityForResult(i330, 13);
					break;
				case 340:
					Intent i340 = new Intent(mActivity, GuidamiActivity.class);
					i340.putExtra("fromMain", true);
					mActivity.startActivityForResult(i340, 13);
					break;
				case 350:
					Intent i350 = new Intent(mActivity, GuidamiActivity.class);
					i350.putExtra("fromMain", true);
					mActivity.startActivityForResult(i350, 13);
					break;
				case 302:
					Intent i302 = new Intent(mActivity, GuidamiActivity.class);
					i302.putExtra("fromMain", true);
					mActivity.startActivityForResult(i302, 13);
					break;
				case 402:
					Intent i402 = new Intent(mActivity, TwistActivity.class);
					i402.putExtra("fromMain", true);
					mActivity.startActivityForResult(i402, 13);
					break;

				// Both 1000 and 1002 open RomaBikeSharingActivity; likewise 602, 610 and 620 below
				// all open EvaiActivity.
				case 1000:
					Intent i1000 = new Intent(mActivity, RomaBikeSharingActivity.class);
					i1000.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1000, 13);
					break;
				case 1002:
					Intent i1002 = new Intent(mActivity, RomaBikeSharingActivity.class);
					i1002.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1002, 13);
					break;
				case 620:
					Intent i620 = new Intent(mActivity, EvaiActivity.class);
					i620.putExtra("fromMain", true);
					mActivity.startActivityForResult(i620, 13);
					break;
				case 610:
					Intent i610 = new Intent(mActivity, EvaiActivity.class);
					i610.putExtra("fromMain", true);
					mActivity.startActivityForResult(i610, 13);
					break;
				case 602:
					Intent i602 = new Intent(mActivity, EvaiActivity.class);
					i602.putExtra("fromMain", true);
					mActivity.startActivityForResult(i602, 13);
					break;

				case 800:
					Intent i800 = new Intent(mActivity, FirenzeActivity.class);
					i800.putExtra("fromMain", true);
					mActivity.startActivityForResult(i800, 13);
					break;
				case 802:
					Intent i802 = new Intent(mActivity, FirenzeActivity.class);
					i802.putExtra("fromMain", true);
					mActivity.startActivityForResult(i802, 13);
					break;
				// providers without an info screen
				case 1:
				case 101:
				case 201:
				case 203:
				case 401:
				case 403:
					break;
				// 1505 is the only ID that reaches SharengoActivity from the outer switch; 1500
				// reaches it only through the isCarBooking branch.
				case 1505:
					Intent i1505 = new Intent(mActivity, SharengoActivity.class);
					i1505.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1505, 13);
					break;
				// 1401 to 1404 open DriveNowActivity regardless of isCarBooking, whereas 1400 and
				// 1410 to 1490 open it only when isCarBooking is true.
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
					Intent i1202 = new Intent(mActivity, TorinoBikeActivity.class);
					i1202.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1202, 13);
					break;
				// Five IDs (1100, 1102, 1110, 1120, 1130) share TorinoCarActivity.
				case 1102:
					Intent i1102 = new Intent(mActivity, TorinoCarActivity.class);
					i1102.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1102, 13);
					break;
				case 1130:
					Intent i1130 = new Intent(mActivity, TorinoCarActivity.class);
					i1130.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1130, 13);
					break;
				case 1120:
					Intent i1120 = new Intent(mActivity, TorinoCarActivity.class);
					i1120.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1120, 13);
					break;
				case 1110:
					Intent i1110 = new Intent(mActivity, TorinoCarActivity.class);
					i1110.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1110, 13);
					break;
				case 1100:
					Intent i1100 = new Intent(mActivity, TorinoCarActivity.class);
					i1100.putExtra("fromMain", true);
					mActivity.startActivityForResult(i1100, 13);
					break;
				case 900:
					Intent i900 = new Intent(mActivity, RomaCarSharingActivity.class);
					i900.putExtra("fromMain", true);
					mActivity.startActivityForResult(i900, 13);
					break;
				case 902:
					Intent i902 = new Intent(mActivity, RomaCarSharingActivity.class);
					i902.putExtra("fromMain", true);
					mActivity.startActivityForResult(i902, 13);
					break;
				case 502:
					Intent i502 = new Intent(mActivity, BikeMiActivity.class);
					i502.putExtra("fromMain", true);
					mActivity.startActivityForResult(i502, 13);
					break;
				case 500:
					Intent i500 = new Intent(mActivity, BikeMiActivity.class);
					i500.putExtra("fromMain", true);
					mActivity.startActivityForResult(i500, 13);
					break;
				// 1301 is a no-op like the group above, so tapping such a marker opens nothing.
				case 1301:
					break;
				case 700:
					Intent i700 = new Intent(mActivity, EQActivity.class);
					i700.putExtra("fromMain", true);
					mActivity.startActivityForResult(i700, 13);
					break;
				case 702:
					Intent i702 = new Intent(mActivity, EQActivity.class);
					i702.putExtra("fromMain", true);
					mActivity.startActivityForResult(i702, 13);
					break;

				// Reached for any ID not listed above. Which path runs depends on isCarBooking as
				// read at tap time, so the same ID, for example 200, opens EnjoyActivity when the
				// flag is true and BookingActivity when it is false.
				default:
					if (isCarBooking){
						switch(item.getProviderID()){
							// Only the IDs listed here do anything when isCarBooking is true; any
							// other ID, such as 300, falls out of this switch and nothing is
							// launched.
							case 100:
								Intent i100 = new Intent(mActivity, Car2GoActivity.class);
								i100.putExtra("fromMain", true);
								mActivity.startActivityForResult(i100, 13);
								break;
							
							case 200:
								Intent i200 = new Intent(mActivity, EnjoyActivity.class);
								i200.putExtra("fromMain", true);
								mActivity.startActivityForResult(i200, 13);
								break;
							case 210:
								Intent i210 = new Intent(mActivity, EnjoyActivity.class);
								i210.putExtra("fromMain", true);
								mActivity.startActivityForResult(i210, 13);
								break;
							case 220:
								Intent i220 = new Intent(mActivity, EnjoyActivity.class);
								i220.putExtra("fromMain", true);
								mActivity.startActivityForResult(i220, 13);
								break;
							case 230:
								Intent i230 = new Intent(mActivity, EnjoyActivity.class);
								i230.putExtra("fromMain", true);
								mActivity.startActivityForResult(i230, 13);
								break;
							case 400:
								Intent i400 = new Intent(mActivity, TwistActivity.class);
								i400.putExtra("fromMain", true);
								mActivity.startActivityForResult(i400, 13);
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
						// Booking path: the marker itself travels as the "marker" extra, and the
						// screen is started with startActivity, so unlike the info screens no
						// result is returned to mActivity.
						Intent i = new Intent(mActivity, BookingActivity.class);
						i.putExtra("marker", item);
		            	// Set from sContext at tap time, not from mActivity, so BookingActivity's
		            	// static reference follows the current shared context.
		            	BookingActivity.previousActivity = (Activity) sContext;
		            	DbMarkerStatic markerStatic = null;
		            	Points point = null;
						// the selected point is either a static marker or a JSON point
						try{
							// Casting null succeeds, so with no selected point markerStatic stays
							// null, point stays null and neither extra is added.
							markerStatic = (DbMarkerStatic) MapElementsHelper.getSelectedPoint();
						}catch(ClassCastException e){
							// Only reached when the selected point is not a DbMarkerStatic; if it
							// is not a Points either, this cast throws, finally still runs, and
							// the exception leaves the method before startActivity.
							point = (Points) MapElementsHelper.getSelectedPoint();
						}
						finally{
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
