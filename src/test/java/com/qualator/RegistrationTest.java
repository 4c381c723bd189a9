/*
 * Drives registration under Robolectric against the test API server. openRegistration taps
 * Register on MainActivity and starts the RegistrationActivity it asked for, fill sets the four
 * form fields, and takePhoto plays the camera app's part by writing a JPEG where the capture
 * intent points. The tests cover a successful check-in and its handoff to the walkthrough, a
 * refused code, an already completed interview, an empty field, deep-link prefill, photo handling,
 * including across a recreated screen, and where log lines go.
 */
package com.qualator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.qualator.activity.MainActivity;
import com.qualator.activity.RegistrationActivity;
import com.qualator.activity.TooltipActivity;
import com.qualator.api.APIClient;
import com.qualator.db.Applicant;
import com.qualator.db.Interview;
import com.qualator.host.MediaScannerProvider;
import com.qualator.util.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestCase {

    /**
     * Set by openRegistration so a test can hand the registration result back to the screen that
     * asked for it.
     */
    private MainActivity main;

    /** Opens the registration screen from MainActivity's Register button, as a user does. */
    private RegistrationActivity openRegistration(Intent launch) {
        main = start(MainActivity.class, launch);
        main.findViewById(R.id.register).performClick();
        // MainActivity starts registration for a result. Robolectric only records that start, so
        // the recorded intent is started by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(RegistrationActivity.class, intent);
    }

    private static void fill(Activity activity, String first, String last, String email, String code) {
        ((EditText) activity.findViewById(R.id.firstName)).setText(first);
        ((EditText) activity.findViewById(R.id.lastName)).setText(last);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.code)).setText(code);
    }

    @Test
    public void registrationStoresTheInterviewAndOpensTheWalkthrough() throws Exception {
        RegistrationActivity registration = openRegistration(null);
        fill(registration, "Jane", "Doe", "jane@example.com", "ACME");
        // With every field filled the button is enabled. anEmptyNameIsRefused shows that an empty
        // last name disables it.
        assertTrue(registration.findViewById(R.id.register).isEnabled());

        registration.findViewById(R.id.register).performClick();
        // The server's reply comes later, so the test idles until the screen finishes instead of
        // checking at once.
        idleUntil(registration::isFinishing);

        // The code was typed as ACME, upper case, and is still accepted. The stored token must
        // equal the one the server issued to this applicant.
        assertEquals(RegistrationActivity.RESULT_REGISTRATION_SUCCESS, shadowOf(registration).getResultCode());
        Interview interview = Database.getCurrentInterview();
        assertEquals("Acme Tools", interview.get(Interview.COMPANY).toString());
        assertEquals("Support Engineer", interview.get(Interview.POSITION).toString());
        assertEquals(2, interview.get(Interview.NUMBER_OF_QUESTIONS).getInteger());
        assertEquals(applicant("jane@example.com").token, interview.get(Interview.MOBILE_ACCESS_TOKEN).toString());

        // Delivers the registration result to MainActivity as the system would. MainActivity then
        // starts the walkthrough.
        shadowOf(main).receiveResult(registration.getIntent(), shadowOf(registration).getResultCode(), null);
        assertEquals(TooltipActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aWrongCodeShowsTheServersStatusText() throws Exception {
        RegistrationActivity registration = openRegistration(null);
        fill(registration, "Jane", "Doe", "jane@example.com", "zzzz");
        registration.findViewById(R.id.register).performClick();
        // A failed check-in enables the button again, and that is the signal the test waits for.
        idleUntil(() -> registration.findViewById(R.id.register).isEnabled());

        assertEquals("No interview has this code.", latestToast());
        assertFalse(registration.isFinishing());
        assertNull(Database.getCurrentInterview());
        // The label's pending dot updates are dropped with the failure.
        advance(1600);
        assertEquals(registration.getString(R.string.check_in), text(registration, R.id.register));
    }

    @Test
    public void aCompletedInterviewKeepsTheUserOnTheScreen() throws Exception {
        register("nova", "Ann", "ann@example.com");
        // An answer to question 21 is put straight into the server's record for this applicant, so
        // the server counts the interview as done.
        applicant("ann@example.com").answers.put(21, new byte[]{1});
        // A new device: no interview is stored.
        Applicant local = Database.getApplicant();
        local.set(Applicant.INTERVIEW_ID, 0);
        local.save();
        RegistrationActivity registration = openRegistration(null);
        // The same email and code reach the applicant registered above. The app must show the
        // completed message and stay open.
        fill(registration, "Ann", "Doe", "ann@example.com", "nova");
        registration.findViewById(R.id.register).performClick();
        idleUntil(() -> registration.findViewById(R.id.register).isEnabled());

        assertEquals(registration.getString(R.string.interview_already_completed), latestToast());
        assertFalse(registration.isFinishing());
    }

    @Test
    public void anEmptyNameIsRefused() {
        RegistrationActivity registration = openRegistration(null);
        fill(registration, "Jane", "", "empty@example.com", "acme");
        assertFalse(registration.findViewById(R.id.register).isEnabled());

        // performClick runs the click listener even on a disabled view, so this checks that the
        // handler itself refuses. It only shows the error, and nothing reaches the server.
        registration.findViewById(R.id.register).performClick();
        assertEquals(registration.getString(R.string.emptyInputError), latestToast());
        assertNull(applicant("empty@example.com"));
    }

    @Test
    public void aDeepLinkPrefillsEmailAndCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.qualator.com/register/ACME2024/link%40example.com"));
        RegistrationActivity registration = openRegistration(link);
        assertEquals("link@example.com", text(registration, R.id.email));
        assertEquals("acme", text(registration, R.id.code));
    }

    /** Taps the photo; the camera app writes a landscape picture to the requested file. */
    private static ShadowActivity.IntentForResult takePhoto(RegistrationActivity registration) throws IOException {
        // Registers MediaScannerProvider under the media store's authority, so the app's calls to
        // that authority resolve in the test.
        Robolectric.setupContentProvider(MediaScannerProvider.class, MediaStore.AUTHORITY);
        registration.findViewById(R.id.photoImage).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent's EXTRA_OUTPUT uri is the file the camera app is expected to write.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // 400x300 is a landscape picture, written as a JPEG at quality 90.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return capture;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoIsTurnedCroppedAndSentMultipart() throws Exception {
        RegistrationActivity registration = openRegistration(null);
        ShadowActivity.IntentForResult capture = takePhoto(registration);
        // Delivers RESULT_OK for the capture, as the camera app would on success.
        shadowOf(registration).receiveResult(capture.intent, Activity.RESULT_OK, null);

        fill(registration, "Pat", "Doe", "pat@example.com", "acme");
        registration.findViewById(R.id.register).performClick();
        idleUntil(registration::isFinishing);

        byte[] photo = applicant("pat@example.com").photo;
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Turned upright, 400x300 becomes 300x400, already 3:4. The expected 150x200 is that at
        // half size.
        assertEquals(150, sent.getWidth());
        assertEquals(200, sent.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        RegistrationActivity registration = openRegistration(null);
        ShadowActivity.IntentForResult capture = takePhoto(registration);
        // The screen is rebuilt while the camera is open, so the result reaches a new instance
        // that must still know the output file.
        registration = recreateBehind(registration);
        // The result is delivered with the original request code, as it would reach the new
        // instance.
        shadowOf(registration).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's path is stored on the applicant row, which is how it survives the
        // recreation.
        assertEquals(output.getPath(), Database.getApplicant().get(Applicant.PHOTO).toString());
    }

    @Test
    public void everyLogLinePostsAndErrorsAlsoGoToSentry() throws Exception {
        register("acme", "Lou", "lou@example.com");
        APIClient.applicantLog("camera failed", "error", null);
        APIClient.applicantLog("all fine", "info", null);
        // Both lines are posted, so the test waits until the server has logged each of them.
        idleUntil(() -> log("camera failed") != null && log("all fine") != null);

        assertEquals("error", log("camera failed").get("level"));
        assertEquals("info", log("all fine").get("level"));
        // Each posted line carries the applicant's token as its code parameter.
        assertEquals(applicant("lou@example.com").token, log("camera failed").get("code"));
        List<String> sentry = new ArrayList<>();
        // Only the error line may appear under the Sentry tag. The info line goes to the server
        // alone.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sentry")) sentry.add(item.msg);
        assertTrue(sentry.contains("camera failed"));
        assertFalse(sentry.contains("all fine"));
    }
}
