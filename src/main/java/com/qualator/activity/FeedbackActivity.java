/*
 * Collects a star rating and a free-text comment and posts them, with the applicant's e-mail and
 * code, through the API client's postFeedback call. Send disables itself while the request is
 * pending. Success shows a confirmation toast and closes the screen. Failure shows a network error
 * toast and enables the button again, so the user can send once more.
 */
package com.qualator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.qualator.R;
import com.qualator.api.APIClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends a rating and a text about the interview through KiraAPI.postFeedback.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        final RatingBar rating = (RatingBar) findViewById(R.id.rating);
        final EditText feedback = (EditText) findViewById(R.id.feedback);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling first keeps a second tap from posting the same feedback twice while a
                // request is still pending.
                v.setEnabled(false);
                // The float rating is cast to int, which truncates, so 3.5 stars is sent as 3.
                APIClient.get().postFeedback(APIClient.getEmail(), APIClient.getCode(),
                        (int) rating.getRating(), feedback.getText().toString(),
                        new Callback<Object>() {
                            @Override
                            public void success(Object ret, Response response) {
                                showHighToast(R.string.feedback_sent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                showHighToast(R.string.networkError);
                                v.setEnabled(true);
                            }
                        });
            }
        });
    }
}
