/*
 * Drives ContinueInterviewActivity for a registered applicant whose stored interview state is
 * edited directly in the database. The tests check which alert text the screen picks from the
 * practice flag and the retry count, and where Continue, FAQ and Logout lead. They also check how
 * a retake is granted under the "acme" registration code and refused under "nova", depending on
 * the API server's answer.
 */
package com.qualator;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.qualator.activity.ContinueInterviewActivity;
import com.qualator.activity.FAQActivity;
import com.qualator.activity.IntroActivity;
import com.qualator.activity.MainActivity;
import com.qualator.activity.RecordActivity;
import com.qualator.activity.TooltipActivity;
import com.qualator.db.Interview;
import com.qualator.util.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContinueTest extends AppTestCase {

    /**
     * Loads the current interview again on each call and saves after setting one field, so
     * successive calls build up on the same stored interview.
     */
    private static void store(String key, Object value) {
        Interview interview = Database.getCurrentInterview();
        interview.set(key, value);
        interview.save();
    }

    /** Three retries, the last long ago: a retake is needed. */
    private static void needRetake() {
        store(Interview.RETRIES, Interview.MAX_RETRIES);
        store(Interview.LAST_RETRY, 1000);
    }

    @Test
    public void continueGoesToTheWalkthroughOrOnceThePracticeIsDoneToTheIntro() throws Exception {
        // A fresh registration leaves PRACTICE unset, so the screen shows continue_message and
        // Continue leads to the TooltipActivity walkthrough.
        register("acme", "Jane", "continue@example.com");
        ContinueInterviewActivity screen = start(ContinueInterviewActivity.class, null);
        assertEquals(screen.getString(R.string.continue_message), text(screen, R.id.alert));
        screen.findViewById(R.id.continue_interview).performClick();
        assertEquals(TooltipActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        // With practice done and one retry, the alert becomes unfinished_interview and Continue
        // leads to the intro instead.
        store(Interview.PRACTICE, true);
        store(Interview.RETRIES, 1);
        // A new activity is started each time so that it reads the interview values just saved.
        screen = start(ContinueInterviewActivity.class, null);
        assertEquals(screen.getString(R.string.unfinished_interview), text(screen, R.id.alert));
        screen.findViewById(R.id.continue_interview).performClick();
        assertEquals(IntroActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        screen = start(ContinueInterviewActivity.class, null);
        screen.findViewById(R.id.faq).performClick();
        assertEquals(FAQActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void aGrantedRetakeResetsTheInterviewAndOpensTheCurrentQuestion() throws Exception {
        // Under "acme" the retake is granted: RETRIES resets to 0, a retaking toast shows, and
        // Continue goes straight to the stored CURRENT_QUESTION 2 instead of the intro.
        register("acme", "Jane", "retake@example.com");
        store(Interview.PRACTICE, true);
        store(Interview.CURRENT_QUESTION, 2);
        needRetake();
        ContinueInterviewActivity screen = start(ContinueInterviewActivity.class, null);
        assertEquals(screen.getString(R.string.too_many_retries), text(screen, R.id.alert));

        screen.findViewById(R.id.continue_interview).performClick();
        // follow runs the looper until the next activity starts, because the answer to the retake
        // request arrives asynchronously.
        RecordActivity question = follow(screen, RecordActivity.class);
        assertEquals("Describe a customer problem you solved.", text(question, R.id.question));
        assertEquals(screen.getString(R.string.retaking_interview), latestToast());
        assertEquals(0, Database.getCurrentInterview().get(Interview.RETRIES).getInteger());
    }

    @Test
    public void aRefusedRetakeKeepsTheUserOnTheScreen() throws Exception {
        // Under "nova" the retake is refused. The test waits until Continue is enabled again, then
        // expects a too_many_retries toast, RETRIES still at the maximum, and no activity started.
        register("nova", "Jane", "refused@example.com");
        needRetake();
        ContinueInterviewActivity screen = start(ContinueInterviewActivity.class, null);
        screen.findViewById(R.id.continue_interview).performClick();
        idleUntil(() -> screen.findViewById(R.id.continue_interview).isEnabled());

        assertEquals(screen.getString(R.string.too_many_retries), latestToast());
        assertEquals(Interview.MAX_RETRIES, Database.getCurrentInterview().get(Interview.RETRIES).getInteger());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void logoutAsksThenUnlinksTheInterview() throws Exception {
        register("acme", "Jane", "logout@example.com");
        ContinueInterviewActivity screen = start(ContinueInterviewActivity.class, null);
        screen.findViewById(R.id.logout).performClick();
        // Logout first shows a confirmation dialog; only its positive button unlinks the
        // interview.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.logoutMessage), shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Letting the clock run lets the click's work finish. Afterwards no current interview
        // remains, MainActivity is started and this screen is finishing.
        advance(20);
        assertNull(Database.getCurrentInterview());
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
