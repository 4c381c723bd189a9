/*
 * End-of-practice screen with two choices. Start marks the interview as practiced, saves it, opens
 * the intro screen, logs the event and finishes. Redo restarts at question 1 through
 * APIClient.getAndHandleQuestion with its flag set to true.
 */
package com.qualator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Interview;

public class PracticeCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the activity look full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.practice_complete_activity);
        findViewById(R.id.startInterview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interview interview = APIClient.getInterview();
                // ContinueInterviewActivity reads this flag to send a returning user to the intro
                // screen instead of the tooltips.
                interview.set("practice", true);
                interview.save();
                Intent intent = new Intent(getActivity(), IntroActivity.class);
                startActivity(intent);
                APIClient.applicantLog("Finished practice interview.", "info", null);
                finish();
            }
        });
        findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APIClient.getAndHandleQuestion(1, true, getActivity(), v);
            }
        });
    }
}
