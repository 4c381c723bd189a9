/*
 * Welcome-back screen shown when a started interview is reopened. onCreate logs the reopening,
 * picks an alert from the interview's retake and retry state, wires the continue, FAQ and logout
 * buttons, and finally clears the API client's cache. Continue either asks the server whether a
 * retake is allowed, or goes straight to the tooltip or intro screen based on the interview's
 * practice flag. Logout asks for confirmation, then detaches the applicant from the interview and
 * returns to the main screen.
 */
package com.qualator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Applicant;
import com.qualator.db.Interview;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A splash screen, of sorts, that opens the interview activity.
 *
 */
public class ContinueInterviewActivity extends BaseActivity {
    private TextView alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continue_interview_activity);
        APIClient.applicantLog("Applicant is re-opening and continueing their interview", "info", null);
        alert = (TextView) findViewById(R.id.alert);

        // The retake check takes priority over the retry count. With no retake needed and zero
        // retries, the alert keeps the text from the layout.
        if (APIClient.getInterview().needsRetake()) {
            alert.setText(R.string.too_many_retries);
        } else {
            int retries = APIClient.getInterview().get("retries").getInteger();
            if(retries > 0) {
                alert.setText(getResources().getString(R.string.unfinished_interview));
            }
        }
        findViewById(R.id.continue_interview).setOnClickListener(new ContinueInterviewListener());
        findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FAQActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogout();
            }
        });
        // Runs only after every interview lookup above.
        APIClient.clearCache();
    }

    /**
     * When the logout button is hit, we prompt the user for a confirmation.
     */
    private void onClickLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.logoutTitle)
                .setMessage(R.string.logoutMessage);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Applicant applicant = APIClient.getApplicant();
                // The applicant's interview id is set to 0 and saved before MainActivity starts.
                // finish removes this screen so back cannot return to it.
                applicant.set("interview_id", 0);
                applicant.save();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog and leaves the applicant unchanged.
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class ContinueInterviewListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Disabled to block repeat taps while a request runs. Each path that stays on this
            // screen re-enables it, and the retake path hands the still-disabled button to
            // getContinuationQuestion.
            v.setEnabled(false);
            if (APIClient.getInterview().needsRetake()) {
                APIClient.get().getApplicant(APIClient.getEmail(), APIClient.getCode(),
                        new Callback<com.qualator.api.models.Applicant>() {
                            @Override
                            public void success(com.qualator.api.models.Applicant applicant, Response response) {
                                // The server's applicant record decides the outcome. If retake is
                                // true, the local interview is reset, saved and continued. If it
                                // is false, the too-many-retries toast is shown.
                                if (applicant.retake) {
                                    Interview interview = APIClient.getInterview();
                                    interview.retake();
                                    interview.save();
                                    showHighToast(R.string.retaking_interview);
                                    APIClient.getContinuationQuestion(getActivity(), v);

                                }
                                else {
                                    showHighToast(R.string.too_many_retries);
                                    v.setEnabled(true);
                                }
                            }

                            // On failure only the button comes back, and no message is shown.
                            @Override
                            public void failure(RetrofitError error) {
                                // Let the user try again
                                v.setEnabled(true);
                            }
                        });
            } else {
                // PracticeCompleteActivity sets practice to true when the practice round ends, so
                // those users go to the intro screen and everyone else starts with the tooltips.
                boolean practice = APIClient.getInterview().get("practice").getBoolean();
                Intent intent;
                if (!practice) {
                    intent = new Intent(getActivity(), TooltipActivity.class);
                } else {
                    intent = new Intent(getActivity(), IntroActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }
    }
}
