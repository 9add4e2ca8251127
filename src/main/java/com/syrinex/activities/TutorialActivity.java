/*
 * Shows a paged tutorial of full-screen images, advanced by taps or swipes. onCreate reads the
 * screen size and starts DownloadImageUrls, which posts a JSON request to get a list of image
 * URLs. If the list arrives, DownloadImageTask fetches each image that is not cached, scales it to
 * the screen and stores it by index. Otherwise the slides come from images already cached. Either
 * path ends by giving counterImages to a PlaceSlidesFragmentAdapter. Leaving the tutorial opens
 * MainActivity unless it was started from the map.
 */
package com.syrinex.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.adapters.PlaceSlidesFragmentAdapter;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.helpersJSON.Response;
import com.syrinex.utils.Cashing;
import com.syrinex.utils.CheckReservations;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class TutorialActivity extends FragmentActivity {
	PlaceSlidesFragmentAdapter mAdapter;
	Button mSkipButton;
	ViewPager mPager;
	CirclePageIndicator mIndicator;
	private ProgressDialog progDialog;
	private List<Bitmap> mImagesList;
	/**
	 * Screen size in pixels; each downloaded bitmap is scaled to exactly this size.
	 */
	int width, height;
	/**
	 * Number of slides available; written on the background threads and read in onPostExecute to
	 * size the pager adapter.
	 */
	int counterImages;
	/**
	 * From the "mapOpened" extra; when true, leaving the tutorial does not start MainActivity.
	 */
	private boolean isMapOpened;
	/**
	 * Time of the last back press in whole seconds, with -1 meaning none yet.
	 */
	private int lastBackPressed = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMapOpened = getIntent().getBooleanExtra("mapOpened", false);
		setContentView(R.layout.activity_tutorial);
		CheckReservations.sCurrentActivity = TutorialActivity.this;
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
		// onPostExecute is delivered on the main thread only after onCreate returns, so the pager,
		// indicator and skip button below are bound by the time it uses them.
		new DownloadImageUrls(MethodsJSON.generateTutorial(this, width, height), "https://api.tutorial-host.example/api/").execute();

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		
		gestureDetector = new GestureDetector(
				TutorialActivity.this, new TapGestureListener());
		
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the pager still receive the touch, so swiping keeps working
				// while the detector watches for taps.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});	
		
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps pageCount in step with swipes, so tap-advancing continues from the visible
				// page; the last page changes the button text to close.
				pageCount = position;
				if (pageCount == mAdapter.getCount() - 1) {
					mSkipButton.setText(getString(R.string.close));
				} else {
					mSkipButton.setText(getString(R.string.skip));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		mSkipButton = (Button) findViewById(R.id.skip_button);
		mSkipButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isMapOpened)
					startActivity(new Intent(TutorialActivity.this.getBaseContext(),
						MainActivity.class));

				// Recycles the bitmaps held in mImagesList before leaving.
				for (Bitmap b:mImagesList) {
					b.recycle();
				}

				finish();
			}
		});
		Localytics.tagEvent("Tutorial Opened");
	}

	/**
	 * Shows a 0–100 bar that cannot be dismissed by the user, so it stays up while the images
	 * load.
	 */
	private void createPercentageProgress() {
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(100);
		progDialog.setMessage(getString(R.string.tutorial_loading_images));
		progDialog.setCancelable(false);
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.show();
	}

	/**
	 * progDialog is null until createPercentageProgress has run.
	 */
	public void setDialogProgress(int progress) {
		progDialog.setProgress(progress);
	}	
	
	public class DownloadImageUrls extends AsyncTask<Void, Integer, List<String>> {
		private String JSON;
		private String URL;
		private boolean fromCache = false;
		public DownloadImageUrls(String JSON, String url) {
			this.JSON = JSON;
			URL = url;
		}

		@Override
		protected void onPreExecute() {
			createPercentageProgress();
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			 List<String> imageUrls = null;
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);			    
			    nameValuePairs.add(new BasicNameValuePair("json", JSON));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    String result = EntityUtils.toString(response.getEntity());

				if(result == null){					
					Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
					imageUrls = null;
				}				
				else if(result.contains("error")){
					Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
					imageUrls = null;
				}
				else if(result.contains("success")){
					Gson gson = new Gson();
					Response resp = gson.fromJson(result, Response.class);
					imageUrls = resp.getData().getTutorialImagesList();					
				}
					
			} catch (Exception e) {
			}
			// With no URL list, counts cached images from index 0 up to the first missing index,
			// adding 7 to the bar for each; for example, 5 cached images leave the bar at 35.
			if (imageUrls == null) {
				new Cashing(getBaseContext());
				int progress = 0;
				mImagesList = new ArrayList<Bitmap>();
				counterImages = 0;
				// Count the images already stored in the cache
				while (Cashing.isImageExist(counterImages, null)) {
						counterImages++;
						
						setDialogProgress(progress += 7);
				}
				fromCache = true;
			}
			
			return imageUrls;
		}

		@Override
		protected void onPostExecute(List<String> result) {

			// DownloadImageTask dismisses the dialog itself, so this method dismisses it only on
			// the cache path.
			if (result!= null) {
				new DownloadImageTask().execute(result);
			} else {
				if (!fromCache) {
					Toast.makeText(getBaseContext(), R.string.internet_error,
							Toast.LENGTH_LONG).show();
				} else if (counterImages == 0) {
					Toast.makeText(getBaseContext(), R.string.internet_error,
							Toast.LENGTH_LONG).show();
					if (isMapOpened) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								finish();
							}
						});
						
					}

				} else {
					// Builds the slides from the cached images without any network access.
					mAdapter = new PlaceSlidesFragmentAdapter(
							getSupportFragmentManager(), counterImages);
					mPager.setAdapter(mAdapter);
					mIndicator.setViewPager(mPager);				
								
					mSkipButton.setVisibility(View.VISIBLE);
				}
				progDialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	
	private class DownloadImageTask extends
			AsyncTask<List<String>, Void, Boolean> {
		List<String> imagesList;
		private int progress;
		public DownloadImageTask() {
		}

		@Override
		protected void onPreExecute() {
			// Resets the bitmap list and the progress bar before the downloads begin.
			mImagesList = new ArrayList<Bitmap>();
			progress = 0;
			new Cashing(getBaseContext());
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(List<String>... params) {
			imagesList = params[0];
			counterImages = 0;
			for (int i = 0; i < imagesList.size(); i++) {
				try {
					String urldisplay = imagesList.get(i).replace(" ", "%20");
					// The cache is keyed by list position, so image i that is already stored is
					// counted without being downloaded.
					if (Cashing.isImageExist(i, null)) {
						counterImages++;

						// Integer step: 7 images give 14 each, so the bar ends at 98 rather than
						// 100.
						setDialogProgress(progress += 100/imagesList.size());
					} else {
						InputStream in = new java.net.URL(urldisplay)
								.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						bitmap = Bitmap.createScaledBitmap(bitmap, width,
								height, false);

						setDialogProgress(progress += 100/imagesList.size());
						// The scaled copy is stored under index i and then recycled, because the
						// slides are built from the stored images.
						Cashing.saveToInternalSorage(bitmap, i, null);
						counterImages++;
						bitmap.recycle();
					}
				}catch (OutOfMemoryError e){
					break;
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// True whenever the list is non-empty, even if some downloads failed; counterImages
			// decides how many slides are shown.
			return (imagesList.size() > 0) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progDialog.dismiss();
			if (result) {
				mAdapter = new PlaceSlidesFragmentAdapter(
						getSupportFragmentManager(), counterImages);
				mPager.setAdapter(mAdapter);
				mIndicator.setViewPager(mPager);
				mIndicator.setFillColor(0xff000000);		
				mIndicator.setStrokeColor(0xff000000);
				
				mSkipButton.setVisibility(View.VISIBLE);
				

				Toast.makeText(getApplicationContext(), R.string.tutorial_instruction, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private int pageCount = 0;

	private GestureDetector gestureDetector;
	
	private final class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Each confirmed tap advances one page. Going past the last page closes the tutorial,
			// opening MainActivity unless it came from the map.
			pageCount++;

			// pageCount is shared with onPageSelected. The isFinishing check stops a second tap on
			// the last page from starting MainActivity again while the activity is already
			// closing.
			if (pageCount < mAdapter.getCount()){
				mPager.setCurrentItem(pageCount);
			}
			else if (!isFinishing()) {
				if(!isMapOpened)
					startActivity(new Intent(TutorialActivity.this.getBaseContext(),
						MainActivity.class));
				finish();
			}
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		

		// Leaving needs two presses within about two seconds: a press at second 100 shows the
		// toast, and one at second 102 exits because 2 is not greater than 2. A press at 103
		// instead shows the toast again and restarts the timer.
		if(lastBackPressed == -1 || 
				System.currentTimeMillis()/1000-lastBackPressed > 2){
			lastBackPressed = (int)(System.currentTimeMillis()/1000);
			Toast.makeText(TutorialActivity.this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
			
		}
		else{

			// Also closes the login screen held in BookingLoginActivity.activity, if one is set.
			if(BookingLoginActivity.activity != null){
				BookingLoginActivity.activity.finish();
			}
			finish();
		}
	}
}
