/*
 * Tests the walkthrough pager: the welcome text, the practice and checklist pages that lock
 * swiping until their taps, the checklist's wifi and battery marks taken from device state, and
 * the take-interview handoff to practice question 1. open starts a fresh TooltipActivity and keeps
 * it and its pager in fields, which image and swipeable then read. checklist sets the battery and
 * network state before opening, so the screen sees them when it checks.
 */
package com.qualator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.qualator.activity.ContinueInterviewActivity;
import com.qualator.activity.PracticeRecordActivity;
import com.qualator.activity.TooltipActivity;
import com.qualator.view.ControlledViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TooltipTest extends AppTestCase {

    private TooltipActivity activity;
    private ControlledViewPager pager;

    private void open() {
        activity = start(TooltipActivity.class, null);
        pager = (ControlledViewPager) activity.findViewById(R.id.pager);
    }

    private static int image(TooltipActivity activity, int id) {
        // Gives the resource id the ImageView's drawable was created from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean swipeable() {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A single down at (10, 10) counts as swipeable if either the intercept or the touch
        // handler takes it. A locked pager must refuse both.
        return pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down);
    }

    @Test
    public void welcomeShowsTheApplicantAndTheInterview() throws Exception {
        register("acme", "Jane", "welcome@example.com");
        open();
        assertEquals("Hello Jane", text(activity, R.id.greeting));
        assertEquals("Your interview is for the Support Engineer position at Acme Tools. Please complete it by January 1, 2030.",
                text(activity, R.id.welcome));

        // No deadline, and a first name too long to greet with.
        register("nova", "Bartholomew-Jo", "welcome@example.com");
        open();
        assertEquals("Hello ", text(activity, R.id.greeting));
        assertEquals("Your interview is for the Designer position at Nova Studio.", text(activity, R.id.welcome));
    }

    @Test
    public void thePracticeAndChecklistPagesLockSwipingUntilTheirTapsGoOn() throws Exception {
        register("acme", "Jane", "lock@example.com");
        open();
        assertTrue(swipeable());
        // startInterview moves from page 0 to page 1, where swiping is locked.
        activity.findViewById(R.id.startInterview).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(swipeable());

        // The tutorial: ready, the countdown, record, and a second tap goes on.
        activity.findViewById(R.id.ready).performClick();
        // 1500 ms after ready, the tutorial's countdown is showing.
        advance(1500);
        assertTrue(activity.findViewById(R.id.countDown).isShown());
        activity.findViewById(R.id.stop).performClick();
        activity.findViewById(R.id.stop).performClick();
        // Page 2, the checklist, is locked as well until its own tap.
        assertEquals(2, pager.getCurrentItem());
        assertFalse(swipeable());

        activity.findViewById(R.id.checklist).performClick();
        // The checklist tap moves to page 3, where swiping works again.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(swipeable());

        activity.onBackPressed();
        // Back from the walkthrough leads to the continue-interview screen.
        assertEquals(ContinueInterviewActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private void checklist(int batteryLevel, int networkType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A sticky broadcast is what a later registration for ACTION_BATTERY_CHANGED returns, so
        // the screen reads this status and level. With a scale of 100, the level is a percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to the given type, connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        open();
        pager.setCurrentItem(3);
        // 2100 ms is the wait given for the checklist to read the device. The plug-in case below
        // uses the same wait.
        advance(2100);
    }

    @Test
    public void theChecklistMarksWifiAndBatteryFromTheDevice() throws Exception {
        register("acme", "Jane", "checklist@example.com");
        // 80% on wifi gets both ticks. The 30% case on mobile data, discharging, gets neither.
        checklist(80, ConnectivityManager.TYPE_WIFI);
        assertEquals(R.drawable.tt_wifi_active, image(activity, R.id.wifi));
        assertEquals(R.drawable.checklist_check, image(activity, R.id.wifiC));
        assertEquals(R.drawable.tt_battery_active, image(activity, R.id.battery));
        assertEquals(R.drawable.checklist_check, image(activity, R.id.batteryC));

        checklist(30, ConnectivityManager.TYPE_MOBILE);
        assertEquals(R.drawable.tt_wifi, image(activity, R.id.wifi));
        assertEquals(R.drawable.checklist_circle, image(activity, R.id.wifiC));
        assertEquals(R.drawable.tt_battery, image(activity, R.id.battery));
        assertEquals(R.drawable.checklist_circle, image(activity, R.id.batteryC));

        // Plugging in shows on the next pass.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Still at 30% but charging: after the same wait, the battery icon turns active.
        advance(2100);
        assertEquals(R.drawable.tt_battery_active, image(activity, R.id.battery));
    }

    @Test
    public void takeInterviewOpensPracticeQuestionOne() throws Exception {
        register("acme", "Jane", "take@example.com");
        open();
        pager.setCurrentItem(6);
        activity.findViewById(R.id.take_interview).performClick();
        // The practice start is awaited, not checked at once.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent practice = nextStarted(activity);
        assertEquals(PracticeRecordActivity.class.getName(), practice.getComponent().getClassName());
        // The intent carries practice question 1 of 2: id 901, its text and its video path.
        assertEquals(901, practice.getIntExtra("question", 0));
        assertEquals("Tell us about a hobby of yours.", practice.getStringExtra("description"));
        assertEquals("acme/practice-1.mp4", practice.getStringExtra("questionVideo"));
        assertEquals(1, practice.getIntExtra("currentQuestion", 0));
        assertEquals(2, practice.getIntExtra("numberOfQuestions", 0));
        // The walkthrough finishes once it hands over to practice.
        assertTrue(activity.isFinishing());
    }
}
