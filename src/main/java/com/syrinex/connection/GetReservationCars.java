/*
 * Checks whether the logged-in Enjoy account holds a reservation and brings the app's booking
 * screen in line with it. getBookingsByUserEnjoy posts a bookings request with the stored ticket
 * on a parallel AsyncTask. The reply returns to processFinish tagged with a provider id;
 * processFinish parses it, sets historyData and isEnjoyBooked, and then runs checkBookingEnjoyCar.
 * That method compares the result with the shared StaticVar fields isCarBooking and
 * bookedCarPlatesEnjoy, and either opens MainActivity with the reservation or clears the booking
 * through cancelBooking. mContext must be an Activity, since it is cast for runOnUiThread and for
 * the relogin.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.syrinex.R;
import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.accounts.Enjoy.EnjoyData;
import com.syrinex.accounts.Enjoy.EnjoyReservationHistoryData;
import com.syrinex.accounts.Enjoy.EnjoyStatus;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.utils.CheckReservations;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetReservationCars implements AsyncMultipleResponse{
	
	/**
	 * The first entry of the last successful history reply, or null when that reply had none. It
	 * is kept between calls, so a pass that ends in a relogin reuses it.
	 */
	private EnjoyReservationHistoryData historyData;
	public boolean isEnjoyBooked;
	
	private final Context mContext;
	
	/**
	 * Provider ids carried through JsonConnect and matched in processFinish; only ENJOY has any
	 * handling.
	 */
	private final int ENJOY = 1, CAR2GO = 2, TWIST = 3;
	
	public GetReservationCars(Context context){
		
		mContext = context;
	}
	
	/**
	 * Without a stored, logged-in account, no request is made and only isEnjoyBooked is cleared;
	 * the screen is left alone.
	 */
	public void getBookingsByUserEnjoy() {		
		
		Enjoy acc = Enjoy.loadMe(mContext);
		
		if(acc!=null&&acc.isUserLogin()){	
			String request = CreateEnjoyJSON.getBookings(acc.getTickedId());			
			// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
			// queuing behind them on the serial executor.
			new JsonConnect(request, "https://enjoy.mycarfleet.it/enjoy/enifoservices/ReservationJsonPort", this, ENJOY).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			isEnjoyBooked = false;
		}
		
	}
	
	/**
	 * Called on the UI thread with the body and the boxed provider id that JsonConnect was given.
	 */
	@Override
	public void processFinish(Object output, Object provider) {
		
		Integer providerId = (Integer) provider;
		
		String mOutputString;
		
		switch (providerId) {
		case ENJOY:
			
			mOutputString = (String) output;

			if (mOutputString != null) {				

				Gson gson = new Gson();
				EnjoyData mData = null;

				try {

					mData = gson.fromJson(mOutputString, EnjoyData.class);
					// An empty body, like a failed request, leaves what is shown
					if (mData == null) return;

					EnjoyStatus status = mData.getReturnData();

					if (status.getStatusCode().contains("200")) {
						
						// The history is empty when the user has no reservations
						historyData = status.getReservationHistoryData().length > 0 ? status.getReservationHistoryData()[0] : null;
						
						if(historyData==null){
							isEnjoyBooked = false;
						}else{
							//Check if the booking is expired
							if(historyData.getReservationStateId()!=0){					
								isEnjoyBooked = false;				
						
							}else{
								
								isEnjoyBooked = true;					
							}
						}
						
						
					} 
					else 
					{

						// The ticket is no longer valid: log in again with the stored credentials
						Enjoy mEnjoyAccount = Enjoy.loadMe(mContext);
						
						// A fresh EnjoyConnect has no dialog and no button, so a successful
						// relogin only saves the new ticket. The stored password is already the
						// hash, hence isRelogin is true. This pass then goes on with the previous
						// historyData and isEnjoyBooked.
						EnjoyConnect conEnjoy =  new EnjoyConnect();
						
						
						conEnjoy.loginToApp(((Activity)mContext), mEnjoyAccount.getLogin(), mEnjoyAccount.getPassword(), true, null);
						
					}

				} catch (JsonSyntaxException e) {
					// An unparsable reply counts as no booking, so a booking that is shown will be
					// cleared.
					isEnjoyBooked = false;
				}

			} else {
				// The request failed: what is shown stays until the next check
				return;
			}
			
			break;
		// No other provider has handling; the UI step below still runs with the current Enjoy
		// state.
		case CAR2GO:
			
			break;
		
		case TWIST:
			
			break;

		default:
			break;
		}	
		
		

		
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			 @Override
			  public void run() {
				 
				 checkBookingEnjoyCar(historyData);	
				 
			  }
			
		});
		
	}
	
	/**
	 * Example with isCarBooking true: the stored plate is A and the reservation has B, so the old
	 * booking is cleared without a dialog and no new one opens. cancelBooking leaves the plate
	 * null, so the next check stores B and opens it.
	 */
	private void checkBookingEnjoyCar(EnjoyReservationHistoryData reservation){
		
		boolean flagToOpenNewBooking = true;
		
		//Enjoy car is booked
		if(isEnjoyBooked){
			//Enjoy bookedPlate is different from that of current reservation
			if((StaticVar.bookedCarPlatesEnjoy!=null) && (reservation.getCarPlate()!=null) && (!reservation.getCarPlate().equals(StaticVar.bookedCarPlatesEnjoy))){
				Log.e("?????", reservation.getCarPlate() + " " + StaticVar.bookedCarPlatesEnjoy);
				cancelBooking(false);
				
				flagToOpenNewBooking = false;
			}else if(StaticVar.bookedCarPlatesEnjoy==null){
				StaticVar.bookedCarPlatesEnjoy = reservation.getCarPlate(); 
			}
			//The car is not booked on Syrinex and is booked on EnjoyApp. Thus highlight it by a displayer intent
			if(!StaticVar.isCarBooking&&flagToOpenNewBooking){
				
				// Set before the activity starts, so later checks do not open the same reservation
				// again.
				StaticVar.isCarBooking = true;
				Intent intent = new Intent(CheckReservations.sCurrentActivity, MainActivity.class);
				// REORDER_TO_FRONT brings a running MainActivity forward instead of stacking a new
				// one. The extras carry the booking flag, the provider id and the reservation.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				intent.putExtra("bookingCar", true);
				intent.putExtra("provID", ENJOY);
				intent.putExtra("provData", reservation);
									
				StaticVar.sContext.startActivity(intent);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
				builder.setMessage(R.string.map_new_reservation_from_outside)
				       .setCancelable(false)
				       .setPositiveButton(R.string.booking_time_end_ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			//Enjoy car is not booked
		}else{
			cancelBooking(true);
		}
		
	}
	
	/**
	 * Acts only when a booking is shown and has a plate. Both values are cleared first, so a
	 * second call does nothing.
	 */
	private void cancelBooking(boolean showDialog){
		
		if(StaticVar.isCarBooking && StaticVar.bookedCarPlatesEnjoy!=null){
			
			StaticVar.isCarBooking = false;
			StaticVar.bookedCarPlatesEnjoy = null;
			
			Intent intent = new Intent(CheckReservations.sCurrentActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			
			
			// Removes the booking extras from the intent held by MainActivity.instance, so that
			// intent no longer carries the old reservation when the activity comes forward.
			MainActivity.instance.getIntent().removeExtra("bookingCar");	
			
			MainActivity.instance.getIntent().removeExtra("provID");
			
			MainActivity.instance.getIntent().removeExtra("provData");
			
			// A booking login screen that is still open is closed before MainActivity comes
			// forward.
			if(BookingLoginActivity.activity!=null){
				BookingLoginActivity.activity.finish();
			}
			
			StaticVar.sContext.startActivity(intent);
			
			// Cancelling for a plate mismatch passes false, so no dialog is shown when a new
			// reservation replaces the old one.
			if(showDialog){
		
				AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
				builder.setMessage(R.string.map_cancel_reservation_from_outside)
				       .setCancelable(false)
				       .setPositiveButton(R.string.booking_time_end_ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}
	}

	@Override
	public void processFinish(Object output, Object provider, boolean isNearestRoute) {
		
	}
	
	private class JsonConnect extends AsyncTask<Void, Void, String> {

		private String JSON;
		private String URL;
		private AsyncResponse delegate;
		private int provider;

		public JsonConnect(String JSON, String url, AsyncResponse delegate,
				int provider) {
			this.JSON = JSON;
			this.URL = url;
			this.delegate = delegate;
			this.provider = provider;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return this.postData();
		}

		public String postData() {
			// Create a new HttpClient and Post Header
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			try {
				StringEntity se = new StringEntity(JSON);
				// sets the JSON as the request body
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);

				return EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			return null;
		}

		/**
		 * Boxes the provider id for processFinish. The cast requires the delegate to implement
		 * AsyncMultipleResponse.
		 */
		@Override
		protected void onPostExecute(String result) {
			((AsyncMultipleResponse) delegate).processFinish(result, Integer.valueOf(provider));
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Returns the entry from the last successful reply. It is null before the first reply, or when
	 * that reply held no reservation.
	 */
	public EnjoyReservationHistoryData getHistoryData(){
		
		return historyData;
	}
	
	
}
