/*
 * Entry screen that routes by the stored interview state. With no current interview, or with every
 * answer recorded and the interview submitted, it shows the swipeable info pages with FAQ and
 * register buttons. With every answer recorded but not yet submitted, it overlays the
 * interview-complete fragment. With fewer videos than questions, it hands off to
 * ContinueInterviewActivity. Every path then warns about a missing camera or microphone and clears
 * the API client's cache.
 */
package com.qualator.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.Toast;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.fragment.InterviewCompleteFragment;
import com.qualator.fragment.MainFragment;
import com.qualator.fragment.PageAdapter;
import com.qualator.util.Database;
import com.qualator.util.PhoneMediaUtils;
import com.qualator.view.PageIndicator;

/**
 * The main activity that the user sees first.  Home of the registration button.
 *
 */
public class MainActivity extends BaseActivity {
    /**
     * Request code for registration; onActivityResult reacts only to results carrying it.
     */
    private static final int REGISTRATION = 42;
    private static final float PAGER_OVERLAY_MAX_ALPHA = 0.86f;

    /**
     * Public static holding the application context rather than the activity, reassigned on each
     * onCreate.
     */
    public static Context context;

    Uri data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // The launch URI, possibly null, is forwarded to registration as the "data" extra.
        data = getIntent().getData();

        Interview interview = Database.getCurrentInterview();
        if (interview == null) {
            createView();
        } else {
            // The database object only chooses the branch; from here on the interview comes from
            // APIClient.
            interview = APIClient.getInterview();

            int numberOfQuestions = interview.get("numberOfQuestions").getInteger();
            Video[] videos = Database.INSTANCE.getVideosForInterview(
                    interview.get("id").getInteger());

            // Completion is judged by count. With 5 questions, 5 stored videos means every answer
            // is recorded, while 4 sends the user back to continue.
            if (videos.length == numberOfQuestions) {
                if (interview.isSubmitted()) {
                    createView();
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment frag = new InterviewCompleteFragment();
                    transaction.add(android.R.id.content, frag);
                    // The fragment is placed over the content area without a setContentView call.
                    // commitAllowingStateLoss commits even after state was saved, and the change
                    // may then be lost on restore.
                    transaction.commitAllowingStateLoss();
                }
            } else {
                Intent intent = new Intent(this, ContinueInterviewActivity.class);
                startActivity(intent);
                // finish keeps back from returning here, yet the hardware check and cache clearing
                // below still run.
                finish();
            }
        }

        // Warn the user if they don't have a mic or a camera
        if (!PhoneMediaUtils.checkCamera(this) || !PhoneMediaUtils.checkMicrophone(this)) {
            // The high toast is built with a short duration, and it is raised to long before
            // showing.
            Toast toast = getHighToast(R.string.missingHardware);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
        APIClient.clearCache();
    }

    private void createView() {
        setContentView(R.layout.main_activity);

        // One page is created for each entry in MainFragment.PAGES.
        final PageAdapter fragmentAdapter = new PageAdapter(MainFragment.class,
                MainFragment.PAGES.length, getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);
        pager.setAdapter(fragmentAdapter);
        pageIndicator.initialize(pager, fragmentAdapter);

        // Fade in the overlay while scrolling away from the first page.
        final View overlay = findViewById(R.id.overlay);
        // Each callback is passed on to the page indicator, so it tracks the pager alongside the
        // overlay.
        pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int active) {
                pageIndicator.onPageSelected(active);
            }

            @Override
            @SuppressLint("NewApi")
            public void onPageScrolled(int active, float positionOffset, int positionOffsetPixels) {
                // While dragging from page 0 toward page 1, positionOffset runs from 0 to 1, so
                // alpha runs from 0 to 0.86; halfway gives 0.43. Scrolls that start on later pages
                // leave the alpha unchanged.
                if (active == 0) {
                    // We set the alpha of the overlay for the first page, capped at 86%.
                    overlay.setAlpha(PAGER_OVERLAY_MAX_ALPHA * positionOffset);
                }
                pageIndicator.onPageScrolled(active, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageIndicator.onPageScrollStateChanged(state);
            }
        });

        findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FAQActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.register).setOnClickListener(new ClickRegistration());
    }

    /**
     * Checks the result of the registration activity; on result code 1 the user is walked
     * through the tips again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the success code must match; any other result keeps the user
        // on this screen.
        if (requestCode == REGISTRATION && resultCode == RegistrationActivity.RESULT_REGISTRATION_SUCCESS) {
            Intent intent = new Intent(this, TooltipActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private class ClickRegistration implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegistrationActivity.class);
            intent.putExtra("data", data);
            getActivity().startActivityForResult(intent, REGISTRATION);
        }
    }
}
