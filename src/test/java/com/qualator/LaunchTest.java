/*
 * Checks what MainActivity shows before any registration: a four-page pager with one dot per page,
 * a warning toast on a device without a front camera or microphone, and the screens that Register
 * and FAQ open.
 */
package com.qualator;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.qualator.activity.FAQActivity;
import com.qualator.activity.MainActivity;
import com.qualator.activity.RegistrationActivity;
import com.qualator.view.PageIndicator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

    /**
     * Reads which drawable resource the indicator's child ImageView was created from, so each dot
     * can be compared against tt_active for the current page or tt for the others.
     */
    private static int dot(PageIndicator indicator, int index) {
        return shadowOf(((ImageView) indicator.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void freshInstallShowsTheFourPagesWithTheirDots() {
        MainActivity activity = start(MainActivity.class, null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        PageIndicator indicator = (PageIndicator) activity.findViewById(R.id.pageIndicator);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, indicator.getChildCount());
        assertEquals(R.drawable.tt_active, dot(indicator, 0));
        assertTrue(shows(pager, activity.getString(R.string.main_page_1)));

        // Moving to page 3 moves the active dot from index 0 to index 3. With all features
        // present, no toast has been shown.
        pager.setCurrentItem(3);
        assertEquals(R.drawable.tt, dot(indicator, 0));
        assertEquals(R.drawable.tt_active, dot(indicator, 3));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aDeviceWithoutFrontCameraOrMicrophoneIsWarned() {
        // Features are switched off before the activity starts, because MainActivity checks them
        // when it is created.
        setDeviceFeatures(false);
        MainActivity activity = start(MainActivity.class, null);
        assertEquals(activity.getString(R.string.missingHardware), latestToast());
    }

    @Test
    public void registerAndFaqOpenTheirScreens() {
        MainActivity activity = start(MainActivity.class, null);

        activity.findViewById(R.id.register).performClick();
        // Registration is started for a result, so it is read with
        // getNextStartedActivityForResult; FAQ uses a plain start and is read with nextStarted.
        ShadowActivity.IntentForResult registration = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());

        activity.findViewById(R.id.faq).performClick();
        Intent faq = nextStarted(activity);
        assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());

        // The FAQ intent is actually started to check that its first question shows, and Back
        // finishes it.
        FAQActivity faqActivity = start(FAQActivity.class, faq);
        assertTrue(shows(faqActivity.getWindow().getDecorView(), faqActivity.getString(R.string.faq_q1)));
        faqActivity.onBackPressed();
        assertTrue(faqActivity.isFinishing());
    }
}
