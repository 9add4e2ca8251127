/*
 * Loads a news list from the remote API and shows it in a ListView. onCreate starts the request
 * through APIConnect and then polls it on the main thread with a Handler every 100 ms until it
 * reports success or about ten seconds pass. A finished response is classified by searching its
 * text for "error" or "success", and only the latter is parsed with Gson into the news list that
 * backs the adapter. The menu offers only a way back, which finishes the screen.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.adapters.NewsListAdapter;
import com.syrinex.connection.APIConnect;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.helpersJSON.News;
import com.syrinex.helpersJSON.Response;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class NewsActivity extends Activity {
	
	private ProgressBar mProgress;
	
	private ListView listView;
	
	/**
	 * Stays null unless a "success" response parses; the adapter is built with whatever value it
	 * has.
	 */
	private List<News> mNewsList;
	private NewsListAdapter mNewsListAdapter;
	
	/**
	 * Counts failed polls; only the Runnable in onCreate changes it, and it is set back to 0 when
	 * polling stops.
	 */
	private int waitingTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);
        
        CheckReservations.sCurrentActivity = this;
		
		mProgress = (ProgressBar) findViewById(R.id.progressBar);

		final APIConnect connect = new APIConnect();
		// The request runs through APIConnect, which is given the progress bar; the body is built
		// by MethodsJSON for this context.
		connect.ConnectNew("https://api.mobility.example/api/",
				MethodsJSON.generateNewsJSON(this), mProgress);
		
		// poll every 100 ms until the request finishes or about 100 attempts have passed
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {	
				if(!connect.isSuccess()) {
					// The first check runs at once; failed checks 1 to 100 repost with a 100 ms
					// delay and check 101 stops, about ten seconds in all, without any message to
					// the user.
					if(++waitingTime > 100) {
						handler.removeCallbacks(this);						
						waitingTime = 0;
					} else handler.postDelayed(this, 100);
				} else {
					handler.removeCallbacks(this);
					waitingTime = 0;
		    		
					Gson gson = new GsonBuilder().setPrettyPrinting().create();
					String resp = connect.getData();			
			    		
					if (resp == null) {
						Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
					} else if (resp.contains("error")) {
						Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
					} else if (resp.contains("success")) {
						try {
							// A parse failure is swallowed and leaves mNewsList unchanged.
							Response response = gson.fromJson(resp,Response.class);
							mNewsList = response.getData().getNewsList();
						} catch (Exception e) {
						}
					}
					
					// searching views
					listView = (ListView) findViewById(R.id.listView_news);
					
					// Runs after every successful request, including the error branches, so the
					// list view is always given an adapter once the request completes.
					mNewsListAdapter = new NewsListAdapter(getBaseContext(), R.layout.list_elem_news, mNewsList);
					listView.setAdapter(mNewsListAdapter);
				}
			}
		}, 0);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    int itemId = item.getItemId();
	    switch (itemId) {
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    case R.id.action_backToMap:
	        onBackPressed();
	        break;
	    default:
	        break;
	    }
	    // Returning false for every item, including the ones handled above, leaves further
	    // dispatch to the framework.
	    return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_back_to_map, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The settings item is consumed with no action; other items go to the default handling.
	    if (item.getItemId() == R.id.action_settings) {
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}	
}
