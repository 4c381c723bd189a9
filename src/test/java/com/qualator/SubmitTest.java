/*
 * Checks submitting a finished interview from MainActivity against the test API server. answered
 * registers an applicant, creates Video rows for questions 11 and 12 pointing at answer0.mp4 and
 * answer1.mp4 in the app's files dir, and opens the main screen. The files are not written there,
 * so each test decides which ones exist before submitting. The tests cover a full upload and the
 * screens after it, a failed upload and a retry, uploads that end after the screen is left, and
 * sending feedback.
 */
package com.qualator;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.qualator.activity.FeedbackActivity;
import com.qualator.activity.MainActivity;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.util.Database;
import com.qualator.view.ProgressImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubmitTest extends AppTestCase {

    /**
     * Filled by answered. Entry i is the file for question 11 + i.
     */
    private final File[] files = new File[2];

    /** Both answers of the interview recorded, the app relaunched: the completion screen. */
    private MainActivity answered(String email) throws Exception {
        register("acme", "Jane", email);
        for (int i = 0; i < 2; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answer" + i + ".mp4");
            Video video = new Video();
            // Each row is tied to the current interview's id, so a submit finds both answers.
            video.set(Video.INTERVIEW_ID, Database.getCurrentInterview().get(Interview.ID).getInteger());
            video.set(Video.QUESTION_ID, 11 + i);
            video.set(Video.FILE, files[i].getPath());
            video.create();
        }
        return start(MainActivity.class, null);
    }

    @Test
    public void submitUploadsEveryAnswerThenShowsTheUploadedState() throws Exception {
        MainActivity main = answered("submit@example.com");
        // Different bytes per file show which file reached which question on the server.
        Files.write(files[0].toPath(), new byte[]{1, 2, 3});
        Files.write(files[1].toPath(), new byte[]{4, 5});
        ProgressImageButton progress = (ProgressImageButton) main.findViewById(R.id.progress);

        main.findViewById(R.id.submit_interview).performClick();
        idleUntil(() -> text(main, R.id.all_done).equals(main.getString(R.string.uploaded)));

        Map<Integer, byte[]> received = applicant("submit@example.com").answers;
        assertArrayEquals(new byte[]{1, 2, 3}, received.get(11));
        assertArrayEquals(new byte[]{4, 5}, received.get(12));
        // Progress ends at 1 once both answers are up.
        assertEquals(1f, progress.getProgress(), 0.001f);
        assertTrue(Database.getCurrentInterview().isSubmitted());

        // A submit tap after the upload opens the feedback screen and changes the label to the
        // awesome text.
        main.findViewById(R.id.submit_interview).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.awesome), text(main, R.id.all_done));

        // Swiping up goes back to the start.
        View uploaded = (View) main.findViewById(R.id.all_done).getParent();
        // Down at y 400, a move to 300 and up at 150, all at x 5: a 250 px upward drag within 40
        // ms.
        long t = SystemClock.uptimeMillis();
        uploaded.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 400, 0));
        uploaded.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 300, 0));
        uploaded.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 150, 0));
        // This screen has no endless animation: frames may run as they come, and the swipe's
        // animation runs to its end.
        ShadowChoreographer.setPaused(false);
        // 600 ms is the time allowed for the swipe's animation to end, finish this screen and
        // start MainActivity again.
        advance(600);
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aFailedUploadShowsTheResubmitStateAndSubmitSendsAgain() throws Exception {
        MainActivity main = answered("resubmit@example.com");
        Files.write(files[0].toPath(), new byte[]{1});
        // The second answer's file can't be read.
        main.findViewById(R.id.submit_interview).performClick();
        // A failed upload relabels the button as resubmit, and the test waits for that.
        idleUntil(() -> text(main, R.id.submit_interview).equals(main.getString(R.string.resubmit_interview)));

        assertEquals(main.getString(R.string.submittingError), latestToast());
        assertEquals(main.getString(R.string.upload_not_working), text(main, R.id.all_done_footer));
        assertTrue(main.findViewById(R.id.faq).isShown());

        // Once the missing file exists, the same button sends again, and both answers end up on
        // the server.
        Files.write(files[1].toPath(), new byte[]{2});
        main.findViewById(R.id.submit_interview).performClick();
        idleUntil(() -> text(main, R.id.all_done).equals(main.getString(R.string.uploaded)));
        assertEquals(2, applicant("resubmit@example.com").answers.size());
    }

    @Test
    public void anUploadThatEndsAfterTheUserLeftKeepsTheAppUp() throws Exception {
        // It fails: the first answer's file can't be read.
        MainActivity main = answered("left-failed@example.com");
        // The screen is left right after submitting. The failure is seen only in the log line,
        // which names question 11, the first file's question.
        main.findViewById(R.id.submit_interview).performClick();
        leave(main);
        idleUntil(() -> log("Response uploading error! (11)") != null);

        // It succeeds.
        Files.write(files[0].toPath(), new byte[]{1});
        Files.write(files[1].toPath(), new byte[]{2});
        MainActivity again = start(MainActivity.class, null);
        again.findViewById(R.id.submit_interview).performClick();
        leave(again);
        // Waits for the stored interview to be marked submitted after the screen is gone. The 100
        // ms that follow let any remaining work run with no screen present.
        idleUntil(() -> Database.getCurrentInterview().isSubmitted());
        advance(100);
        assertEquals(2, applicant("left-failed@example.com").answers.size());
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        register("acme", "Jane", "feedback@example.com");
        FeedbackActivity feedback = start(FeedbackActivity.class, null);
        ((RatingBar) feedback.findViewById(R.id.rating)).setRating(4);
        ((EditText) feedback.findViewById(R.id.feedback)).setText("Smooth and quick.");
        feedback.findViewById(R.id.send).performClick();
        idleUntil(feedback::isFinishing);

        // The newest entry in the server's feedback list is the one this send produced. The rating
        // arrives as the string "4".
        Map<String, String> sent = server.feedback.get(server.feedback.size() - 1);
        assertEquals("4", sent.get("rating"));
        assertEquals("Smooth and quick.", sent.get("feedback"));
        assertEquals("feedback@example.com", sent.get("email"));
        assertEquals(applicant("feedback@example.com").token, sent.get("code"));
    }
}
