/*
 * Shows the end-of-practice screen inside PracticeRecordActivity, offering the next practice
 * question or the real interview. The "lastQuestion" argument removes the next option.
 */
package com.qualator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualator.R;
import com.qualator.activity.PracticeCompleteActivity;
import com.qualator.activity.PracticeRecordActivity;

public class PracticeCompleteFragment extends BaseFragment {

    private boolean lastQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean false, so the next button stays.
        lastQuestion = getArguments() == null ? false : getArguments().getBoolean("lastQuestion");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_practice_complete, container, false);

        // The host must be a PracticeRecordActivity, or this cast throws.
        final PracticeRecordActivity activity = (PracticeRecordActivity) getActivity();
        View next = v.findViewById(R.id.next);
        View takeInterview = v.findViewById(R.id.take_interview);

        takeInterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getRealSet = new Intent(getActivity(), PracticeCompleteActivity.class);
                activity.startActivity(getRealSet);
                // Finishing the practice activity keeps it off the back stack once the interview
                // flow starts.
                activity.finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.next();
            }
        });

        if (lastQuestion) {
            next.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)takeInterview.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, 0);
        }

        return v;
    }

}
