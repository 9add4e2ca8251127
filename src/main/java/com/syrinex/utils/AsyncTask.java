/*
 * Runs one HTTPS request off the UI thread and turns the JSON answer into an object of resultType.
 * doInBackground sends the Param pairs as a query string for GET or as a form-encoded body
 * otherwise. It retries until an answer with status 200, 400 or 404 parses or the max_api_retry
 * attempts run out, and on 401 or 403 it asks Application to log out and cancels. On the UI thread
 * a null result shows a service-unavailable dialog, and any other result goes to doOnPostExecute,
 * the hook subclasses override along with doOnPreExecute.
 */
package com.syrinex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.syrinex.Application;
import com.syrinex.R;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is used for asychronous download of data from the server.
 */
public class AsyncTask<T> extends android.os.AsyncTask<Param, Void, T> {

	public static enum HTTPMethod {GET, POST}

	private final URL url;
	private final HTTPMethod method;
	private final ProgressBar progressBar;
	private final Class<T> resultType;
	/**
	 * With true and an Activity as ctx, the OK button of the failure dialog finishes that
	 * Activity.
	 */
	private final boolean closeOnFail;
	private final Context ctx;
	public static final GsonBuilder gson = new GsonBuilder();

	public AsyncTask(Context ctx, String url,
					 HTTPMethod method, Class<T> resultType) {
		this(ctx, null, url, method, resultType, true);
	}

	public AsyncTask(ProgressBar progressBar, String url,
							HTTPMethod method, Class<T> resultType, boolean closeOnFail) {
		// The ProgressBar must have a view, since its getContext reads the context from that view.
		this(progressBar.getContext(), progressBar, url, method, resultType, closeOnFail);
	}

	private AsyncTask(Context ctx, ProgressBar progressBar, String url,
						  HTTPMethod method, Class<T> resultType, boolean closeOnFail) {
		super();
		this.progressBar = progressBar;
		this.ctx = ctx;
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL fails the constructor at once with an unchecked Error instead of a
			// checked exception.
			throw new Error("API URL "+url+" is not a valid URL.");
		}
		this.method = method;
		this.resultType = resultType;
		this.closeOnFail = closeOnFail;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// Each start is counted by the ProgressBar and must be matched by backgroundEnded, which
		// onPostExecute or, for a cancelled task, onCancelled calls.
		if(progressBar != null) progressBar.backgroundStarted();
		doOnPreExecute();
	}

	/**
	 * Hook run on the UI thread after the ProgressBar has been started; empty by default.
	 */
	protected void doOnPreExecute() { }

	@Override
	protected final T doInBackground(Param... params) {
		// The limit is read from resources on each pass, and the loop stops once the task is
		// cancelled; with max_api_retry 3, repeated IOExceptions, bad JSON or unhandled statuses
		// give at most three attempts.
		for(int i = 0; i < Application.getInstance().getResources().getInteger(R.integer.max_api_retry) && !isCancelled(); ++i) {
			try {
				HttpsURLConnection urlConnection;
				if(method == HTTPMethod.GET) {
					StringBuilder paramStringBuilder = new StringBuilder();
					for(Param p : params) {
						// The first pair gets '?', the rest '&', and only values are URL-encoded:
						// pairs a=1 and b="x y" give "?a=1&b=x+y".
						if(paramStringBuilder.length() != 0) paramStringBuilder.append('&');
						else paramStringBuilder.append('?');
						paramStringBuilder.append(p.key);
						paramStringBuilder.append('=');
						paramStringBuilder.append(URLEncoder.encode(p.value, "UTF-8"));
					}
					String paramString = paramStringBuilder.toString();
					URL getUrl = new URL(this.url.toString()+paramString);
					// The URL must use https, as the connection is cast to HttpsURLConnection.
					urlConnection = (HttpsURLConnection) getUrl.openConnection();
				} else {
					urlConnection = (HttpsURLConnection) url.openConnection();
				}

				try {
					urlConnection.setRequestProperty("User-Agent", "");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setRequestMethod(method.toString());

					// A body is written only for non-GET methods with at least one parameter; its
					// pairs take no leading '?'.
					if(params != null && params.length > 0 && method != HTTPMethod.GET) {
						urlConnection.setDoOutput(params != null && params.length > 0);
						urlConnection.setDoInput(true);

						StringBuilder paramStringBuilder = new StringBuilder();
						for(Param p : params) {
							if(paramStringBuilder.length() != 0) paramStringBuilder.append('&');
							paramStringBuilder.append(p.key);
							paramStringBuilder.append('=');
							paramStringBuilder.append(URLEncoder.encode(p.value, "UTF-8"));
						}
						String paramString = paramStringBuilder.toString();
						// Fixed-length mode needs the exact byte count; getBytes and PrintWriter
						// both use the default charset, so the count matches what is written.
						urlConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
						PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
						out.print(paramString);
						out.flush();
						out.close();
					}

					int responseCode = urlConnection.getResponseCode();
					// Bodies of 400 and 404 answers are parsed too, so resultType must fit them;
					// any status not handled here leads to the next attempt.
					if(responseCode == 200 || responseCode == 400 ||  responseCode == 404 ) {
						BufferedReader bufferedReader;

						switch (responseCode) {
							case 200:
								bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
								break;

							default:
								// For error statuses getInputStream throws, so the body is read
								// from the error stream.
								bufferedReader = new BufferedReader(new InputStreamReader(errorBody(urlConnection)));
								break;

						}

						StringBuilder result = new StringBuilder();
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							result.append(line);
						}
						bufferedReader.close();
						// Lines are joined without separators before parsing; a
						// JsonSyntaxException is caught below and leads to another attempt.
						return Gson.get().fromJson(result.toString(), resultType);
					} else if(responseCode == 401 || responseCode == 403) {
						Application.getInstance().forceLogoutOnUiThread(ctx);
						// Cancelling ends the loop, so null is returned and onCancelled runs
						// instead of onPostExecute.
						cancel(true);
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} finally {
					urlConnection.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(T result) {
		super.onPostExecute(result);
		if(!isCancelled()) {
			try {

				// Null means every attempt failed; the dialog cannot be dismissed without pressing
				// OK.
				if(result == null) {
					try {
						new AlertDialog.Builder(ctx)
								.setTitle(R.string.service_unavailable)
								.setMessage(R.string.service_unavailable_text)
								.setNeutralButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												if(closeOnFail && (ctx instanceof Activity))
													((Activity)ctx).finish();
											}
										})
								.setCancelable(false)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					} catch(WindowManager.BadTokenException e) {
						// show throws this when the window of ctx is no longer valid; the dialog
						// is then skipped.
						e.printStackTrace();
					}
				} else {
					doOnPostExecute(result);
				}

				if(progressBar != null) progressBar.backgroundEnded();
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled(T result) {
		super.onCancelled(result);
		if(progressBar != null) progressBar.backgroundEnded();
	}

	protected void doOnPostExecute(T result) { }

	/** The body of an error answer; an empty one may come with no stream at all. */
	public static InputStream errorBody(HttpURLConnection connection) {
		InputStream error = connection.getErrorStream();
		return error != null ? error : new ByteArrayInputStream(new byte[0]);
	}
}
