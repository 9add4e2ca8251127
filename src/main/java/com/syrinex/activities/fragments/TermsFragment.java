/*
 * A registration step that lists the services the user selected and lets them accept or decline
 * each service's terms through a dialog. When the fragment becomes visible, reloadContents gets
 * the service catalogue from the shared services connection, either at once or by observing it
 * until update fires. servicesReceived then splits the services into the done and ignored lists,
 * which the adapter reads to draw each row's checkbox. Closing a dialog moves that service between
 * the two lists and switches Next between a warning toast and goNext. goNext posts every choice,
 * refetches the user, marks registration completed and passes the opted-in ids to the activity.
 */
package com.syrinex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.RegistrationActivity;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.ServiceList.Service;
import com.syrinex.helpersJSON.ServiceRegistrationResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.utils.RichLinearLayout;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class TermsFragment extends RegistrationFragment implements TermsDialogFragment.OnTermsDialogDismissListener{
	
    /**
     * Set once onCreateView has built the adapter, so setUserVisibleHint knows whether it can
     * reload now or must leave it to onResume through requireReload.
     */
    private boolean viewHasLoaded = false;
    private RichLinearLayout mTermList;
    /**
     * Maps each displayed Service back to its numeric id from the catalogue, for the request
     * parameters and the opted-in id set; it is not cleared on reload, only overwritten.
     */
    private Map<Service, Integer> serviceMapping = new HashMap<Service, Integer>();
    /**
     * Backs the adapter directly, so it is cleared and refilled in place and then
     * notifyDataSetChanged is called rather than building a new list.
     */
    private List<Service> allServices = new LinkedList<Service>();
    /**
     * Accepted services; together with ignoredServices this decides each row's checkbox and which
     * endpoint each service is posted to.
     */
    private List<Service> doneServices = new LinkedList<Service>();
    private List<Service> ignoredServices = new LinkedList<Service>();
    private ServicesAdapter adapter;
    private boolean requireReload = false;
    private Button mNext, mSkip;
	
    @Override
    protected void toggleEditability() {    	
		// Only registration mode is supported; any other mode throws IllegalStateException.
		if(!isInRegistration()) throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
    }
  
    public static TermsFragment newInstance(boolean isInRegistration){
            Bundle args = new Bundle();
            args.putBoolean("in_registration", isInRegistration);
            TermsFragment fragment = new TermsFragment();
            fragment.setArguments(args);
            // The flag is stored in the arguments bundle and also set directly on the new
            // instance.
            fragment.setInRegistration(isInRegistration);
            return fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_syrinex_terms, container, false);
            viewHasLoaded = true;
            mTermList = (RichLinearLayout) root.findViewById(R.id.service_list);
            adapter = new ServicesAdapter(allServices);
            mTermList.setAdapter(adapter);
    		mNext = (Button) root.findViewById(R.id.welcome_next);
		    mSkip = (Button) root.findViewById(R.id.welcome_skip);
		    mSkip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	if(!isInRegistration()) throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
					getRegistrationActivity().onSkipRegistration();
				}
			});
		    mNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(getActivity(), R.string.registration_terms_button_alert, Toast.LENGTH_LONG).show();
				}
			});
		    // Next looks enabled, but with the off image and a toast-only listener until some
		    // service is accepted; onTermsDialogDismiss replaces this listener.
		    mNext.setEnabled(true);
		    mNext.setBackgroundResource(R.drawable.icon_next_off);
            return root;
    }
    
    /**
     * Sends one POST per accepted service, with the API token, the service id and the stored
     * shared password when one exists. On success the returned password is saved as that service's
     * login under the current username; on error it is only logged. The requests run independently
     * and nothing waits for them.
     */
    private void saveDoneServices() {
    	for (final Service s: doneServices) {
    		List<Param> params = new LinkedList<Param>();
    		params.add(new Param(getActivity().getString(R.string.registration_api_field_syrinex_api_token), Application.getInstance().getAccountConnection().getApiKey()));
    		params.add(new Param(getActivity().getString(R.string.registration_api_field_service), Integer.toString(serviceMapping.get(s))));
    		// The password field is sent only when the preference key is present.
    		if (Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).contains(Application.PREF_REGISTRATION_SHARED_PASSWORD))
    			params.add(new Param(getActivity().getString(R.string.registration_api_field_password), Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "")));
    		new AsyncTask<ServiceRegistrationResponse>(
    			getActivity(),
    			getActivity().getString(R.string.registration_api_base)+getActivity().getString(R.string.registration_api_service_register),
    			AsyncTask.HTTPMethod.POST,
    			ServiceRegistrationResponse.class
    		){
    			@Override
    			protected void doOnPostExecute(ServiceRegistrationResponse result) {
    				super.doOnPostExecute(result);
    				if (!result.isError()) {
    					Application.getInstance().getServiceConnection().setServiceLoginInfo(Application.getInstance().getServiceConnection().getServiceId(s.getName()),
    							Application.getInstance().getAccountConnection().getUser(getActivity()).user.username,
    							result.password,
    							false);
    				} else {
    					Log.e("REGISTRATION", "Error for service " + s.getName() + ": " + result.error);
    				}
    			}
    		}.execute(params.toArray(new Param[params.size()]));
    	}
    }
    
    /**
     * Sends one POST per declined service to the ignore endpoint; the response is not inspected
     * here.
     */
    private void saveIgnoredServices() {
    	for (final Service s: ignoredServices) {
    		List<Param> params = new LinkedList<Param>();
    		params.add(new Param(getActivity().getString(R.string.registration_api_field_syrinex_api_token), Application.getInstance().getAccountConnection().getApiKey()));
    		params.add(new Param(getActivity().getString(R.string.registration_api_field_service), Integer.toString(serviceMapping.get(s))));
    		new AsyncTask<RegistrationResponse>(
    			getActivity(),
    			getActivity().getString(R.string.registration_api_base)+getActivity().getString(R.string.registration_api_user_ignore_service),
    			AsyncTask.HTTPMethod.POST,
    			RegistrationResponse.class
    		).execute(params.toArray(new Param[params.size()]));
    	}
    }
    
	/**
	 * Starts the progress bar and fires every save request without waiting for them, then asks for
	 * the user asynchronously. The callback stores the COMPLETED_ONCE registration state and hands
	 * the ids of accepted services to the activity.
	 */
	private void goNext() {
		if(!isInRegistration()) throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
		final ProgressBar pb = getActivityProgressBar();
		pb.backgroundStarted();
		saveDoneServices();
		saveIgnoredServices();
		Application.getInstance().getAccountConnection().getAsyncUser(true, new Application.OnUserFetchedListener(){
			@Override
			public void onUserFetched(UserData user) {
				Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).edit().putString(Application.PREF_REGISTRATION_STATE, Application.RegistrationState.COMPLETED_ONCE.toString()).commit();
				Set<Integer> optedInServices = new HashSet<Integer>();
				for (Service s: doneServices) optedInServices.add(serviceMapping.get(s));
				// The fragment may be detached by the time the callback runs; the activity calls
				// are then skipped, but the captured progress bar is still ended.
				OnRegistrationStepEventListener activity = getActivity() != null ? getRegistrationActivity() : null;
				if(activity != null) {
					getRegistrationActivity().registerOptedInServices(optedInServices);
					getRegistrationActivity().refreshCurrentStep();
				}
				pb.backgroundEnded();
			}
		}, getActivity());
    }
    
	/**
	 * Rebuilds the lists from the catalogue, keeping only services whose id is in the user's
	 * selected_services. A service in ignored_services is ignored, one in user.services is done,
	 * and any other is also ignored, so unreviewed services start unchecked. Example: selected
	 * {3,5,7}, ignored {5}, done {3} gives 3 done, 5 and 7 ignored.
	 */
	private void servicesReceived(Map<Integer, Service> services) {
		allServices.clear();
		doneServices.clear();
		ignoredServices.clear();
		UserData user = Application.getInstance().getAccountConnection().getUser(getActivity());
		Set<Integer> alreadyIgnored = new HashSet<Integer>();
		for (Integer i: user.user.ignored_services) alreadyIgnored.add(i);
		Set<Integer> alreadyDone = new HashSet<Integer>();
		for (Integer i: user.services) alreadyDone.add(i);
		for (Map.Entry<Integer, Service> service: services.entrySet()) {
			for (Integer selected: user.user.selected_services) {
				if (service.getKey().equals(selected)) {
					allServices.add(service.getValue());
					serviceMapping.put(service.getValue(), service.getKey());
					if (alreadyIgnored.contains(selected)) ignoredServices.add(service.getValue());
					else if (alreadyDone.contains(selected)) doneServices.add(service.getValue());
					else ignoredServices.add(service.getValue());
				}
			}
		}				
		adapter.notifyDataSetChanged();
		// Ends the progress started in reloadContents.
		getActivityProgressBar().backgroundEnded();
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// A reload happens every time the page becomes visible, not just the first time.
    	if(isVisibleToUser) {
    		if(viewHasLoaded) reloadContents();
    		else requireReload = true;
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs a reload deferred because the page became visible before its view existed.
    	if(requireReload) reloadContents();
    }
    
	/**
	 * With no selected services there is nothing to review, so it goes straight to goNext.
	 * Otherwise it registers as observer before reading the cached catalogue, so a fetch that
	 * completes in between still triggers update. If the catalogue is already there, it
	 * unregisters and uses it at once.
	 */
	private void reloadContents() {
		requireReload = false;
		int[] selectedServices = Application.getInstance().getAccountConnection().getUser(getActivity()).user.selected_services;
		if (selectedServices == null || selectedServices.length <= 0) {
			goNext();
			return;
		}
		getActivityProgressBar().backgroundStarted();
		Application.ServicesConnection servicesConnection = Application.getInstance().getServiceConnection();
		servicesConnection.addObserver(this);
		// check if services are already fetched
		Map<Integer, Service> services = servicesConnection.getServices();
        if(services != null){
        	servicesConnection.deleteObserver(this);
        	servicesReceived(services);
        }
        
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
        // Reacts only to map data from the services connection, unregisters so each reload is
        // handled once, and reads the catalogue from the connection rather than from data.
        if (observable instanceof Application.ServicesConnection && data instanceof Map<?, ?>) {
        	Application.getInstance().getServiceConnection().deleteObserver(this);
        	servicesReceived(Application.getInstance().getServiceConnection().getServices());
        }
	}
	
	/**
	 * Draws one row per entry of allServices, with logo, bold name and checkbox.
	 */
	private class ServicesAdapter extends ArrayAdapter<Service>{
		public ServicesAdapter(List<Service> services) {
			super(getActivity(), R.layout.row_terms_service, services);
		}
		
		@SuppressWarnings("deprecation")
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) 
				v = LayoutInflater.from(getContext()).inflate(R.layout.row_terms_service, null);
		    final Service service = getItem(position);
		    if (service != null) {
		    	ImageView img = (ImageView) v.findViewById(R.id.icon_label);
		    	TextView  txt = (TextView) v.findViewById(R.id.text_label);
		    	ImageButton chk = (ImageButton) v.findViewById(R.id.checkbox);
		    	if (img != null) {
		    		// Builds the drawable name from the lower-cased service name with non-word
		    		// characters removed plus "_logo", e.g. "My Service!" gives myservice_logo.
		    		int identifier = getResources().getIdentifier(
		    				service.getName().toLowerCase().replaceAll("\\W", "")+"_logo",
		    				"drawable",
		    				getActivity().getPackageName()
		    		);
		    		// getIdentifier returns 0 when no such drawable exists, so a generic image is
		    		// shown.
		    		if (identifier == 0) identifier = R.drawable.book_done;
		    		img.setImageDrawable(getResources().getDrawable(identifier));
		    	}
		    	if (txt != null) {
		    		txt.setText(Html.fromHtml("<b>"+service.getName()+"</b>"));
		    	}
		    	if (chk != null) {
		    		// Only accepted services show a checked box; ignored and unlisted services
		    		// both show unchecked.
		    		if (doneServices.contains(service)) chk.setImageDrawable(getResources().getDrawable(R.drawable.apptheme_btn_check_on_holo_light));
		    		else if (ignoredServices.contains(service)) chk.setImageDrawable(getResources().getDrawable(R.drawable.apptheme_btn_check_off_holo_light));
		    		else chk.setImageDrawable(getResources().getDrawable(R.drawable.apptheme_btn_check_off_holo_light));
		    		chk.setEnabled(true);
		    		chk.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				TermsDialogFragment dialog = TermsDialogFragment.newInstance(service);
		    				// Targeting this fragment lets the dialog report its result back
		    				// through onTermsDialogDismiss.
		    				dialog.setTargetFragment(TermsFragment.this, 0);
		    				dialog.show(getFragmentManager(), "terms_dialog");
		    			}
		    		});
		    	}
		    }
		    return v;	
		}
		
	}
	
	@Override
	public void onTermsDialogDismiss(String serviceName, boolean accepted) {
		// Matches services by name ignoring case, and removes a match from both lists before
		// adding it to one, so repeated dialogs never list it twice.
		for (Service s: allServices) {
			if (s.getName().equalsIgnoreCase(serviceName)) {
				doneServices.remove(s);
				ignoredServices.remove(s);
				if (accepted) doneServices.add(s);
				else ignoredServices.add(s);
			}
		}
		adapter.notifyDataSetChanged();
		// Next starts goNext only while at least one service is accepted; otherwise it keeps
		// showing the warning toast.
		if(doneServices.size() > 0){
            mNext.setBackgroundResource(R.drawable.icon_next_on);
            mNext.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	goNext();
                    }
            });
		} else {
            mNext.setBackgroundResource(R.drawable.icon_next_off);
            mNext.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
            			Toast.makeText(getActivity(), R.string.registration_terms_button_alert, Toast.LENGTH_LONG).show();
                    }
            });
		}
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Analytics are recorded each time the page's menu becomes visible during registration.
		if(menuVisible && isInRegistration()){
			RegistrationActivity.registerAnalytics("Step", "Fourth Page");
			Localytics.tagEvent("Fourth Registration Step");
		}
	}
	
}
