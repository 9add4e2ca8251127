/*
 * Shows a list of map markers handed over in the starting intent and lets the user reorder it by
 * distance, time or cost before picking one. The list is sorted in place and the adapter holds the
 * same list, so notifyDataSetChanged() is all a sort needs to refresh the rows. Picking a row
 * returns that marker to the caller with RESULT_OK and closes the screen, while any back action
 * closes it without a result. The adapter builds each row with a provider icon, distance, time and
 * cost taken from the marker at that position.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinex.R;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.map.DistanceHelper;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.google.android.gms.maps.GoogleMap;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NearestCarsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Filled from the "list" extra; every sort, every row and every click reads this same list, so
	 * its order is the displayed order.
	 */
	private ArrayList<InfoMarker> mInfoMarkersList;
	private ImageButton buttonSortDistance, buttonSortTempo, buttonSortCost;
	private ArrayAdapter<InfoMarker> adapter;

	public static GoogleMap mMap;
	/**
	 * Marker that was tapped on the map before this screen opened; may be null when the extra is
	 * absent.
	 */
	private InfoMarker mClickedMarker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);
        
        // Registers this screen in a static field of CheckReservations, which thus holds a
        // reference to the activity.
        CheckReservations.sCurrentActivity = this;

        Intent i = getIntent();
        mInfoMarkersList = i.getParcelableArrayListExtra("list");
        mClickedMarker = i.getParcelableExtra("clickedMarker");
        
        // Resets a static flag in DistanceHelper each time this screen is created.
        DistanceHelper.isLayoutTimeAndCostClicked = false;
        
        buttonSortDistance = (ImageButton) findViewById(R.id.but_order_dist);
        buttonSortDistance.setOnClickListener(this);
        buttonSortTempo = (ImageButton) findViewById(R.id.but_order_temp);
        buttonSortTempo.setOnClickListener(this);
        buttonSortCost = (ImageButton) findViewById(R.id.but_order_cost);
        buttonSortCost.setOnClickListener(this);
        // Distance is marked as the active sort, but the list is shown in the order it arrived in
        // the intent until a button is pressed.
        buttonSortDistance.setSelected(true);
        
        populateListView(mInfoMarkersList);
        Localytics.tagEvent("Compare List Opened");
    }

	@Override
	public void onClick(View v) {
		// Each case highlights exactly one of the three buttons and sorts ascending by one float
		// value.
		switch (v.getId()) {
		case R.id.but_order_dist:
			buttonSortDistance.setSelected(true);
			buttonSortTempo.setSelected(false);
			buttonSortCost.setSelected(false);
			// Collections.sort is stable, so markers with equal distance keep their previous
			// relative order; with distances 3.2, 0.8 and 1.5 the list becomes 0.8, 1.5, 3.2.
			Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
		        @Override
		        public int compare (InfoMarker one, InfoMarker other) {
		        	// Float.compare rather than subtraction keeps NaN values in a defined position
		        	// (after all numbers) instead of breaking the ordering.
		        	return Float.compare(one.getDistanceFromMyLocation(), other.getDistanceFromMyLocation());
		        }
		    });
			// The adapter was built on this same list object, so no new adapter is needed after
			// the in-place sort.
			adapter.notifyDataSetChanged();
			Localytics.tagEvent("Compare By Distance");
			break;
		case R.id.but_order_temp:
			buttonSortDistance.setSelected(false);
			buttonSortTempo.setSelected(true);
			buttonSortCost.setSelected(false);
			Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
		        @Override
		        public int compare (InfoMarker one, InfoMarker other) {	        	
		        	// Equal times keep the order left by the previous sort, so switching from
		        	// distance to time breaks ties by distance.
		        	return Float.compare(one.getDriverTime(), other.getDriverTime());
		        }
		    });
			Localytics.tagEvent("Compare By Time");
			adapter.notifyDataSetChanged();
			break;
		case R.id.but_order_cost:
			buttonSortDistance.setSelected(false);
			buttonSortTempo.setSelected(false);
			buttonSortCost.setSelected(true);
			Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
		        @Override
		        public int compare (InfoMarker one, InfoMarker other) {
		        	// Cheapest first; ties keep the order left by the previous sort.
		        	return Float.compare(one.getDriverCost(), other.getDriverCost());
		        }
		    });
			Localytics.tagEvent("Compare By Cost");
			adapter.notifyDataSetChanged();
			break;
		}
	}
	
    private void populateListView(ArrayList<InfoMarker> mInfoMarkersList) {
        // Resource id 0 is never used because getView is overridden and inflates its own row
        // layout.
        adapter = new MyListAdapter(this, 0, mInfoMarkersList);
        ListView list = (ListView) findViewById(R.id.list_of_sorts);
        list.setAdapter(adapter);
        // Row clicks use the list index, which matches the sorted order because the adapter reads
        // the same list.
        list.setOnItemClickListener(this);
    }
    
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Position indexes the current, possibly re-sorted, list, so the marker returned is the
		// one shown in that row.
		InfoMarker iM = mInfoMarkersList.get(position);
		getPositionOfMarkerAndShowIt(iM);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.but_order_dist:
                    Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
                        @Override
                        public int compare (InfoMarker one, InfoMarker other) {
                            return Float.compare(one.getDistanceFromMyLocation(), other.getDistanceFromMyLocation());
                        }
                    });
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.but_order_temp:
                    Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
                        @Override
                        public int compare (InfoMarker one, InfoMarker other) {
                            return Float.compare(one.getDriverTime(), other.getDriverTime());
                        }
                    });
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.but_order_cost:
                    Collections.sort(mInfoMarkersList, new Comparator<InfoMarker>() {
                        @Override
                        public int compare (InfoMarker one, InfoMarker other) {
                            return Float.compare(one.getDriverCost(), other.getDriverCost());
                        }
                    });
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    private class MyListAdapter extends ArrayAdapter<InfoMarker> {
        public MyListAdapter(Context context, int textViewResourceId, ArrayList<InfoMarker> lista) {
            super(context, textViewResourceId, lista);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses a recycled row when one is offered; every field below is set again so no
            // value from the row's previous position survives, except the icon when the ID matches
            // no case.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.list_elem_sort, parent, false);
            }
            View view = itemView.findViewById(R.id.view);
            // The extra view appears only on the top row; GONE must be set explicitly because a
            // recycled top row may come back at another position.
            if(position == 0)view.setVisibility(View.VISIBLE);
            else view.setVisibility(View.GONE);

            int id = mInfoMarkersList.get(position).getProviderID();

            ImageView icon = (ImageView) itemView.findViewById(R.id.icon_label);

            // Several provider IDs share one icon; an ID with no case leaves the ImageView with
            // whatever image it already had.
            switch (id) {
                case 100:
                    icon.setImageResource(R.drawable.icon_car2go);
                    break;

                case 210:
                    icon.setImageResource(R.drawable.icon_enjoy);
                    break;
                case 220:
                    icon.setImageResource(R.drawable.icon_enjoy);
                    break;
                case 230:
                    icon.setImageResource(R.drawable.icon_enjoy);
                    break;

                case 310:
                    icon.setImageResource(R.drawable.icon_guidami);
                    break;
                case 320:
                    icon.setImageResource(R.drawable.icon_guidami);
                    break;
                case 330:
                    icon.setImageResource(R.drawable.icon_guidami);
                    break;
                case 340:
                    icon.setImageResource(R.drawable.icon_guidami);
                    break;
                case 350:
                    icon.setImageResource(R.drawable.icon_guidami);
                    break;

                case 400:
                    icon.setImageResource(R.drawable.icon_twist);
                    break;

                case 500:
                    icon.setImageResource(R.drawable.icon_bikemi);
                    break;

                case 600:
                    icon.setImageResource(R.drawable.icon_evai);
                    break;
                case 610:
                    icon.setImageResource(R.drawable.icon_evai);
                    break;
                case 620:
                    icon.setImageResource(R.drawable.icon_evai);
                    break;

                case 700:
                    icon.setImageResource(R.drawable.icon_eq);
                    break;

                case 800:
                    icon.setImageResource(R.drawable.icon_giraci);
                    break;

                case 900:
                    icon.setImageResource(R.drawable.icon_roma);
                    break;
                case 910:
                    icon.setImageResource(R.drawable.icon_roma);
                    break;
                case 920:
                    icon.setImageResource(R.drawable.icon_roma);
                    break;
                case 930:
                    icon.setImageResource(R.drawable.icon_roma);
                    break;

                case 1000:
                    icon.setImageResource(R.drawable.icon_romabike);
                    break;

                case 1100:
                    icon.setImageResource(R.drawable.icon_torinocar);
                    break;
                case 1110:
                    icon.setImageResource(R.drawable.icon_torinocar);
                    break;
                case 1120:
                    icon.setImageResource(R.drawable.icon_torinocar);
                    break;
                case 1130:
                    icon.setImageResource(R.drawable.icon_torinocar);
                    break;

                case 1400:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1410:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1420:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1430:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1440:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1450:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1460:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1470:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1480:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;
                case 1490:
                    icon.setImageResource(R.drawable.icon_drivenow);
                    break;

                case 1500:
                    icon.setImageResource(R.drawable.icon_sharengo);
                    break;

                case 1800:
                    icon.setImageResource(R.drawable.icon_zego);
                    break;

                case 1900:
                    icon.setImageResource(R.drawable.icon_uber);
                    break;

                case 2000:
                    icon.setImageResource(R.drawable.icon_apptaxi);
                    break;
            }
            
            TextView distance = (TextView) itemView.findViewById(R.id.text_distance_order_list);
            // Distance is passed as a float to the format string resource desc_dist_order_list.
            distance.setText(getString(R.string.desc_dist_order_list, mInfoMarkersList.get(position).getDistanceFromMyLocation()));

            TextView time = (TextView) itemView.findViewById(R.id.text_time_order_list);
            time.setText(String.format("%.0f", mInfoMarkersList.get(position).getDriverTime() / 60f));
            // Driver time is divided by 60 before formatting, so a value of 540 is shown as 9.
            time.setText(getString(R.string.desc_time_order_list, mInfoMarkersList.get(position).getDriverTime() / 60f));

            TextView cost = (TextView) itemView.findViewById(R.id.text_cost_order_list);
            // Two decimals using the default locale, so 3.456 becomes "3.46", or "3,46" where the
            // comma is the decimal separator.
            cost.setText(String.format("%.2f", mInfoMarkersList.get(position).getDriverCost()));

            return itemView;
        }

    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Stays false for the home and back-to-map items; only the shared OnMenuItem helper can
		// report true.
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// Both the home arrow and the back-to-map item go through onBackPressed, which
			// finishes without setting a result.
			onBackPressed();
			break;
		case R.id.action_backToMap:
			onBackPressed();
			break;
		default:
			// All other menu items are delegated to a helper shared with other screens.
			handled = OnMenuItem.context(this, item);
			break;
		}

		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// Finishing without setResult leaves the result at RESULT_CANCELED, so the caller receives
		// no marker.
		this.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}
	
	/**
	 * Returns the chosen marker to the caller under the "MARKER" key, then closes the list.
	 */
	private void getPositionOfMarkerAndShowIt(InfoMarker marker)
	{
		Intent i = new Intent();
		i.putExtra("MARKER", marker);
		// setResult is called before finish() so the caller receives RESULT_OK with the marker.
		setResult(RESULT_OK, i);
		// Closes the info window of the marker that opened this screen, if one was passed in.
		if(mClickedMarker != null) mClickedMarker.getMarker().hideInfoWindow();
		this.finish();
	}
}
