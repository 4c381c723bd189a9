/*
 * Drives the practice-question screen under Robolectric, from the walkthrough's last page to a
 * saved answer. openFirstPracticeQuestion registers an applicant and taps through to the first
 * practice question. recordAnswer builds on it: it plays the question video, waits out the prep
 * countdown, writes to the recorder's output file and taps stop. The tests then check the stored
 * answer, its replay, pause and removal, a replay that can't open the file, the second question,
 * and the practice-complete screen. Time moves only through the advance calls, so their order and
 * lengths are what move each screen on.
 */
package com.qualator;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.qualator.activity.IntroActivity;
import com.qualator.activity.PracticeCompleteActivity;
import com.qualator.activity.PracticeRecordActivity;
import com.qualator.activity.TooltipActivity;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.util.Database;
import com.qualator.view.PlayButton;
import com.qualator.view.RecordButton;
import com.qualator.view.RecorderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PracticeTest extends AppTestCase {

    /** From the walkthrough's last page, as the user gets there. */
    private PracticeRecordActivity openFirstPracticeQuestion(String email) throws Exception {
        register("acme", "Jane", email);
        TooltipActivity tips = start(TooltipActivity.class, null);
        ((ViewPager) tips.findViewById(R.id.pager)).setCurrentItem(6);
        tips.findViewById(R.id.take_interview).performClick();
        return follow(tips, PracticeRecordActivity.class);
    }

    /** Ready, the question video, the prep countdown, three seconds of recording, stop. */
    private PracticeRecordActivity recordAnswer(String email) throws Exception {
        PracticeRecordActivity practice = openFirstPracticeQuestion(email);
        practice.findViewById(R.id.ready).performClick();
        VideoView video = (VideoView) practice.findViewById(R.id.videoView);
        // The path wraps the practice question's video, acme/practice-1.mp4, in a playlist URL on
        // the loopback media server, with the local service and the acme container as query
        // parameters.
        assertEquals("http://127.0.0.1:1935/vod/_definst_/mp4:acme/practice-1.mp4/playlist.m3u8?&service=local&container=acme",
                shadowOf(video).getVideoPath());
        // The shadow VideoView never plays by itself, so the prepared and completion callbacks are
        // fired by hand. After completion and 100 ms, the countdown and the recorder are expected
        // on screen.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        advance(100);
        assertTrue(practice.findViewById(R.id.countDown).isShown());
        assertTrue(((View) practice.findViewById(R.id.recorderView)).isShown());
        // 5000 ms matches the 5 s prep time shown for this question. After it, stop is in its
        // recording state and the started toast is up.
        advance(5000);
        RecordButton stop = (RecordButton) practice.findViewById(R.id.stop);
        assertTrue(stop.getRecord());
        assertEquals(practice.getString(R.string.practice_started), latestToast());

        // What the camera records goes to the recorder's output file.
        RecorderView recorder = (RecorderView) practice.findViewById(R.id.recorderView);
        // The file is written before stop is tapped, so the saved answer points at an existing
        // file. The replay test later reads it and checks that it is deleted.
        Files.write(new File(recorder.getOutput()).toPath(), new byte[]{0, 0, 0, 24});
        // Three seconds stays under the 30 s response time shown for this question.
        advance(3000);
        stop.performClick();
        // Gives the work that follows the stop time to run before callers check the database and
        // the buttons.
        advance(20);
        return practice;
    }

    @Test
    public void aPracticeAnswerIsRecordedAndSaved() throws Exception {
        PracticeRecordActivity practice = openFirstPracticeQuestion("practice@example.com");
        assertEquals("Tell us about a hobby of yours.", text(practice, R.id.question));
        assertEquals("Question 1 of 2", text(practice, R.id.questionNumber));
        assertEquals("5 s", text(practice, R.id.prepTime));
        assertEquals("30 s", text(practice, R.id.responseTime));
        // Finished here because recordAnswer registers the same email again and opens a fresh
        // screen.
        practice.finish();

        practice = recordAnswer("practice@example.com");
        // The answer is looked up under interview id 0. Exactly one row is expected, with question
        // 901, the id the first practice question carries.
        Video[] saved = Database.INSTANCE.getVideosForInterview(0);
        assertEquals(1, saved.length);
        assertEquals(901, saved[0].get(Video.QUESTION_ID).getInteger());
        assertEquals(((RecorderView) practice.findViewById(R.id.recorderView)).getOutput(), saved[0].get(Video.FILE).toString());
        assertFalse(((RecordButton) practice.findViewById(R.id.stop)).getRecord());
        assertTrue(practice.findViewById(R.id.next).isShown());
    }

    @Test
    public void theSavedAnswerReplaysPausesAndGoesWithTheScreen() throws Exception {
        PracticeRecordActivity practice = recordAnswer("replay@example.com");
        RecorderView recorder = (RecorderView) practice.findViewById(R.id.recorderView);
        String file = recorder.getOutput();
        // Registers this file with the shadow media player as 3000 ms long with no preparation
        // delay, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Supplies the recorder's surface texture before play is tapped.
        recorder.setSurfaceTexture(new SurfaceTexture(0));

        ViewGroup layout = (ViewGroup) practice.findViewById(R.id.layout);
        // The play button is found as the layout's last child, so it must be added after every
        // other child once an answer is saved.
        View play = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(play instanceof PlayButton && play.isShown());
        play.performClick();
        advance(20);
        MediaPlayer player = recorder.getPlayer();
        // Playback reads the recorder's output file, the same path the first test finds in the
        // database.
        assertEquals(DataSource.toDataSource(file), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // A tap on the recorder view pauses, and the play button resumes the same player.
        recorder.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());

        // Leaving the screen must remove both the database row and the file on disk.
        leave(practice);
        assertEquals(0, Database.INSTANCE.getVideosForInterview(0).length);
        assertFalse(new File(file).exists());
    }

    @Test
    public void aSavedAnswerThatCantBeReadLeavesTheScreenUp() throws Exception {
        PracticeRecordActivity practice = recordAnswer("unreadable@example.com");
        RecorderView recorder = (RecorderView) practice.findViewById(R.id.recorderView);
        // Makes the shadow player throw IOException for this file. The player must stay stopped
        // and next must still show, so the screen stays usable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recorder.getOutput()), new IOException("unreadable"));
        ViewGroup layout = (ViewGroup) practice.findViewById(R.id.layout);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        advance(20);
        assertFalse(recorder.getPlayer().isPlaying());
        assertTrue(practice.findViewById(R.id.next).isShown());
    }

    @Test
    public void nextOpensTheSecondQuestionWhoseReadyGoesStraightToPrep() throws Exception {
        PracticeRecordActivity practice = recordAnswer("next@example.com");
        practice.findViewById(R.id.next).performClick();
        // next starts another practice screen for question 2 and finishes this one.
        PracticeRecordActivity second = follow(practice, PracticeRecordActivity.class);
        assertTrue(practice.isFinishing());
        assertEquals("Question 2 of 2", text(second, R.id.questionNumber));

        // On the second question, ready skips the question video: its layout has no videoView, and
        // 100 ms later the countdown is already showing.
        second.findViewById(R.id.ready).performClick();
        advance(100);
        assertNull(second.findViewById(R.id.videoView));
        assertTrue(second.findViewById(R.id.countDown).isShown());
    }

    @Test
    public void practiceCompleteStartsTheInterviewOrRedoesThePractice() throws Exception {
        PracticeRecordActivity practice = recordAnswer("complete@example.com");
        // take_interview after a recorded answer leads to the practice-complete screen and
        // finishes the practice one.
        practice.findViewById(R.id.take_interview).performClick();
        PracticeCompleteActivity complete = follow(practice, PracticeCompleteActivity.class);
        assertTrue(practice.isFinishing());

        // redo starts the practice again from question 1.
        complete.findViewById(R.id.redo).performClick();
        PracticeRecordActivity redo = follow(complete, PracticeRecordActivity.class);
        assertEquals("Question 1 of 2", text(redo, R.id.questionNumber));

        // startInterview opens the intro screen and leaves the stored interview flagged as
        // practiced.
        complete.findViewById(R.id.startInterview).performClick();
        assertEquals(IntroActivity.class.getName(), nextStarted(complete).getComponent().getClassName());
        assertTrue(Database.getCurrentInterview().get(Interview.PRACTICE).getBoolean());
    }
}
