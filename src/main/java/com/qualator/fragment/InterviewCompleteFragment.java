/*
 * Shows the end-of-interview screen in one of two states. If every video of the current interview
 * is marked uploaded, it inflates the uploaded layout, which has a full progress ring, a feedback
 * button and an upward swipe that returns to MainActivity. Otherwise it shows the submit layout:
 * its button posts responses through APIClient, passes upload progress to the ring, and on failure
 * switches to a resubmit state. On success, finishUpload swaps in a fresh instance, which decides
 * the state again; the posting flag blocks duplicate submissions in between.
 */
package com.qualator.fragment;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.activity.BaseActivity;
import com.qualator.activity.FAQActivity;
import com.qualator.activity.FeedbackActivity;
import com.qualator.activity.MainActivity;
import com.qualator.api.APIClient;
import com.qualator.api.ResponseCallback;
import com.qualator.util.F;
import com.qualator.util.L;
import com.qualator.view.ProgressImageButton;

import retrofit.RetrofitError;

public class InterviewCompleteFragment extends BaseFragment {

    /**
     * Set only in the submit state; it stays null when the uploaded layout is shown.
     */
    private Button submitInterview;
    /**
     * True while a post is in flight, so repeated taps are ignored. Only the failure callback
     * resets it, because success replaces the fragment.
     */
    private boolean posting = false;
    private ProgressImageButton progress;

    /**
     * Minimum upward travel, in pixels, for a fling to leave the screen.
     */
    public static final int SWIPE_OPEN_DISTANCE = 120;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View v;

        if (APIClient.getInterview().isSubmitted()) {
            v = setViewToInterviewUploaded(inflater, container, savedInstanceState);
        } else {
            v = inflater.inflate(R.layout.frag_interview_complete, container, false);
            submitInterview = (Button) v.findViewById(R.id.submit_interview);
            progress = (ProgressImageButton) v.findViewById(R.id.progress);
            submitInterview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmitClick();
                }
            });

            v.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent openFAQ = new Intent(getActivity(), FAQActivity.class);
                    startActivity(openFAQ);
                }
            });

            v.setOnTouchListener((View.OnTouchListener) F.NOOP);

            v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.top_down));
        }

        return v;
    }

    public View setViewToInterviewUploaded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View vg = inflater.inflate(R.layout.frag_interview_complete_uploaded, container, false);

        ProgressImageButton progressImage = (ProgressImageButton) vg.findViewById(R.id.progress);
        progressImage.setProgress(1f);
        ((TransitionDrawable)((View)progressImage.getParent()).getBackground()).startTransition(2000);

        vg.findViewById(R.id.submit_interview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openFeedback = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(openFeedback);
                // Opens feedback and switches this screen to its final state in the same tap.
                startAwesome(vg);
            }
        });

        final GestureDetectorCompat gdt = new GestureDetectorCompat(getActivity(), new GuestureListener());

        vg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the detector, and its return value is what keeps the gesture
                // stream coming.
                return gdt.onTouchEvent(event);
            }
        });
        return vg;
    }

    /**
     * Static and driven only by view ids, so it works on any view that holds all_done,
     * submit_interview and progress. INVISIBLE keeps the button's space in the layout.
     */
    public static void startAwesome(final View vg) {
        ((TextView)vg.findViewById(R.id.all_done)).setText(R.string.awesome);
        vg.findViewById(R.id.submit_interview).setVisibility(View.INVISIBLE);
        ((ProgressImageButton)vg.findViewById(R.id.progress)).setImageResource(R.drawable.kira);
    }

    private void onSubmitClick() {
        if (!posting) {
            // Present that we're actually submitting
            submitInterview.setText(R.string.uploading);
            submitInterview.setBackgroundResource(R.drawable.btn_green_submitting);
            submitInterview.setTextColor(getResources().getColor(android.R.color.white));

            // Set before the call, so a second tap during the request does nothing.
            posting = true;

            APIClient.postResponses(new ResponseCallback() {
                @Override
                public void success() {
                    finishUpload();
                }

                @Override
                public void progress(double progress) {
                    // Passed straight to the ring, where 1f means full, as in the uploaded state.
                    InterviewCompleteFragment.this.progress.setProgress((float) progress);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Nothing to show once the user has left the screen.
                    if (getView() == null) return;
                    // Show that we can't upload
                    ((BaseActivity) getActivity()).showHighToast(R.string.submittingError);

                    // Change button to resubmit state
                    progress.setImageResource(R.drawable.submit_nc);
                    ((TextView) getView().findViewById(R.id.all_done)).setText("No connection.");
                    submitInterview.setText(R.string.resubmit_interview);

                    submitInterview.setBackgroundResource(R.drawable.button_grey);
                    submitInterview.setTextColor(getResources().getColorStateList(R.color.grey_to_white));

                    getView().findViewById(R.id.faq).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.all_done_footer)).setText(R.string.upload_not_working);

                    posting = false;
                }
            });
        }
    }

    public void finishUpload() {
        // Once the user has left the screen, the next visit builds the uploaded state itself.
        if (getActivity() == null) return;
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, where commit would throw.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // A fresh instance re-runs onCreateView, which calls isSubmitted again to pick the layout.
        InterviewCompleteFragment icf = new InterviewCompleteFragment();
        ft.replace(android.R.id.content, icf);
        ft.commitAllowingStateLoss();
    }

    private class GuestureListener extends GestureDetector.SimpleOnGestureListener{

        public GuestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is required: a touch listener that declines ACTION_DOWN gets
            // no later events, so onFling would never fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            L.v("fling " + (e2.getY() - e1.getY()) + ", " + velocityY);
            // A negative velocityY means an upward fling. For example, a touch starting at y 800
            // and ending at y 650 travels 150 px, which is over 120, so the screen slides up.
            if (velocityY < 0 && e1.getY() - e2.getY() > SWIPE_OPEN_DISTANCE) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_up);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is hidden so it does not reappear when the animation ends; then
                        // the activity closes without a transition and MainActivity opens.
                        getView().setVisibility(View.INVISIBLE);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                });
                getView().startAnimation(anim);
            }
            return true;
        }

    }


}
