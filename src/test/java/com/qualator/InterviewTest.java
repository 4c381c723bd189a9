/*
 * Follows an interview from the intro video through recorded answers, using two registrations on
 * the API server. "acme" has an intro video and two questions, ids 11 and 12; "nova" has no intro.
 * Helpers fire the video callbacks through Robolectric's VideoView shadow and write a small file
 * at the recorder's output path. They then read the saved Video rows back from the Database to
 * check which questions were answered. Further tests cover the retry count raised by leaving or by
 * a call, and how MainActivity routes a relaunch by the answers stored.
 */
package com.qualator;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.VideoView;

import com.qualator.activity.ContinueInterviewActivity;
import com.qualator.activity.IntroActivity;
import com.qualator.activity.MainActivity;
import com.qualator.activity.RecordActivity;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.util.Database;
import com.qualator.view.RecorderView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterviewTest extends AppTestCase {

    @Test
    public void theIntroEnablesTakeInterviewWhenItsVideoEnds() throws Exception {
        register("acme", "Jane", "intro@example.com");
        IntroActivity intro = start(IntroActivity.class, null);
        VideoView video = (VideoView) intro.findViewById(R.id.videoView);
        assertEquals("Acme Tools", text(intro, R.id.positionName));
        // The path is the HLS playlist URL built from the server, guid, storage service and
        // container that the intro's data supplies.
        assertEquals("http://127.0.0.1:1935/vod/_definst_/mp4:acme/intro.mp4/playlist.m3u8?&service=local&container=acme",
                shadowOf(video).getVideoPath());
        assertFalse(intro.findViewById(R.id.take_interview).isEnabled());

        // onPrepared is fired before onCompletion to follow the order in which a player reports
        // playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(intro.findViewById(R.id.take_interview).isEnabled());

        intro.findViewById(R.id.take_interview).performClick();
        RecordActivity question = follow(intro, RecordActivity.class);
        assertEquals("Why would you like to work at Acme Tools?", text(question, R.id.question));
    }

    @Test
    public void anIntroThatFailsShowsTheErrorAndNoIntroEnablesAtOnce() throws Exception {
        register("acme", "Jane", "intro-error@example.com");
        IntroActivity intro = start(IntroActivity.class, null);
        // A player error shows video_error inside the layout and leaves Take interview disabled,
        // so the user cannot continue past a failed intro.
        shadowOf((VideoView) intro.findViewById(R.id.videoView)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(shows(intro.findViewById(R.id.layout), intro.getString(R.string.video_error)));
        assertFalse(intro.findViewById(R.id.take_interview).isEnabled());

        // Registering the same e-mail again under "nova" switches to an interview without an
        // intro, so Take interview is enabled at once and the noIntro view is shown.
        register("nova", "Jane", "intro-error@example.com");
        intro = start(IntroActivity.class, null);
        assertTrue(intro.findViewById(R.id.take_interview).isEnabled());
        assertTrue(intro.findViewById(R.id.noIntro).isShown());
    }

    /** Ready, the question video if any, prep, three seconds of recording, stop. */
    private void answer(RecordActivity question, int prepSeconds) throws Exception {
        // Ready starts the question. When the layout has a video view, its completion is fired
        // with null. The clock then runs past the prep time by 100 ms, for example 10 s of prep
        // gives 10100 ms.
        question.findViewById(R.id.ready).performClick();
        VideoView video = (VideoView) question.findViewById(R.id.videoView);
        if (video != null) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        advance(prepSeconds * 1000 + 100);
        RecorderView recorder = (RecorderView) question.findViewById(R.id.recorderView);
        // Four bytes are written at the recorder's output path so that a file exists there when
        // Stop saves the answer after three seconds.
        Files.write(new File(recorder.getOutput()).toPath(), new byte[]{0, 0, 0, 24});
        advance(3000);
        question.findViewById(R.id.stop).performClick();
        advance(20);
    }

    /** Lets the intro video end and taps Take interview, as a user does. */
    private static RecordActivity takeInterview(IntroActivity intro) throws InterruptedException {
        shadowOf((VideoView) intro.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(new MediaPlayer());
        intro.findViewById(R.id.take_interview).performClick();
        return follow(intro, RecordActivity.class);
    }

    /** Checks that the saved answers are for these questions, in order, and returns them. */
    private static Video[] assertAnswered(int... questionIds) {
        // Answers are read for the current interview's ID and compared by position, so order
        // matters: assertAnswered(11, 12) fails if question 12 was saved first.
        Video[] answers = Database.INSTANCE.getVideosForInterview(Database.getCurrentInterview().get(Interview.ID).getInteger());
        assertEquals(questionIds.length, answers.length);
        for (int i = 0; i < questionIds.length; i++) {
            assertEquals(questionIds[i], answers[i].get(Video.QUESTION_ID).getInteger());
        }
        return answers;
    }

    @Test
    public void eachAnswerIsKeptUntilTheLastOpensTheCompletionScreen() throws Exception {
        register("acme", "Jane", "answers@example.com");
        RecordActivity first = takeInterview(start(IntroActivity.class, null));
        assertEquals("Question 1 of 2", text(first, R.id.questionNumber));
        // Prep and response limits come from the question data and are formatted as text, 90
        // seconds showing as "1 min 30 s".
        assertEquals("10 s", text(first, R.id.prepTime));
        assertEquals("1 min 30 s", text(first, R.id.responseTime));
        answer(first, 10);
        // CURRENT_QUESTION moves to 2 once the first answer is saved, before the next
        // RecordActivity is followed.
        assertEquals(2, Database.getCurrentInterview().get(Interview.CURRENT_QUESTION).getInteger());

        RecordActivity second = follow(first, RecordActivity.class);
        // Each question finishes the screen before it instead of stacking on top of it.
        assertTrue(first.isFinishing());
        assertEquals("Question 2 of 2", text(second, R.id.questionNumber));
        assertEquals("30 s", text(second, R.id.prepTime));
        assertEquals("2 min", text(second, R.id.responseTime));
        answer(second, 30);

        Video[] answers = assertAnswered(11, 12);
        // The last answer's FILE is the recorder's output path. submit_interview then shows, and
        // RETRIES stays 0 because no attempt was abandoned.
        assertEquals(((RecorderView) second.findViewById(R.id.recorderView)).getOutput(), answers[1].get(Video.FILE).toString());
        assertTrue(second.findViewById(R.id.submit_interview).isShown());
        assertEquals(0, Database.getCurrentInterview().get(Interview.RETRIES).getInteger());
    }

    @Test
    public void leavingOrACallBeforeTheAnswerIsSavedCountsARetry() throws Exception {
        register("nova", "Jane", "retry@example.com");
        IntroActivity intro = start(IntroActivity.class, null);
        // "nova" has no intro video, so Take interview can be tapped without firing any
        // completion.
        intro.findViewById(R.id.take_interview).performClick();
        RecordActivity question = follow(intro, RecordActivity.class);
        question.findViewById(R.id.ready).performClick();
        // Leaving after Ready, before any answer is saved, adds one retry. The same intent is then
        // started again, and a ringing call finishes the question at once, raising the count to 2
        // by the time it is left.
        leave(question);
        assertEquals(1, Database.getCurrentInterview().get(Interview.RETRIES).getInteger());

        question = start(RecordActivity.class, question.getIntent());
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertTrue(question.isFinishing());
        leave(question);
        assertEquals(2, Database.getCurrentInterview().get(Interview.RETRIES).getInteger());
    }

    @Test
    public void aQuestionWithoutTextOpensWithAnEmptyQuestion() throws Exception {
        register("nova", "Jane", "no-text@example.com");
        IntroActivity intro = start(IntroActivity.class, null);
        intro.findViewById(R.id.take_interview).performClick();
        idleUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        // The real intent from the intro is reused with its description extra set to null, and the
        // question view must then show an empty string.
        Intent noText = nextStarted(intro).putExtra("description", (String) null);
        RecordActivity question = start(RecordActivity.class, noText);
        assertEquals("", text(question, R.id.question));
    }

    @Test
    public void continuingAfterLeavingOpensTheQuestionTheUserLeft() throws Exception {
        register("acme", "Jane", "left@example.com");
        // The practice round is done, as PracticeCompleteActivity records it.
        Interview interview = Database.getCurrentInterview();
        // With PRACTICE true, Continue leads to the intro instead of the walkthrough, as
        // ContinueTest shows.
        interview.set(Interview.PRACTICE, true);
        interview.save();
        RecordActivity first = takeInterview(start(IntroActivity.class, null));
        answer(first, 10);
        RecordActivity second = follow(first, RecordActivity.class);
        // Tapping Ready on the second question and then leaving abandons it. The first answer
        // stays saved and CURRENT_QUESTION stays at 2.
        second.findViewById(R.id.ready).performClick();
        leave(second);

        // With an unfinished interview, MainActivity forwards to ContinueInterviewActivity, and
        // Continue leads through the intro back to question 2, not question 1.
        MainActivity main = start(MainActivity.class, null);
        ContinueInterviewActivity screen = follow(main, ContinueInterviewActivity.class);
        screen.findViewById(R.id.continue_interview).performClick();
        RecordActivity again = takeInterview(follow(screen, IntroActivity.class));
        assertEquals("Question 2 of 2", text(again, R.id.questionNumber));
        assertEquals("Describe a customer problem you solved.", text(again, R.id.question));
        answer(again, 30);

        // Exactly two rows exist at the end, so the abandoned attempt at question 12 left no saved
        // answer.
        assertAnswered(11, 12);
    }

    /**
     * Each call numbers questions from 11 again, so two calls with count 1 create two rows, both
     * for question 11.
     */
    private static void storeAnswers(boolean uploaded, int count) {
        for (int i = 0; i < count; i++) {
            Video video = new Video();
            video.set(Video.INTERVIEW_ID, Database.getCurrentInterview().get(Interview.ID).getInteger());
            video.set(Video.QUESTION_ID, 11 + i);
            video.set(Video.UPLOADED, uploaded);
            video.create();
        }
    }

    @Test
    public void aRelaunchRoutesByTheStoredAnswers() throws Exception {
        register("acme", "Jane", "relaunch@example.com");
        // One unuploaded answer makes MainActivity forward to ContinueInterviewActivity and finish
        // itself.
        storeAnswers(false, 1);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(ContinueInterviewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A second unuploaded row brings the total to two, and MainActivity then shows
        // submit_interview itself instead of forwarding.
        storeAnswers(false, 1);
        main = start(MainActivity.class, null);
        assertTrue(main.findViewById(R.id.submit_interview).isShown());

        // After registering again under "nova" with an answer marked uploaded, MainActivity stays
        // on its pager screen.
        register("nova", "Jane", "relaunch@example.com");
        storeAnswers(true, 1);
        main = start(MainActivity.class, null);
        assertNotNull(((ViewPager) main.findViewById(R.id.pager)).getAdapter());
    }
}
