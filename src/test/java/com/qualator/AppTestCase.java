package com.qualator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualator.api.APIClient;
import com.qualator.api.server.ApiServer;
import com.qualator.db.Applicant;
import com.qualator.util.Database;

import dalvik.system.CloseGuard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in the app as Robolectric hosts it, on a phone with a front camera and a
 * microphone, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ApiServer server;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.startForApp();
        }
        controllers.clear();
        APIClient.clearCache();
        setDeviceFeatures(true);
        // The phone's front camera and its low-quality camcorder profile.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                192000, 15, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
        // Each test's fresh application leaves the last one's database open; the warnings would
        // bury the test output.
        CloseGuard.setEnabled(false);
        // Frames wait for the clock, or the walkthrough's endless fade would never let the looper
        // idle. Robolectric then leaves view animations at their first frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    protected static void setDeviceFeatures(boolean present) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, present);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, present);
    }

    /** Starts the activity as Android does, and draws its first frame. */
    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.put(controller.get(), controller);
        advance(20);
        return controller.get();
    }

    /** Leaves the activity, as Home or Back does: paused, stopped and destroyed. */
    protected static void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /**
     * Sends the activity behind another app, where Android ends it, as after a rotation or to free
     * memory, then creates it again from its saved state.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreateBehind(T activity) {
        Bundle state = new Bundle();
        controllers.remove(activity).pause().saveInstanceState(state).stop().destroy();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Waits for the activity to start another, checks which, and starts that one. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /** Lets the clock run, so frames draw and timers fire. */
    protected static void advance(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, a frame at a time, until the condition holds, as answers from the API
     * arrive on it.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            advance(16);
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Registers the applicant with the stand-in through APIClient, as RegistrationActivity does. */
    protected static void register(String code, String firstName, String email) throws InterruptedException {
        Applicant applicant = Database.getApplicant();
        applicant.set(Applicant.FIRST_NAME, firstName);
        applicant.set(Applicant.LAST_NAME, "Doe");
        applicant.set(Applicant.EMAIL, email);
        applicant.save();
        final boolean[] done = {false};
        APIClient.registerApplicant(Database.getApplicant(), code, new Callback<com.qualator.api.models.Applicant>() {
            @Override
            public void success(com.qualator.api.models.Applicant a, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        idleUntil(() -> done[0]);
    }

    /** The stand-in's record of the applicant with this e-mail. */
    protected static ApiServer.Applicant applicant(String email) {
        for (ApiServer.Applicant a : server.applicants.values()) {
            if (a.email.equals(email)) return a;
        }
        return null;
    }

    /** The first log line the stand-in received whose message begins with this text. */
    protected static Map<String, String> log(String messageStart) {
        synchronized (server.logs) {
            for (Map<String, String> line : server.logs) {
                if (line.get("message").startsWith(messageStart)) return line;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether a shown TextView under the view holds the text. */
    protected static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
