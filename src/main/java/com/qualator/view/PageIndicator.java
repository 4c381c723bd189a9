package com.qualator.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualator.R;

/**
 * Custom page indicator that sets the correct images return the
 * {@code IDotProvider}.
 *
 */
public class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * All of the dots
     */
    private ImageView[] dots;

    /**
     * Provider for the dot drawable
     */
    private IDotProvider dotProvider = new DefaultDotProvider();

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A transparent divider between dots gives the spacing, sized by the drawable's intrinsic
        // size.
        setDividerDrawable(context.getResources().getDrawable(R.drawable.color_transparent));
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Set the {@code ViewPager} to listen to, just add the PageIndicator to the view and call this, passing turn.
     *
     * @param pager The {@code ViewPager} to observe for changes.
     * @param adapter The adapter attached the to listener.
     * @param dotProvider Provider for the dot drawables.
     */
    public void initialize(ViewPager pager, FragmentPagerAdapter adapter, IDotProvider dotProvider) {
        // The provider is set first because the dots are drawn inside initialize(pager, adapter).
        this.dotProvider = dotProvider;
        initialize(pager, adapter);
    }

    /**
     * Set the {@code ViewPager} to listen to, just add the PageIndicator to the view and call this, passing turn.
     * Uses the default {@code IDotProvider}.
     *
     * @param pager The {@code ViewPager} to observe for changes.
     * @param adapter The adapter attached the to listener.
     */
    public void initialize(ViewPager pager, FragmentPagerAdapter adapter) {
        // One dot per page counted now; pages added later get no dot. Calling again adds new
        // views, and dots then refers only to the newest set.
        dots = new ImageView[adapter.getCount()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getContext());
            addView(dots[i]);

            ((LayoutParams) dots[i].getLayoutParams()).gravity = Gravity.CENTER;

            // Hack used to ensure the default state (page 1) gets set.
            setDot(i, 0);
        }
        // Replaces any page change listener already set on the pager.
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int active) {
        // Every dot is redrawn because the provider may depend on both the index and the active
        // page.
        for (int i = 0; i < dots.length; i++) {
            setDot(i, active);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setDot(int index, int active) {
        // dots is null until initialize, so no page events may arrive before it.
        dots[index].setImageResource(dotProvider.getDot(index, active));
    }

    /**
     * Used to provide the correct drawable for the active state.
     */
    public interface IDotProvider {
        /**
         * @param index The index of the page.
         * @param active The current active page.
         * @return The drawable resource to display in the indicator.
         */
        public int getDot(int index, int active);
    }

    /**
     * Default dot provider.
     */
    public static class DefaultDotProvider implements IDotProvider {
        @Override
        public int getDot(int index, int active) {
            // Only the active page gets the active drawable.
            return (index == active) ? R.drawable.tt_active : R.drawable.tt;
        }
    }
}
