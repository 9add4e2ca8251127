/*
 * Lets the user type a destination and geocodes it off the UI thread. On confirmation it stores
 * the destination in the "SyriNex" preferences and marks it on a map shared through static fields;
 * it also routes taps on four tiles to other screens. onCreate wires the views through setIDs,
 * restores any saved destination, and starts GetAddresses when the keyboard's Enter/Done or the OK
 * image is used. GetAddresses gathers up to five candidates and passes them to acceptButtonClick,
 * which either applies the single one or shows a chooser; manageLocationAddress then saves the
 * choice and redraws the map. The money tile's drawable, its Boolean tag and isMoneyButtonEnable
 * are kept in step, and together they decide whether the tile opens TimeDistanceActivity.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.constans.StaticVar;
import com.syrinex.map.AsyncMap;
import com.syrinex.map.MapElementsHelper;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.syrinex.utils.SizeUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.localytics.android.Localytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity implements OnClickListener
{

	private ImageView imageCancel;
	private ImageView imageOK;
	private EditText etDestination;
	private Context context;
	private ImageView imageMoney, imageArea, imageTaxi, imageNews;
	private RelativeLayout relativeMoney, relativeArea, relativeNews, relativeTaxi;
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPrefs;
	/**
	 * Never assigned in this class; manageLocationAddress and the cancel path read it to place
	 * markers, move the camera and recompute padding, so other code has to set it first.
	 */
	public static GoogleMap mMap;
	/**
	 * Passed with mMap to SizeUtils.setPadding whenever the cost and time layout is hidden.
	 */
	public static Button mRefreshMapButton;
	private ProgressBar mProgress;
	/**
	 * The candidate the user settled on; it is set just before each manageLocationAddress call,
	 * which reads its coordinates and first address line.
	 */
	private Address mLocation;

	/**
	 * Together with a non-empty destination field, gates the money tile's navigation in onClick;
	 * it becomes true only from a saved destination or an applied lookup result.
	 */
	private boolean isMoneyButtonEnable=false;
	private TextView mTextAboutDestination;
	private ScrollView mScroll;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// set back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);
		CheckReservations.sCurrentActivity = this;
		setIDs();
		// context is taken from StaticVar.sContext inside setIDs, so setIDs must run before this
		// line.
		mPrefs = context.getSharedPreferences("SyriNex", MODE_PRIVATE);
		
		// hide keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		etDestination.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});
		// Checks for destination
		if (mPrefs.getBoolean("isDestinationEnabled", false) == true)
		{
			// Reads the same "destinyAdress" key that manageLocationAddress writes; the spelling
			// must match for the restore to work.
			etDestination.setText(mPrefs.getString("destinyAdress", null));
			// Places the cursor after the restored text.
			etDestination.setSelection(etDestination.length());
			isMoneyButtonEnable = true;
		}
		
		// Tile state follows the field: with no saved destination the field is empty, so the tile
		// is drawn inactive and its tag is false, which setSelectors reads to suppress the pressed
		// image.
		if (!etDestination.getText().toString().isEmpty())
		{
			mTextAboutDestination.setText(R.string.txt_money);
			imageMoney.setImageResource(R.drawable.money);
			imageMoney.setTag(new Boolean(true));
		} else
		{
			mTextAboutDestination.setText(R.string.txt_empty);
			imageMoney.setImageResource(R.drawable.money_inactive);
			imageMoney.setTag(new Boolean(false));
		}
		etDestination.setInputType(InputType.TYPE_CLASS_TEXT);
		etDestination.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Either a hardware Enter key event or the soft keyboard's Done action starts a
				// lookup; returning false leaves the editor's default handling in place.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId ==EditorInfo.IME_ACTION_DONE)
				{
					new GetAddresses(mProgress).execute();
				}
				return false;
			}
		});
		
		
	}

	/**
	 * Takes a non-empty candidate list from GetAddresses. With one entry it applies it directly;
	 * with several it builds labels and lets the user pick, and nothing is stored until a pick is
	 * made.
	 */
	private void acceptButtonClick(final List<Address> address)
	{
		if (address.size() > 1)
		{
			Address addr;
			CharSequence[] items = new CharSequence[address.size()];
			int arrSize = address.size();
			for (int i = 0; i < arrSize; i++)
			{
				addr = address.get(i);
				// A label prefers the locality and falls back to the country name, each followed
				// by the first address line; entries with neither get no label.
				if (addr.getLocality() != null)
				{
					items[i] = addr.getLocality() + ", " + addr.getAddressLine(0);
				} else
				{
					if (addr.getCountryName() != null)
					{
						items[i] = addr.getCountryName() + ", " + addr.getAddressLine(0);
					} else
					{
						// Dropped from the list, so the chooser's positions still match it.
						address.remove(i);
						// Example: with three candidates where the second has neither name, at i=1
						// it is removed, i becomes 0 and arrSize becomes 2, so the next pass
						// labels the former third entry as items[1].
						i--;
						arrSize--;
					}
				}
			}
			// If every candidate was dropped, no dialog appears and the tile stays inactive as
			// onPostExecute left it.
			if (!(arrSize == 0))
			{
				// items keeps its original length with trailing null slots, so only the first
				// arrSize labels are copied.
				CharSequence[] items2 = new CharSequence[arrSize];
				for (int i = 0; i < arrSize; i++)
				{
					items2[i] = items[i];
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.destination_select_address));
				builder.setItems(items2, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						// item indexes the trimmed list, which matches items2 position for
						// position.
						mLocation = address.get(item);
						manageLocationAddress();
						imageMoney.setImageResource(R.drawable.money);
						imageMoney.setTag(new Boolean(true));
						mTextAboutDestination.setText(R.string.txt_money);
						isMoneyButtonEnable = true;
						etDestination.setText(mLocation.getAddressLine(0));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// The analytics event fires when the chooser is shown, whether or not a choice
				// follows; the single-result path sends none.
				Map<String, String> values = new HashMap<String, String>();
				values.put("Source", "Settings");
				Localytics.tagEvent("Set Destination", values);
			}
		} else
		{
			// Reached with exactly one candidate, since onPostExecute never passes a null or empty
			// list.
			mLocation = address.get(0);
			manageLocationAddress();
			imageMoney.setImageResource(R.drawable.money);
			imageMoney.setTag(new Boolean(true));
			mTextAboutDestination.setText(R.string.txt_money);
			isMoneyButtonEnable = true;
			etDestination.setText(mLocation.getAddressLine(0));
		}

	}

	/**
	 * Runs geocoding off the UI thread; the progress bar is shown in onPreExecute and hidden on
	 * every onPostExecute path.
	 */
	private class GetAddresses extends AsyncTask<Void, Void, List<Address>>
	{
		private ProgressBar progress;
		Geocoder coder;


		public GetAddresses(ProgressBar pr)
		{
			progress = pr;
		}


		@Override
		protected void onPreExecute()
		{
			if(progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected List<Address> doInBackground(Void... notUsed)
		{
			// The Geocoder is built from the shared context, not from the activity.
			coder = new Geocoder(context);
			List<Address> address = null;

			// Blank or whitespace-only input skips every query and returns null, which
			// onPostExecute reports as an unknown address before clearing the field.
			if (etDestination.getText().toString().trim().length() > 0)
			{
				try
				{
					// The first query asks for at most five matches inside the latitude/longitude
					// box with lower-left corner (35.69, 4.65) and upper-right corner (46.89,
					// 20.23); an IOException leaves address null.
					address = coder.getFromLocationName(etDestination.getText().toString(), 5, 35.69, 4.65, 46.89,
							20.23);
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
				// Falls back to an unrestricted query when the boxed one failed or found nothing.
				if (address == null || address.isEmpty())
				{
					try
					{
						address = coder.getFromLocationName(etDestination.getText().toString(), 5);
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				// With one to four results, tops up from an unrestricted query, skipping exact
				// coordinate duplicates, until there are five. Example: the boxed query gives 2
				// and the unrestricted one gives 5 with one duplicate; the loop adds the first
				// three new ones and stops at 5.
				if (address != null && address.size()>0 && address.size() <5)
				{
					try
					{
						List<Address> tmpAddress = coder.getFromLocationName(etDestination.getText().toString(),5);
						for(int i=0;address.size() < 5 && i< tmpAddress.size();i++){
							if (addressListContains(address, tmpAddress.get(i)) == false)
							{
								address.add(tmpAddress.get(i));
							}
						}
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			return address;
		}

		@Override
		protected void onPostExecute(List<Address> address)
		{
			// The field may have been cleared while the lookup ran, so the state is decided from
			// the current text. Empty text resets the tile and returns early without touching the
			// map.
			if (!etDestination.getText().toString().isEmpty())
			{
				imageMoney.setImageResource(R.drawable.money);
				imageMoney.setTag(new Boolean(true));
				mTextAboutDestination.setText(R.string.txt_money);
				isMoneyButtonEnable = true;
			} else if (etDestination.getText().toString().isEmpty())
			{
				imageMoney.setImageResource(R.drawable.money_inactive);
				imageMoney.setTag(new Boolean(false));
				mTextAboutDestination.setText(R.string.txt_empty);
				isMoneyButtonEnable = false;
				if(progress != null) {
					progress.setVisibility(View.GONE);
				}
				super.onPostExecute(address);
				return;
			}
			// On a failed lookup the typed text is erased, so the field never shows an unresolved
			// destination.
			if (address == null || address.isEmpty())
			{
				mTextAboutDestination.setText(R.string.txt_empty);
				Toast.makeText(context, getString(R.string.unknown_address), Toast.LENGTH_SHORT).show();
				imageMoney.setImageResource(R.drawable.money_inactive);
				imageMoney.setTag(new Boolean(false));
				isMoneyButtonEnable = false;
				etDestination.setText("");
			} else
			{
				// The tile is switched off here even though the field has text; acceptButtonClick
				// switches it back on only once an address is applied.
				imageMoney.setImageResource(R.drawable.money_inactive);
				imageMoney.setTag(new Boolean(false));
				mTextAboutDestination.setText(R.string.txt_empty);
				isMoneyButtonEnable = false;
				acceptButtonClick(address);

			}
			if (progress != null){
				progress.setVisibility(View.GONE);
			}
			super.onPostExecute(address);
		}

	}

	/**
	 * Duplicate test used when merging candidates. Two addresses count as equal only when their
	 * latitudes and longitudes are exactly equal doubles, and the whole list is always scanned.
	 */
	private boolean addressListContains(List<Address> tmpAdd, Address adr)
	{
		boolean flag = false;
		for (int i = 0; i < tmpAdd.size(); i++)
		{
			if (tmpAdd.get(i).getLatitude() == adr.getLatitude() && tmpAdd.get(i).getLongitude() == adr.getLongitude())
			{
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Applies mLocation: clears the old route and cost panel, swaps the destination marker and
	 * saves the choice. mLocation and mMap must both be set.
	 */
	private void manageLocationAddress()
	{
		mEditor = mPrefs.edit();
		// Removes any route drawn for the previous destination first.
		MapElementsHelper.removePolyline(AsyncMap.getPolyline());
		// Hide cost and time layout
		if (StaticVar.sCostAndTimeLayout != null)
		{
			StaticVar.sCostAndTimeLayout.setVisibility(RelativeLayout.INVISIBLE);
			SizeUtils.setPadding(mMap, mRefreshMapButton);
		}
		// Removes the previous destination marker; the new one is stored back in
		// StaticVar.sDestinyMarker below, so the next change or a cancel can remove it.
		if (StaticVar.sDestinyMarker != null)
		{
			StaticVar.sDestinyMarker.remove();
		}
		LatLng destination = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
		mEditor.putBoolean("isDestinationEnabled", true);
		mEditor.putString("destinyAdress", mLocation.getAddressLine(0));
		// Coordinates are stored as floats, so they lose precision compared with the doubles from
		// Geocoder.
		mEditor.putFloat("destinyLatitude", (float) mLocation.getLatitude());
		mEditor.putFloat("destinyLongtitude", (float) mLocation.getLongitude());
		// commit writes synchronously, so the saved destination is in place before the marker and
		// camera are updated.
		mEditor.commit();
		// Add marker for destination
		StaticVar.sDestinyMarker = mMap.addMarker(new MarkerOptions().position(destination).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.destination)));
		// Centres the camera on the destination at zoom level 15.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(destination).zoom(15).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Looks up every view, registers this activity as the click listener, and takes context from
	 * StaticVar.sContext; onCreate relies on that context right after this call.
	 */
	private void setIDs()
	{
		mScroll=(ScrollView) findViewById(R.id.scroll);
		etDestination = (EditText) findViewById(R.id.et_destination);
		imageCancel = (ImageView) findViewById(R.id.image_cancel);
		imageOK = (ImageView) findViewById(R.id.image_ok);
		imageMoney = (ImageView) findViewById(R.id.image_money);
		imageArea = (ImageView) findViewById(R.id.image_area);
		imageTaxi = (ImageView) findViewById(R.id.image_taxi);
		imageNews = (ImageView) findViewById(R.id.image_news);
		relativeMoney = (RelativeLayout) findViewById(R.id.relative_money);
		relativeArea = (RelativeLayout) findViewById(R.id.relative_area);
		relativeNews = (RelativeLayout) findViewById(R.id.relative_news);
		relativeTaxi = (RelativeLayout) findViewById(R.id.relative_taxi);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		imageCancel.setOnClickListener(this);
		imageNews.setOnClickListener(this);
		imageOK.setOnClickListener(this);
		relativeMoney.setOnClickListener(this);
		relativeArea.setOnClickListener(this);
		relativeTaxi.setOnClickListener(this);
		relativeNews.setOnClickListener(this);
		context = StaticVar.sContext;
		setSelectors();
		mTextAboutDestination=(TextView) findViewById(R.id.text_about_destination);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The Up arrow and the back-to-map item both just close this screen.
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.action_backToMap:
			finish();
			break;
		}

		return false;
	}

	/**
	 * Gives each tile a pressed look. ACTION_DOWN shows the selected drawable and hands the scroll
	 * view a listener that restores the normal drawable on its ACTION_UP, and the tile's own
	 * ACTION_UP does the same. Each press replaces the scroll view's listener, so only the
	 * last-pressed tile is restored there.
	 */
	private void setSelectors()
	{	
		relativeMoney.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// The money tile shows a pressed state only while its tag is true; otherwise it
				// removes the scroll view's listener.
				if((Boolean)imageMoney.getTag() == true){
				switch (motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					imageMoney.setImageResource(R.drawable.money_selected);
					mScroll.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction())
							{
							case MotionEvent.ACTION_UP:
								imageMoney.setImageResource(R.drawable.money);
								break;
							}
							return false;
						}
					});
					break;
				case MotionEvent.ACTION_UP:
					imageMoney.setImageResource(R.drawable.money);
					break;
				}
				}else{
					mScroll.setOnTouchListener(null);
				}
				// Returning false lets the event continue, so the click listener in onClick still
				// fires.
				return false;
			}
		});

		relativeArea.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					imageArea.setImageResource(R.drawable.radar_selected);
					mScroll.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction())
							{
							case MotionEvent.ACTION_UP:
								imageArea.setImageResource(R.drawable.radar);
								break;
							}
							return false;
						}
					});
					break;
				case MotionEvent.ACTION_UP:
					imageArea.setImageResource(R.drawable.radar);
					break;
				}
				return false;
			}
		});

		relativeTaxi.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					imageTaxi.setImageResource(R.drawable.taxi_selected);
					mScroll.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction())
							{
							case MotionEvent.ACTION_UP:
								imageTaxi.setImageResource(R.drawable.taxi);
								break;
							}
							return false;
						}
					});
					break;
				case MotionEvent.ACTION_UP:
					imageTaxi.setImageResource(R.drawable.taxi);
					break;
				}
				return false;
			}
		});

		relativeNews.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					imageNews.setImageResource(R.drawable.news_selected);
					mScroll.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction())
							{
							case MotionEvent.ACTION_UP:
								imageNews.setImageResource(R.drawable.news);
								break;
							}
							return false;
						}
					});
					break;
				case MotionEvent.ACTION_UP:
					imageNews.setImageResource(R.drawable.news);
					break;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onClick(View v)
	{
		// values carries the Settings source for the radar analytics events below.
		Map<String, String> values = new HashMap<String, String>();
		values.put("Source", "Settings");
		switch (v.getId())
		{
		// Select address
		case R.id.image_ok:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard first, then starts the same lookup as the editor's Done action.
			imm.hideSoftInputFromWindow(etDestination.getWindowToken(), 0);
			new GetAddresses(mProgress).execute();
			break;

		// Clear destination point
		case R.id.image_cancel:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(etDestination.getWindowToken(), 0);
			mEditor = mPrefs.edit();
			// Only the enabled flag is cleared, along with "anotherCost"; the saved address and
			// coordinates remain in preferences, but onCreate ignores them while the flag is
			// false.
			mEditor.putBoolean("isDestinationEnabled", false);
			mEditor.putBoolean("anotherCost",false);
			mEditor.commit();
			etDestination.setText("");
			imageMoney.setImageResource(R.drawable.money_inactive);
			mTextAboutDestination.setText(R.string.txt_empty);
			imageMoney.setTag(new Boolean(false));
			isMoneyButtonEnable = false;
			// Performs the same map cleanup as manageLocationAddress, without adding a new marker
			// or moving the camera.
			MapElementsHelper.removePolyline(AsyncMap.getPolyline());
			// Hide cost and time layout
			if (StaticVar.sCostAndTimeLayout != null)
			{
				StaticVar.sCostAndTimeLayout.setVisibility(RelativeLayout.INVISIBLE);
				SizeUtils.setPadding(mMap, mRefreshMapButton);
			}
			if (StaticVar.sDestinyMarker != null)
			{
				StaticVar.sDestinyMarker.remove();
			}
			break;
		case R.id.relative_money:
			// Both conditions must hold: text in the field and isMoneyButtonEnable set. Only then
			// does this screen open TimeDistanceActivity and close itself.
			if (!etDestination.getText().toString().equals("") && isMoneyButtonEnable == true)
			{

				startActivity(new Intent(this, TimeDistanceActivity.class));
				finish();
			}
			break;
		case R.id.image_money:
			if (!etDestination.getText().toString().equals("") && isMoneyButtonEnable == true)
			{

				startActivity(new Intent(this, TimeDistanceActivity.class));
				finish();
			}
			break;
		case R.id.relative_news:
			// Every navigation tile starts its screen and then finishes this activity, so going
			// back does not return here.
			startActivity(new Intent(this, NewsActivity.class));
			finish();
			break;
		case R.id.image_news:
			startActivity(new Intent(this, NewsActivity.class));
			finish();
			break;
			case R.id.relative_area:
			Localytics.tagEvent("Radar Opened", values);
			startActivity(new Intent(this, NotifyActivity.class));
			finish();
			break;
		case R.id.image_area:
			Localytics.tagEvent("Radar Opened", values);
			startActivity(new Intent(this, NotifyActivity.class));
			finish();
			break;
		case R.id.relative_taxi:
			startActivity(new Intent(this, CallTaxiActivity.class));
			finish();
			break;
		case R.id.image_taxi:
			startActivity(new Intent(this, CallTaxiActivity.class));
			finish();
			break;

			
		}
	}
	
}
