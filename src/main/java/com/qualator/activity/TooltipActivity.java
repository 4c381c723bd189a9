/*
 * Onboarding pager of TooltipFragment pages with a dot indicator and an overlay that fades over
 * the first pages. Three boolean tables indexed by page number set which pages block swiping and
 * when dots are hidden. The page change listener applies the lock, notifies the selected fragment
 * and forwards every event to the indicator. Back opens ContinueInterviewActivity before leaving.
 */
package com.qualator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qualator.R;
import com.qualator.fragment.PageAdapter;
import com.qualator.fragment.TooltipFragment;
import com.qualator.view.ControlledViewPager;
import com.qualator.view.PageIndicator;

public class TooltipActivity extends BaseActivity {


    /**
     * The overlay fades in while scrolling from page 0 to 1 and fades out from page 2 to 3. At
     * position 1 no branch matches, so the alpha keeps its last value.
     */
    private static final int TRANSITION_START = 0;
    private static final int TRANSITION_END = 2;
    /**
     * A true entry turns off swiping while that page is selected, so pages 1 and 2 must be left by
     * other means.
     */
    private static final boolean[] LOCK_PAGE = {false, true, true, false, false, false, false};
    /**
     * A dot is hidden when its own index is flagged here or when the selected page is flagged in
     * HIDE_DOTS_ON_PAGE.
     */
    private static final boolean[] HIDE_DOT_ON_ALL_PAGES = {true, true, true, false, false, false, false};
    private static final boolean[] HIDE_DOTS_ON_PAGE = {true, true, true, false, false, false, true};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tooltip_activity);

        final PageAdapter adapter = new PageAdapter(TooltipFragment.class, TooltipFragment.PAGES.length, getSupportFragmentManager());
        final ControlledViewPager pager = (ControlledViewPager) findViewById(R.id.pager);
        final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);
        pager.setAdapter(adapter);

        pageIndicator.initialize(pager, adapter, new PageIndicator.DefaultDotProvider() {
            @Override
            public int getDot(int index, int selectedPage) {
                // Returns 0 instead of the default provider's dot for hidden cases.
                if(HIDE_DOT_ON_ALL_PAGES[index] || HIDE_DOTS_ON_PAGE[selectedPage]){
                    return 0;
                }
                return super.getDot(index, selectedPage);
            }
        });

        final View overlay = findViewById(R.id.overlay);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pageIndex) {

                if(LOCK_PAGE[pageIndex]){
                    pager.setPagingEnabled(false);
                } else {
                    pager.setPagingEnabled(true);
                }

                // Only a fragment the adapter has registered is told it was selected; any other
                // result is skipped.
                Fragment fragment = adapter.getRegisteredFragment(pageIndex);
                if(fragment instanceof  TooltipFragment){
                    TooltipFragment tooltipFragment = (TooltipFragment) fragment;
                    tooltipFragment.onSelected();
                }

                pageIndicator.onPageSelected(pageIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(position == TRANSITION_START){
                    // positionOffset runs 0 to 1 across the swipe, so an offset of 0.3 from page 0
                    // gives alpha 0.3.
                    overlay.setAlpha(positionOffset);
                } else if(position == TRANSITION_END){
                    overlay.setAlpha(1.0f - positionOffset);
                } else if(position < TRANSITION_START || position > TRANSITION_END){
                    overlay.setAlpha(0.0f);
                }

                pageIndicator.onPageScrolled(position,positionOffset,positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageIndicator.onPageScrollStateChanged(state);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Starts the interview screen first, then lets the default back handling close this
        // activity.
        Intent intent = new Intent(TooltipActivity.this, ContinueInterviewActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

}
