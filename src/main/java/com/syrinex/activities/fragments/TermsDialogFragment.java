/*
 * Shows a modal dialog that asks the user to accept a service's terms or to register with it, and
 * reports the outcome to the target fragment through OnTermsDialogDismissListener. onCreateDialog
 * picks one of four layouts by service name. Two layouts embed a WebView that loads a sign-up page
 * and injects scripts that fill its form from the stored user data. A third shows checkbox terms,
 * then a WebView whose page passes cost values back through a JavaScript bridge into shared
 * preferences. Every other service gets checkbox terms only. The checkbox adapter and the accept
 * button share accepted_count, and the builder and dialog fields are reassigned when the follow-up
 * web dialog replaces the first one.
 */
package com.syrinex.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.helpersJSON.ServiceList;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RichLinearLayout;
import com.localytics.android.Localytics;

import org.json.JSONObject;

import java.util.List;

/**
 * Also listens for an ignoring-terms dialog, so that a separate confirmation can end this one as
 * not accepted.
 */
public class TermsDialogFragment extends DialogFragment implements IgnoringTermsDialog.OnIgnoringTermsDialogDismissListener {
	/**
	 * Implemented by the target fragment. Every outcome path casts getTargetFragment() to this
	 * type, so the caller must set a target fragment that implements it before showing the dialog.
	 */
	interface OnTermsDialogDismissListener {
		void onTermsDialogDismiss(String serviceName, boolean accepted);
	}

	/**
	 * Number of term checkboxes currently ticked, raised and lowered by the row listeners. The
	 * accept button proceeds only when this equals the number of terms, e.g. 3 of 3.
	 */
	private int accepted_count = 0;
	private View contentView;
	/**
	 * Replaced together with dialog when the follow-up web dialog is built after acceptance, so
	 * later dismiss calls through dialog act on the newest dialog.
	 */
	private AlertDialog.Builder builder;
	private Dialog dialog;
	private RichLinearLayout list;
	private TermsAdapter adapter;
	private ServiceList.Service service;
	private boolean ignorable;

	/**
	 * Loaded in onCreateDialog and written only by setSharengoCost, which takes a fresh editor on
	 * each write.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Set only after all four cost strings parse, after which setSharengoCost does nothing. A
	 * failed parse writes defaults and leaves this false, so a later call can still store real
	 * values.
	 */
	private boolean sharengoCostFound = false;

	/**
	 * Factory that always makes the dialog ignorable. Values go in the arguments bundle so they
	 * are read again when the fragment is recreated.
	 */
	public static TermsDialogFragment newInstance(ServiceList.Service service) {
		TermsDialogFragment fragment = new TermsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("service", service);
		args.putBoolean("ignorable", true);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Passing ignorable false removes the ignore button and makes the dialog cancelable instead,
	 * in every branch except the first web branch.
	 */
	public static TermsDialogFragment newInstance(ServiceList.Service service, boolean ignorable) {
		TermsDialogFragment fragment = new TermsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("service", service);
		args.putBoolean("ignorable", ignorable);
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read here from the arguments rather than kept from the factory, because the bundle is
		// what is restored with the fragment.
		service = getArguments().getParcelable("service");
		ignorable = getArguments().getBoolean("ignorable");
		prefs = getActivity().getSharedPreferences("SyriNex", Context.MODE_PRIVATE);

		// Use the Builder class for convenient dialog construction
		builder = new AlertDialog.Builder(getActivity());
		// The icon resource name is the lowercased service name with every non-word character
		// removed, plus "_logo"; e.g. "My Bike!" becomes "mybike_logo".
		builder.setTitle(getString(R.string.terms_and_conditions_title) + ": " + service.getName())
			.setIcon(getResources().getIdentifier(service.getName().toLowerCase().replaceAll("\\W", "")+"_logo", "drawable", getActivity().getPackageName()))
			.setCancelable(false);

		// Names are compared ignoring case. Only these three names get the special flows; every
		// other service falls to the plain checkbox dialog in the last branch.
		if (service.getName().equalsIgnoreCase("Uber")) {
			contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_web_terms, null);
			WebView view = (WebView) contentView.findViewById(R.id.webview);

			final ProgressBar pb = new ProgressBar(contentView.findViewById(R.id.wait_overlay));

			// This branch has no positive button. Acceptance is reported only by the page script
			// through the registrationCheck bridge, and the ignore button reports a rejection.
			builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Localytics.tagEvent("Terms Reject");
					((OnTermsDialogDismissListener)getTargetFragment()).onTermsDialogDismiss(service.getName(), false);
					TermsDialogFragment.this.dismiss();
				}
			})
					.setView(contentView);
			dialog = builder.create();

			// JavaScript is needed both for the injected filling script and for the page to call
			// the bridge object registered below.
			view.getSettings().setJavaScriptEnabled(true);
			view.loadUrl("https://get.uber.com/go/");
			view.addJavascriptInterface(new UberRegistrationJavaScriptInterface(getActivity()), "registrationCheck");
			view.setWebViewClient(new WebViewClient() {
				// The step counter lives in this client instance, so it counts only pages finished
				// inside this dialog's WebView.
				private int navigationStep = 0;
				private final int finalStep = 1;   //LAST FILLING STEP INDEX + 1

				// Keeps every link inside the dialog's WebView instead of handing it to another
				// app, so the injection below runs on each page reached.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					pb.backgroundStarted();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Every page started ends here, whether or not it gets a filling step
					pb.backgroundEnded();

					try {
						// The password comes from the registration preferences, falling back to an
						// empty string when none is stored.
						UserData user = Application.getInstance().getAccountConnection().getUser(getActivity());
						String filling_script = null;

						// Only step 0 has a script here. Once it is injected navigationStep
						// becomes 1, and later pages get nothing.
						switch (navigationStep) {
							case 0:
								// Fills the sign-up fields, then polls every 100 ms until the
								// success element is displayed, calls registrationCheck.done()
								// once and stops the timer. Each value goes through
								// JSONObject.quote, so quotes and backslashes in user data stay
								// inside their JavaScript string literals.
								filling_script = Base64.encodeToString(("$('[name=email]').val(" + JSONObject.quote(user.user.email) + ");" +
										"$('[name=password]').val(" + JSONObject.quote(getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "")) + ");" +
										"$('[name=first_name]').val(" + JSONObject.quote(user.personal_data.first_name) + ");" +
										"$('[name=last_name]').val(" + JSONObject.quote(user.personal_data.last_name) + ");" +
										"$('[name=mobile]').val(" + JSONObject.quote(user.personal_data.mobile_number) +
										");$('[name=mobile_country]').val('IT').change();" +
										"$('[name=language]').val('it').change();" +
										"$('[name=promotion_code]').val('ANDALE');" +
										"$('[name=billing_zip]').val(" + JSONObject.quote(user.personal_data.home_cap) + ");" +
										"var timerUber=setInterval(function(){var step = document.getElementsByClassName(\"success-wrapper\")[0];" +
										"style = window.getComputedStyle(step);" +
										"if(style.getPropertyValue('display')!='none'){" +
										"window.registrationCheck.done();" +
										"clearInterval(timerUber);}},100);").getBytes(), Base64.NO_WRAP);

								Toast.makeText(getActivity(), R.string.custom_registration_launched, Toast.LENGTH_LONG).show();
								break;
						}

						// Base64 output holds only letters, digits, plus, slash and equals, so the
						// script can sit inside the single-quoted atob literal of a javascript:
						// URL without any quote or newline breaking it.
						if (filling_script != null && !filling_script.isEmpty()) {
							view.loadUrl("javascript:(function() {" +
									"var parent = document.getElementsByTagName('head').item(0);" +
									"var script = document.createElement('script');" +
									"script.type = 'text/javascript';" +
									// Tell the browser to BASE64-decode the string into your script !!!
									"script.innerHTML = window.atob('" + filling_script + "');" +
									"parent.appendChild(script)" +
									"})()");

							// Advancing only after an injection means a page that finishes without
							// a script does not use up a step.
							navigationStep++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					super.onPageFinished(view, url);
				}
			});
		} else if (service.getName().equalsIgnoreCase("BikeMi")) {
			contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_web_terms, null);
			final WebView view = (WebView) contentView.findViewById(R.id.webview);

			final ProgressBar pb = new ProgressBar(contentView.findViewById(R.id.wait_overlay));

			// Reports acceptance after the user completes registration on the page. It is enabled
			// only once both filling scripts have been injected.
			builder.setPositiveButton(R.string.registration_on_site_completed, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), true);
					TermsDialogFragment.this.dismiss();
				}
			})
					.setView(contentView);

			// Without the ignore button the dialog can be cancelled, e.g. with back, and no
			// listener call is made on that path in this class.
			if (ignorable) {
				builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Localytics.tagEvent("Terms Reject");
						((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), false);
						TermsDialogFragment.this.dismiss();
					}
				});
			} else {
				builder.setCancelable(true);
			}

			dialog = builder.create();

			view.getSettings().setJavaScriptEnabled(true);
			view.loadUrl("https://wap.bikemi.com/it/abbonati!.aspx");
			view.setWebViewClient(new WebViewClient() {
				private int navigationStep = 0;
				// The positive button is enabled once navigationStep reaches this value, i.e.
				// after both scripts have been injected.
				private final int finalStep = 2;   //LAST FILLING STEP INDEX + 1

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					pb.backgroundStarted();

					// getButton can return null before the dialog is shown, hence the null checks
					// throughout this client.
					View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setEnabled(false);
					}

					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					pb.backgroundEnded();

					// Trace: the first page finishes at step 0, so the button stays disabled, the
					// script is injected and the step becomes 1. The second page finishes at step
					// 1, still disabled; its script is injected, the step becomes 2 and the button
					// is enabled. Later pages disable it in onPageStarted and enable it again
					// here.
					if (navigationStep >= finalStep) {
						View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
						if (button != null) {
							button.setEnabled(true);
						}
					} else {
						View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
						if (button != null) {
							button.setEnabled(false);
						}
					}

					try {
						UserData user = Application.getInstance().getAccountConnection().getUser(getActivity());
						String filling_script = null;

						switch (navigationStep) {
							case 0:
								// Step 0 ticks the first subscription option and submits, which
								// leads to the form page filled at step 1.
								filling_script = Base64.encodeToString(("$('#choose-subscription-type_0').prop('checked', true);" +
										"$('#subscription-button').trigger('click');").getBytes(), Base64.NO_WRAP);
								break;
							case 1:
								// Gender is 1 for "M" in any case and 2 for anything else. The
								// mobile is "+" then prefix then number, e.g. prefix 39 and number
								// 123456 give "+39123456". The stored password fills both password
								// fields.
								filling_script = Base64.encodeToString(("$('#subscribe-form-annual-card-type_0').prop('checked', true);" +
										"$('#subscribe-form-first-name').val(" + JSONObject.quote(user.personal_data.first_name) + ");" +
										"$('#subscribe-form-last-name').val(" + JSONObject.quote(user.personal_data.last_name) + ");" +
										"$('#subscribe-form-occupation-0').val(3);" +
										"$('#subscribe-form-username').val(" + JSONObject.quote(user.user.username) + ");" +
										"$('#subscribe-form-password-0').val(" + JSONObject.quote(getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "")) + ");" +
										"$('#subscribe-form-repeat-password-0').val(" + JSONObject.quote(getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE).getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "")) + ");" +
										"$('#subscribe-form-gender').val(" + (user.personal_data.sex.equalsIgnoreCase("M") ? "1" : "2") + ");" +
										"$('#edit-personal-data-form-birthdate-0').val(" + JSONObject.quote(user.personal_data.birthday) + ");" +
										"$('#edit-personal-data-form-email-0').val(" + JSONObject.quote(user.user.email) + ");" +
										"$('#edit-personal-data-form-mobile-phone-number-0').val(" + JSONObject.quote("+" + user.personal_data.mobile_prefix + user.personal_data.mobile_number) + ");" +
										"$('#subscribe-form-address').val(" + JSONObject.quote(user.personal_data.home_address) + ");" +
										"$('#subscribe-form-street-number').val(" + JSONObject.quote(user.personal_data.home_number) + ");" +
										"$('#subscribe-form-city').val(" + JSONObject.quote(user.personal_data.home_city) + ");" +
										"$('#subscribe-form-state-province').val(" + JSONObject.quote(user.personal_data.home_province) + ");" +
										"$('#subscribe-form-zip-code').val(" + JSONObject.quote(user.personal_data.home_cap) + ");" +
										"$('#subscribe-form-privacy').prop('checked', true);" +
										"$('#subscribe-form-marketing-consent').prop('checked', true);" +
										"$('#subscribe-form-survey-consent').prop('checked', true);").getBytes(), Base64.NO_WRAP);

								Toast.makeText(getActivity(), R.string.custom_registration_launched, Toast.LENGTH_LONG).show();
								break;
						}

						if (filling_script != null && !filling_script.isEmpty()) {
							view.loadUrl("javascript:(function() {" +
									"var parent = document.getElementsByTagName('head').item(0);" +
									"var script = document.createElement('script');" +
									"script.type = 'text/javascript';" +
									// Tell the browser to BASE64-decode the string into your script !!!
									"script.innerHTML = window.atob('" + filling_script + "');" +
									"parent.appendChild(script)" +
									"})()");

							navigationStep++;
							if (navigationStep >= finalStep) {
								View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
								if (button != null) {
									button.setEnabled(true);
								}
							} else {
								View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
								if (button != null) {
									button.setEnabled(false);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					super.onPageFinished(view, url);
				}
			});
		} else if (service.getName().equalsIgnoreCase("Share'NGo")) {
			// Checkbox terms first, then a second, web-based dialog once every term is ticked.
			contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_terms, null);
			list = (RichLinearLayout) contentView.findViewById(R.id.dialog_term_list);
			adapter = new TermsAdapter(service.getTerms());
			list.setAdapter(adapter);

			// The null listener is replaced in onShow by a View listener, because a
			// DialogInterface listener would close the dialog on every click, even with terms
			// missing.
			builder.setPositiveButton(R.string.sign_me_up, null)
					.setView(contentView);

			if (ignorable) {
				builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Localytics.tagEvent("Terms Reject");
						((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), false);
						TermsDialogFragment.this.dismiss();
					}
				});
			} else {
				builder.setCancelable(true);
			}

			dialog = builder.create();

			((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					// The button exists only once the dialog is shown, which is why the click
					// listener is attached in onShow.
					Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (accepted_count == service.getTerms().size()) {
								// The terms dialog is closed and acceptance reported before the
								// follow-up dialog is built, so the target fragment sees
								// acceptance even if the web step is abandoned.
								dialog.dismiss();

								Localytics.tagEvent("Terms Accepted");
								((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), true);

								contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_web_terms, null);
								// Overwriting builder and dialog means the ignoring-terms callback
								// and the cost bridge dismiss this new web dialog from here on.
								builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(getString(R.string.dialog_web_terms_sharengo_title))
										.setIcon(getResources().getIdentifier(service.getName().toLowerCase().replaceAll("\\W", "")+"_logo", "drawable", getActivity().getPackageName()))
										.setCancelable(false);

								final TextView infoText = (TextView) contentView.findViewById(R.id.dialog_web_terms_info);
								infoText.setText(getString(R.string.dialog_web_terms_sharengo_text));
								final WebView view = (WebView) contentView.findViewById(R.id.webview);
								// Its only button closes the fragment without another listener
								// call.
								builder.setPositiveButton(getString(R.string.dialog_web_terms_ignore), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										TermsDialogFragment.this.dismiss();
									}
								}).setView(contentView);
								dialog = builder.create();
								((AlertDialog) dialog).show();

								view.getSettings().setJavaScriptEnabled(true);
								view.loadUrl("https://www.equomobili.it/?codice_sconto=ANDALE");
								view.addJavascriptInterface(new SharengoCostJavaScriptInterface(getActivity()), "costCheck");
								view.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										view.loadUrl(url);
										return true;
									}

									@Override
									public void onPageStarted(WebView view, String url, Bitmap favicon) {
										View button = dialog.findViewById(DialogInterface.BUTTON_POSITIVE);
										if (button != null) {
											button.setEnabled(false);
										}

										super.onPageStarted(view, url, favicon);
									}

									@Override
									public void onPageFinished(WebView view, String url) {
										View button = dialog.findViewById(DialogInterface.BUTTON_POSITIVE);
										if (button != null) {
											button.setEnabled(true);
										}

										try {
											UserData user = Application.getInstance().getAccountConnection().getUser(getActivity());
											// Runs on every finished page. It clicks the element
											// with classes cta and scopri, fills the name as first
											// and last name joined by a space, fills the email,
											// ticks the first citta option and clicks continua.
											String filling_script = Base64.encodeToString(("$('.cta.scopri').trigger('click');" +
													"$(\"input[name='name']\").val(" + JSONObject.quote(user.personal_data.first_name + " " + user.personal_data.last_name) + ");" +
													"$(\"input[name='email']\").val(" + JSONObject.quote(user.user.email) + ");" +
													"var citta = $(\"input[name='citta']\")[0];" +
													"$(citta).prop('checked', true); " +
													"$('.continua').trigger('click');").getBytes(), Base64.NO_WRAP);

											view.loadUrl("javascript:(function() {" +
													"var parent = document.getElementsByTagName('head').item(0);" +
													"var script = document.createElement('script');" +
													"script.type = 'text/javascript';" +
													// Tell the browser to BASE64-decode the string into your script !!!
													"script.innerHTML = window.atob('" + filling_script + "');" +
													"parent.appendChild(script)" +
													"})()");

											// Each finished page starts another poll, so the
											// bridge may be called more than once. setSharengoCost
											// does nothing after a successful parse.
											checkForCost(view);
										} catch (Exception e) {
											e.printStackTrace();
										}

										super.onPageFinished(view, url);
									}
								});
							} else {
								Toast.makeText(getActivity(), R.string.missing_terms_toast, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		} else {
			contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_terms, null);
			list = (RichLinearLayout) contentView.findViewById(R.id.dialog_term_list);
			adapter = new TermsAdapter(service.getTerms());
			list.setAdapter(adapter);

			builder
					.setPositiveButton(R.string.sign_me_up, null)
					.setView(contentView);

			if (ignorable) {
				builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Localytics.tagEvent("Terms Reject");
						((OnTermsDialogDismissListener)getTargetFragment()).onTermsDialogDismiss(service.getName(), false);
						TermsDialogFragment.this.dismiss();
					}
				});
			} else {
				builder.setCancelable(true);
			}

			dialog = builder.create();

			((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Example: with 4 terms, a press after ticking 3 shows the
							// missing-terms toast and leaves the dialog open. After ticking the
							// fourth, a press reports acceptance and closes it.
							if (accepted_count == service.getTerms().size()) {
								Localytics.tagEvent("Terms Accepted");
								((OnTermsDialogDismissListener)getTargetFragment()).onTermsDialogDismiss(service.getName(), true);
								TermsDialogFragment.this.dismiss();
							} else {
								Toast.makeText(getActivity(), R.string.missing_terms_toast, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}

		// Create the AlertDialog object and return it
		return dialog;
	}

	/**
	 * Polls every 100 ms in the page, reads the text of the four result headings inside the
	 * visible step-5 block, passes them to costCheck.processHTML and clears its timer.
	 */
	private void checkForCost(WebView view) {
		view.loadUrl("javascript:var timer=setInterval(function(){if($('.step-5.step:not(.hidden)').find('.result.minuto>h2')){window.costCheck.processHTML($('.step-5.step:not(.hidden)').find('.result.minuto>h2')[0].textContent,$('.step-5.step:not(.hidden)').find('.result.ora>h2')[0].textContent,$('.step-5.step:not(.hidden)').find('.result.mezza-giornata>h2')[0].textContent,$('.step-5.step:not(.hidden)').find('.result.giornata-intera>h2')[0].textContent); clearInterval(timer);}}, 100);");
	}

	@Override
	public void onIgnoringTermsDialogDismiss(boolean ignore) {
		if (ignore) {
			((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), false);
			dialog.dismiss();
		}
	}

	/**
	 * Each row is a String array. Its text entries are indexed like the terms_languages array, the
	 * final entry is skipped by the language loop, and index 2 supplies the link when the row has
	 * at least three entries.
	 */
	private class TermsAdapter extends ArrayAdapter<String[]> {
		public TermsAdapter(List<String[]> terms) {
			super(getActivity(), R.layout.row_terms, terms);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses the recycled row view when one is given, and inflates row_terms otherwise.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.row_terms, null);
			}
			final String[] row = getItem(position);
			if (row != null) {
				ImageButton img = (ImageButton) v.findViewById(R.id.term_link);
				TextView txt = (TextView) v.findViewById(R.id.term_text);
				CheckBox chk = (CheckBox) v.findViewById(R.id.term_check);

				if (img != null) {
					// A missing link hides the button as INVISIBLE, which keeps its space. The
					// listener is cleared so a recycled row does not open the previous row's link.
					if (row.length >= 3 && row[2] != null) {
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(row[2])));
							}
						});
						img.setVisibility(View.VISIBLE);
					} else {
						img.setOnClickListener(null);
						img.setVisibility(View.INVISIBLE);
					}
				}

				if (txt != null) {
					String lang = getString(R.string.terms_language);
					String default_lang = getString(R.string.terms_fallback_language);
					String[] languages = getResources().getStringArray(R.array.terms_languages);
					// Falls back to the entry just before the last when no configured language
					// matches.
					int text_index = row.length - 2;

					for (int i = 0; i < row.length - 1; i++) {
						if (languages[i].equalsIgnoreCase(lang)) {
							text_index = i;
							break;
						} else if (languages[i].equalsIgnoreCase(default_lang)) {
							text_index = i;
						}
					}

					txt.setText(row[text_index]);
				}

				if (chk != null) {
					// Each change moves accepted_count by one, so the count tracks ticked boxes
					// only while every box fires once per real change.
					chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!isChecked) {
								accepted_count--;
							} else {
								accepted_count++;
							}
						}
					});
				}
			}

			return v;
		}
	}

	/**
	 * Exposed to page script as registrationCheck. done is called by the polling script once the
	 * sign-up success element becomes visible.
	 */
	class UberRegistrationJavaScriptInterface {
		Activity activity;

		public UberRegistrationJavaScriptInterface(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void done() {
			String toastMsg = activity.getString(R.string.uber_registration_completed);

			Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((OnTermsDialogDismissListener) getTargetFragment()).onTermsDialogDismiss(service.getName(), true);
					TermsDialogFragment.this.dismiss();
				}
			});
		}
	}

	/**
	 * Exposed as costCheck and receives the four heading texts read by checkForCost.
	 */
	class SharengoCostJavaScriptInterface {
		Activity activity;

		public SharengoCostJavaScriptInterface(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void processHTML(String minuto, String ora, String mezza_giornata, String giornata_intera) {
			setSharengoCost(minuto.replace("€", ""), ora.replace("€", ""), mezza_giornata.replace("€", ""), giornata_intera.replace("€",""));

			String toastMsg = activity.getString(R.string.sharengo_profile_completed, minuto.replace("€", ""));

			Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}

	/**
	 * Stores four floats under the sharengo cost keys. Example: "0,28" makes Float.valueOf throw
	 * because of the comma, so all four defaults are written instead.
	 */
	private void setSharengoCost(String minuto, String ora, String mezza_giornata, String giornata_intera) {
		if (!sharengoCostFound) {
			editor = prefs.edit();

			float minuteCost = 0.28f;
			float hourCost = 12f;
			float halfDayCost = 30f;
			float fullDayCost = 50f;

			try {
				minuteCost = Float.valueOf(minuto);
				hourCost = Float.valueOf(ora);
				halfDayCost = Float.valueOf(mezza_giornata);
				fullDayCost = Float.valueOf(giornata_intera);

				// Set only after all four parse. If the third value throws, the first two parsed
				// values are also replaced by defaults in the catch.
				sharengoCostFound = true;
			} catch (Exception e) {
				// Any unparsable value falls back to the default costs
				minuteCost = 0.28f;
				hourCost = 12f;
				halfDayCost = 30f;
				fullDayCost = 50f;
			}

			editor.putFloat("sharengoMinCost", minuteCost);
			editor.putFloat("sharengoHourCost", hourCost);
			editor.putFloat("sharengoHalfDayCost", halfDayCost);
			editor.putFloat("sharengoFullDayCost", fullDayCost);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}
}
