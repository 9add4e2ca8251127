/*
 * Collects a contact and a message, sends them as a JSON request through APIConnect, and reports
 * the outcome with toasts. The OK button calls sendFeedback, which builds the body with
 * MethodsJSON.generateFeedback and starts the connection. It then polls the connection on the main
 * thread through a Handler, and that poll shares the waitingTime counter and the boolresp flag
 * with the activity. Cancel, the back key, the home arrow and a successful send all open
 * HomeActivity and finish this screen, while the back-to-map item only finishes it.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.connection.APIConnect;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;

public class FeedbackActivity extends Activity {

    private EditText mFeedbackText;
    private EditText mContactText;
    private LinearLayout mOkButton;
    private LinearLayout mCancelButton;
    private ProgressBar mProgress;
    /**
     * Counts polls that found no success for the current send. It is reset to 0 whenever polling
     * stops, so the next send gets a fresh window of about 10 seconds.
     */
    private int waitingTime = 0;
    /**
     * Holds the outcome of the last reply. It is true only when the reply contains "success" and
     * not "error", and it decides whether the screen closes.
     */
    private boolean boolresp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Stores this activity in the static CheckReservations field, as HomeActivity and
        // InfoActivity also do when they are created.
        CheckReservations.sCurrentActivity = this;
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);

        setIds();

    }

    /**
     * Looks up the views in activity_feedback and wires both buttons, so it must run after
     * setContentView or the lookups return null.
     */
    private void setIds() {
        mFeedbackText = (EditText) findViewById(R.id.feedback_text);
        mContactText = (EditText) findViewById(R.id.contact_text);
        mOkButton = (LinearLayout) findViewById(R.id.ok_button);
        mCancelButton = (LinearLayout) findViewById(R.id.cancel_button);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read when OK is clicked, so whatever text is shown at that
                // moment is sent.
                sendFeedback(mContactText.getText().toString(), mFeedbackText.getText().toString());
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back starts a new HomeActivity instead of returning to a previous screen, because
        // HomeActivity finishes itself when it opens this one.
        startActivity(new Intent(this,HomeActivity.class));
        finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            // Closes without opening HomeActivity, unlike Cancel and the home arrow. Like the home
            // case, it returns false even though the item was acted on.
            case R.id.action_backToMap:
                finish();
                handled = false;
                break;

            case android.R.id.home:
                this.onBackPressed();
                handled = false;
                break;

            default:
                // Any other item goes to OnMenuItem.context, and its result becomes the return
                // value.
                handled = OnMenuItem.context(FeedbackActivity.this, item);
        }
        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_back_to_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is reported as handled without any action; every other item goes to the
        // superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    private void sendFeedback(String contact, String message) {

        // Both fields must be non-empty. isEmpty does not trim, so a field holding only spaces
        // passes this check.
        if (!contact.isEmpty() && !message.isEmpty()) {
            String jsonRequest;

            jsonRequest = MethodsJSON.generateFeedback(contact, message, this);

            // One send at a time: OK stays off until this reply is handled or the wait runs out.
            mOkButton.setEnabled(false);
            final APIConnect connectTmp;
            connectTmp = new APIConnect();
            // The progress bar is handed to the connection. No result comes back from this call;
            // the poll below reads it later through isSuccess and getData.
            connectTmp.ConnectNew("https://api.tripnest.example/api/", jsonRequest, mProgress);

            // Poll the connection every 100 ms until it succeeds or the wait runs out
            final Handler handler = new Handler();
            // The first run happens at 0 ms, and each miss reposts the same Runnable 100 ms later.
            // The 101st miss pushes waitingTime to 101 and stops polling, about 10 seconds after
            // the send. OK is then re-enabled with no message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess = connectTmp.isSuccess();
                    if(!isSuccess){
                        waitingTime++;
                        if(waitingTime > 100){
                            // Drops any queued copy of this Runnable so no further poll runs after
                            // the timeout.
                            handler.removeCallbacks(this);
                            waitingTime = 0;
                            mOkButton.setEnabled(true);
                        }else{
                            handler.postDelayed(this,100);
                        }
                    }else{
                        handler.removeCallbacks(this);
                        waitingTime = 0;
                        mOkButton.setEnabled(true);

                        // getData is read only after isSuccess reports true.
                        String resp = connectTmp.getData();
                        if (resp == null) {
                            Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
                            boolresp = false;
                        }else{
                            // "error" is checked before "success", so a reply containing both
                            // words counts as a failure. A reply containing neither word shows no
                            // toast and keeps the screen open.
                            if (resp.contains("error")) {
                                Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
                                boolresp = false;
                            }else{
                                if (resp.contains("success")) {
                                    Toast.makeText(getBaseContext(), getString(R.string.feedback_message_send), Toast.LENGTH_LONG).show();
                                    boolresp = true;
                                }else{
                                    boolresp = false;
                                }
                            }
                        }
                        // A successful send leaves through onBackPressed and so lands on a new
                        // HomeActivity.
                        if(boolresp){
                            onBackPressed();
                        }
                    }
                }
            }, 0);
        }else{
            // When either field is empty, nothing is sent and OK stays enabled.
            Toast.makeText(this, getString(R.string.feedback_all_fields_required), Toast.LENGTH_LONG).show();
        }
    }
}
