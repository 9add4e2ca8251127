/*
 * The activity is the first registration screen. It waits for the application's service map to
 * arrive and, in parallel, fetches a country and town list over HTTP; then it lets the user pick a
 * town and tick services to opt into. Picking a country rebuilds the town list, and picking a town
 * splits the registerable services into those the town lists and the rest, preselecting default-on
 * ones. The number of ticked services locks or unlocks the redeem field. Next saves the choices to
 * a private preferences file and opens RegistrationActivity, while Skip and Back show a leaving
 * dialog.
 */
package com.syrinex.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.fragments.LeavingRegistrationFragment;
import com.syrinex.helpersJSON.ServiceList;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RichLinearLayout;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Implements Observer so the application's services connection can hand over its service map when
 * it arrives after onStart has already run.
 */
public class WelcomeActivity extends FragmentActivity implements Observer {
	private Spinner mCountry;
	private Spinner mTown;
	private EditText mRedeem;

	/**
	 * Kept so the anonymous CountDownTimer in onStart can give Toast the activity as its context,
	 * since inside that class `this` is the timer.
	 */
	private FragmentActivity activity = this;

	private TextView mServicesLabel;
	private TextView mNonServicesLabel;
	private RichLinearLayout mServices;
	private RichLinearLayout mNonServices;
	private Button mNext;
    private Button mSkip;

	private ProgressBar mWaitOverlay;

	/**
	 * Each flag swallows the first callback its spinner delivers after onResume attaches the
	 * listener, whether a selection or nothing-selected. The flags are never reset, so only that
	 * very first callback is ignored.
	 */
	private boolean firstSelectionCountry = true;
	private boolean firstSelectionCity = true;

	/**
	 * Wraps the towns field itself, so updateTownList must change that list in place and then
	 * notify; assigning a new list to the field would leave the adapter showing the old one.
	 */
	private class TownAdapter extends ArrayAdapter<ServiceList.Country.Town> {
		public TownAdapter() {
			super(WelcomeActivity.this, R.layout.list_elem_simple, towns);
		}
	}

	TownAdapter townAdapter;

	private class CountryAdapter extends ArrayAdapter<ServiceList.Country> {
		public CountryAdapter() {
			super(WelcomeActivity.this, R.layout.list_elem_simple, countries);
		}
	}

	CountryAdapter countryAdapter;

	/**
	 * Keyed by service id and filled only with registerable services by servicesReceived; a put
	 * with an existing id replaces that entry.
	 */
	private SparseArray<ServiceList.Service> allServices = new SparseArray<ServiceList.Service>();

	private List<ServiceList.Country> countries = new ArrayList<ServiceList.Country>();
	private List<ServiceList.Country.Town> towns = new ArrayList<ServiceList.Country.Town>();
	private List<ServiceList.Service> services = new ArrayList<ServiceList.Service>();
	private List<ServiceList.Service> nonServices = new ArrayList<ServiceList.Service>();
	/**
	 * Ticked services from both lists: rebuilt for each town by updateServiceList, changed by the
	 * row checkboxes, and read by toggleRedeem and onNextClick.
	 */
	private List<ServiceList.Service> selectedServices = new ArrayList<ServiceList.Service>();

	@Override
	public void update(Observable observable, Object data) {
		// Only Map notifications count; the map itself is re-read from the connection rather than
		// taken from data.
		if (observable instanceof Application.ServicesConnection) {
			if (data instanceof  Map) {
				// The observer detaches on the first Map delivery, so servicesReceived runs once
				// per registration.
				Application.getInstance().getServiceConnection().deleteObserver(this);

				servicesReceived(Application.getInstance().getServiceConnection().getServices());
			}
		}
	}

	/**
	 * Two instances share this row layout, one over services and one over nonServices, and both
	 * read and write the shared selectedServices list.
	 */
	private class ServicesAdapter extends ArrayAdapter<ServiceList.Service> {
		public ServicesAdapter(List<ServiceList.Service> services) {
			super(WelcomeActivity.this, R.layout.row_registration_service, services);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row when the list gives one and inflates a new one otherwise.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.row_registration_service, null);
			}

			ServiceList.Service p = getItem(position);

			if (p != null) {
				final ImageView img = (ImageView) v.findViewById(R.id.icon_label);
				final TextView txt = (TextView) v.findViewById(R.id.text_label);
				final CheckBox chk = (CheckBox) v.findViewById(R.id.checkbox);
				if (img != null) {
					// Builds the drawable name from the service name: lower-case it, strip
					// non-word characters, and append "_logo", so "My Service!" becomes
					// "myservice_logo". getIdentifier returns 0 when no such drawable exists,
					// which falls back to book_done.
					int id = getResources().getIdentifier(p.getName().toLowerCase().replaceAll("\\W", "") + "_logo", "drawable", getPackageName());
					if (id == 0) {
						id = R.drawable.book_done;
					}
					img.setImageDrawable(getResources().getDrawable(id));
				}
				if (txt != null) {
					txt.setText(Html.fromHtml(p.getText()));
				}
				if (chk != null) {
					chk.setSelected(selectedServices.contains(p));
					// The tag holds the row's position, so the listener looks up whichever item
					// the recycled row currently shows.
					chk.setTag(position);
					// The listener is replaced before setChecked below, so that call can only
					// reach this row's item. Because the checked state then matches
					// selectedServices, it neither adds nor removes anything.
					chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
							ServiceList.Service service = getItem((Integer) compoundButton.getTag());
							boolean alreadyIn = selectedServices.contains(service);

							// The alreadyIn guards keep repeated callbacks from duplicating
							// entries or re-running toggleRedeem.
							if (isChecked) {
								if (!alreadyIn) {
									selectedServices.add(service);
									toggleRedeem();
								}
							} else {
								if (alreadyIn) {
									selectedServices.remove(getItem((Integer) compoundButton.getTag()));
									toggleRedeem();
								}
							}
						}
					});

					chk.setChecked(selectedServices.contains(getItem(position)));
				}
			}

			return v;
		}
	}

	ServicesAdapter servicesAdapter, nonServicesAdapter;

	/**
	 * Unlocks the redeem field once the selection count reaches the integer resource. With a
	 * minimum of 3, ticking the third service enables it, and unticking one of the three disables
	 * it again. The text is cleared on each transition, so locking discards any typed code.
	 */
	private void toggleRedeem() {
		if (selectedServices.size() >= getResources().getInteger(R.integer.minimum_services_for_redeem)) {
			if (!mRedeem.isEnabled()) {
				mRedeem.setEnabled(true);
				mRedeem.getText().clear();
				mRedeem.setHint(R.string.redeem_hint);
			}
		} else {
			if (mRedeem.isEnabled()) {
				mRedeem.setEnabled(false);
				mRedeem.getText().clear();
				mRedeem.setHint(R.string.locked_redeem_hint);
			}
		}
	}

	/**
	 * Copies into the adapter's backing list and picks the first country whose short name matches
	 * default_country, ignoring case, or index 0 if none matches. It expects at least one country,
	 * because the selected item is dereferenced afterwards.
	 */
	private void updateCountryList(List<ServiceList.Country> countries) {
		this.countries.clear();
		this.countries.addAll(countries);

		countryAdapter.notifyDataSetChanged();

		int selectedCountry = 0;
		for (int i = 0; i < countryAdapter.getCount(); ++ i) {
			ServiceList.Country item = countryAdapter.getItem(i);
			if (item.getState_short_name().equalsIgnoreCase(getString(R.string.default_country))) {
				selectedCountry = i;
				break;
			}
		}

		// The selection is moved only when it differs; the town list is rebuilt explicitly on the
		// next step either way.
		if (countryAdapter.getPosition((ServiceList.Country) mCountry.getSelectedItem()) != selectedCountry) {
			mCountry.setSelection(selectedCountry, true);
		}

		updateTownList(((ServiceList.Country) mCountry.getSelectedItem()).getTowns());
	}

	/**
	 * Follows the same pattern for towns: default_town is chosen by name, ignoring case, or index
	 * 0 if none matches. The selected town then drives the service split.
	 */
	private void updateTownList(List<ServiceList.Country.Town> town) {
		this.towns.clear();
		this.towns.addAll(town);
		townAdapter.notifyDataSetChanged();

		int selectedCity = 0;
		for (int i = 0; i < townAdapter.getCount(); ++ i) {
			ServiceList.Country.Town item = townAdapter.getItem(i);
			if (item.getName().equalsIgnoreCase(getString(R.string.default_town))) {
				selectedCity = i;
				break;
			}
		}

		mTown.setSelection(selectedCity, true);

		updateServiceList((ServiceList.Country.Town) mTown.getSelectedItem());
	}

	/**
	 * Resets the selection and partitions allServices by whether the town's services contain each
	 * id. For example, services {1, 2, 3} and a town listing [2] give services [2] and nonServices
	 * [1, 3]. Default-on services from both groups are then preselected, so changing town drops
	 * any manual ticks.
	 */
	private void updateServiceList(ServiceList.Country.Town city) {
		services.clear();
		nonServices.clear();
		selectedServices.clear();

		List<ServiceList.Service> s = new ArrayList<ServiceList.Service>();
		List<ServiceList.Service> ns = new ArrayList<ServiceList.Service>();

		for (int i = 0; i < allServices.size(); ++i) {
			int id = allServices.keyAt(i);
			ServiceList.Service sr = allServices.get(id);

			if (sr != null) {
				if (city.getServices().contains(id)) {
					s.add(sr);
				} else {
					ns.add(sr);
				}
			}
		}

		services.addAll(s);
		// Each caption is hidden when its group is empty.
		if (!s.isEmpty()) {
			mServicesLabel.setVisibility(View.VISIBLE);
		} else {
			mServicesLabel.setVisibility(View.GONE);
		}

		nonServices.addAll(ns);
		if (!ns.isEmpty()) {
			mNonServicesLabel.setVisibility(View.VISIBLE);
		} else {
			mNonServicesLabel.setVisibility(View.GONE);
		}

		for (int i = 0; i < services.size(); ++i) {
			ServiceList.Service sr = services.get(i);

			if (sr != null && sr.isDefaultOn()) {
				selectedServices.add(sr);
			}
		}
		for (int i = 0; i < nonServices.size(); ++i) {
			ServiceList.Service sr = nonServices.get(i);

			if (sr != null && sr.isDefaultOn()) {
				selectedServices.add(sr);
			}
		}

		// Runs after the defaults are added, so the redeem lock matches the preselected count
		// before the rows redraw.
		toggleRedeem();

		servicesAdapter.notifyDataSetChanged();
		nonServicesAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// A logged-in account goes straight to RegistrationActivity; finish does not return, so
		// the rest of the setup still runs. Otherwise any NO_OPTIN flag left in preferences is
		// removed.
		Application.AccountConnection ac = Application.getInstance().getAccountConnection();

		SharedPreferences values = getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE);
		if (ac.isLogged()) {
			startActivity(new Intent(this, RegistrationActivity.class));
			finish();
		} else {
			values.edit().remove("com.syrinex.REGISTRATION.NO_OPTIN").apply();
		}

		setContentView(R.layout.activity_welcome);

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
		}

		mWaitOverlay = new ProgressBar(findViewById(R.id.wait_overlay));

		// The adapters wrap the field lists and must exist before the spinners and the update
		// methods use them.
		countryAdapter = new CountryAdapter();
		townAdapter = new TownAdapter();

		servicesAdapter = new ServicesAdapter(services);
		nonServicesAdapter = new ServicesAdapter(nonServices);

		mCountry = (Spinner) findViewById(R.id.country);
		mTown = (Spinner) findViewById(R.id.town);
		mServicesLabel = (TextView) findViewById(R.id.welcome_service_caption);
		mServices = (RichLinearLayout) findViewById(R.id.service_list);
		mNonServicesLabel = (TextView) findViewById(R.id.welcome_non_present_services_caption);
		mNonServices = (RichLinearLayout) findViewById(R.id.non_present_service_list);
		mRedeem = (EditText) findViewById(R.id.redeem);
		mNext = (Button) findViewById(R.id.welcome_next);
        mSkip = (Button) findViewById(R.id.welcome_skip);

		// The spinners and Next stay disabled until servicesReceived enables them, while Skip is
		// usable at once.
		mCountry.setEnabled(false);
		mTown.setEnabled(false);
		mServicesLabel.setVisibility(View.GONE);
		mNonServicesLabel.setVisibility(View.GONE);
		mNext.setEnabled(false);
        mSkip.setEnabled(true);

		mCountry.setAdapter(countryAdapter);
		mTown.setAdapter(townAdapter);

		mServices.setAdapter(servicesAdapter);
		mNonServices.setAdapter(nonServicesAdapter);

		Localytics.tagEvent("Welcome Page Opened");
	}

	/**
	 * Keeps only registerable services and then re-splits the current town's lists. It ends one of
	 * the overlay counts started in onStart.
	 */
	private void servicesReceived(Map<Integer, ServiceList.Service> services) {
		for (Map.Entry<Integer, ServiceList.Service> entry : services.entrySet()) {
			if (entry.getValue().isRegisterable()) {
				allServices.put(entry.getKey(), entry.getValue());
			}
		}
		// The country list may have come first: its town's lists were then built without services.
		if (mTown.getSelectedItem() != null) {
			updateServiceList((ServiceList.Country.Town) mTown.getSelectedItem());
		}

		mNext.setEnabled(true);
		mCountry.setEnabled(true);
		mTown.setEnabled(true);

		mWaitOverlay.backgroundEnded();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The observer is added before getServices is read, so a map delivered between the two
		// calls is not missed. If a map is already present, the observer is removed and the map is
		// handled at once.
		mWaitOverlay.backgroundStarted();

		Application.ServicesConnection sc = Application.getInstance().getServiceConnection();
		sc.addObserver(this);
		Map<Integer, ServiceList.Service> s = sc.getServices();
		if (s != null) {
			sc.deleteObserver(this);

			servicesReceived(s);
		}

		// Each backgroundStarted in this method is paired with one backgroundEnded: one in
		// servicesReceived and one in doOnPostExecute.
		mWaitOverlay.backgroundStarted();
		(new AsyncTask<ServiceList>(mWaitOverlay, getString(R.string.registration_api_base) + getString(R.string.registration_api_services),
				AsyncTask.HTTPMethod.GET, ServiceList.class, true) {
			@Override
			protected void doOnPostExecute(ServiceList result) {
				super.doOnPostExecute(result);

				// The parsed result is used directly, and updateCountryList cascades into the town
				// and service lists.
				updateCountryList(result.getCountries());

				mWaitOverlay.backgroundEnded();

				// A single 2000 ms countdown whose 1000 ms ticks do nothing; the toast appears
				// about two seconds after the lists load.
				new CountDownTimer(2000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						Toast toast = Toast.makeText(activity, R.string.select_only_new_services, Toast.LENGTH_LONG);
						toast.show();
					}
				}.start();
			}
		}).execute(new Param[0]);

		// Records the SHOWN registration state each time the screen starts.
		SharedPreferences values = getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE);
		values.edit().putString("com.syrinex.REGISTRATION.STATE", Application.RegistrationState.SHOWN.toString()).apply();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!firstSelectionCountry) {
					updateTownList(countryAdapter.getItem(position).getTowns());
				} else {
					firstSelectionCountry = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (!firstSelectionCountry) {
					// A nothing-selected callback after the first one forces the first entry back
					// into place.
					mCountry.setSelection(0);
				} else {
					firstSelectionCountry = false;
				}
			}
		});

		mTown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!firstSelectionCity) {
					updateServiceList(townAdapter.getItem(position));
				} else {
					firstSelectionCity = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (!firstSelectionCity) {
					mTown.setSelection(0);
				} else {
					firstSelectionCity = false;
				}
			}
		});
	}

	/**
	 * Gathers the ids of ticked registerable services as strings. An empty set stores NO_OPTIN as
	 * true instead of a set, leaving any earlier OPTIN_SERVICES value as it was. The redeem text
	 * is always stored, even when empty, but the event is logged only for non-empty text. A town
	 * must be selected, because its id is saved as CITY.
	 */
	public void onNextClick(View v) {
		Set<String> optinServices = new HashSet<String>();

		for (int i = 0; i < allServices.size(); ++i) {
			int id = allServices.keyAt(i);
			ServiceList.Service sr = allServices.get(id);

			if (sr != null && selectedServices.contains(sr)) {
				optinServices.add(Integer.toString(id));
			}
		}

		SharedPreferences values = getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE);
		SharedPreferences.Editor editor = values.edit();

		if (optinServices.isEmpty()) {
			editor.putBoolean("com.syrinex.REGISTRATION.NO_OPTIN", true);
		} else {
			editor.putStringSet("com.syrinex.REGISTRATION.OPTIN_SERVICES", optinServices);
		}

		if (mRedeem.getText().length() > 0) {
			Localytics.tagEvent("Friend Code Used");
		}

		editor.putString("com.syrinex.REGISTRATION.PREF_REGISTRATION_REDEEM", mRedeem.getText().toString());

		editor.putString("com.syrinex.REGISTRATION.CITY", Integer.toString(((ServiceList.Country.Town) mTown.getSelectedItem()).getId()));

		editor.apply();

		Intent intent = new Intent(this, RegistrationActivity.class);
		startActivity(intent);

		// Finishing removes the welcome screen, so Back from the next screen does not return here.
		finish();
	}

	public void onSkipClick(View v) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Step", "Welcome Page");
        Localytics.tagEvent("Skip Registration Alert", attributes);

		new LeavingRegistrationFragment().show(getSupportFragmentManager(), "skipDialog");
	}

    /**
     * Back shows the same leaving dialog as Skip and does not call super, so the key alone never
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Step", "Welcome Page");
        Localytics.tagEvent("Skip Registration Alert", attributes);

        new LeavingRegistrationFragment().show(getSupportFragmentManager(), "skipDialog");
    }

	/**
	 * Returning false here keeps the options menu from being shown, and the next method reports
	 * that no menu item was handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}
}
