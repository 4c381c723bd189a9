/*
 * Sets up a full-screen recording screen for one interview question that keeps the display on.
 * onCreate saves the current ringer mode and then silences the ringer. It inflates the shared
 * record layout, reads the question settings from the starting intent, and binds the views into
 * protected fields for subclasses. onDestroy restores the saved ringer mode, so the two calls work
 * as a pair. Times arrive in seconds and are stored in milliseconds, and formatSeconds turns a
 * second count into a readable phrase.
 */
package com.qualator.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.view.CountDown;
import com.qualator.view.ExpandableTextView;
import com.qualator.view.IRecorderView;
import com.qualator.view.RecordButton;
import com.qualator.view.ResizingVideoView;

public abstract class BaseRecordActivity extends BaseActivity {
    protected ResizingVideoView videoView;
    protected IRecorderView recorderView;
    protected CountDown countdown;
    protected AudioManager audioManager;
    protected int ringerMode;
    protected ImageView overlayStep;
    protected RecordButton recordButton;
    protected ExpandableTextView txtQuestion;
    protected TextView txtPracticeRecord;
    protected TextView txtQuestionNumber;
    protected TextView txtPrepTime;
    protected TextView txtResponseTime;
    protected Button ready;
    protected RelativeLayout overlay;
    protected View overlayTop;

    protected int question;
    protected String questionTitle;
    protected int prepTime;   // in ms
    protected int responseTime;  // in ms
    protected String videoGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two flags are separate bits, so adding them gives the same value as OR-ing them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The mode is read before it is silenced, so onDestroy can give back exactly what the user
        // had.
        ringerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // This is BaseActivity's override, so fonts are applied before the lookups below.
        // loadConfiguration runs before any view field is set, so an override of it must not touch
        // those fields.
        setContentView(R.layout.record_activity);
        loadConfiguration(getIntent());

		/* Button-only views */
        ready = (Button) findViewById(R.id.ready);

		/* Views with text */
        txtQuestion = (ExpandableTextView) findViewById(R.id.question);
        txtPracticeRecord = (TextView) findViewById(R.id.practiceRecord);
        txtQuestionNumber = (TextView) findViewById(R.id.questionNumber);
        txtPrepTime = (TextView) findViewById(R.id.prepTime);
        txtResponseTime = (TextView) findViewById(R.id.responseTime);

        /* Custom views */
        overlay = (RelativeLayout) findViewById(R.id.overlay);
        recordButton = (RecordButton) findViewById(R.id.stop);
        videoView = (ResizingVideoView) findViewById(R.id.videoView);
        // The cast is to an interface, so whatever class the layout places here must implement
        // IRecorderView or this line throws ClassCastException.
        recorderView = (IRecorderView) findViewById(R.id.recorderView);
        countdown = (CountDown) findViewById(R.id.countDown);

        /* Miscellaneous view */
        overlayStep = (ImageView) findViewById(R.id.overlayStep);
        overlayTop = findViewById(R.id.overlay_top);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the mode captured in onCreate.
        audioManager.setRingerMode(ringerMode);
    }

    /**
     * Load the key-value pairs from the intent designed to start this activity.
     *
     * @param incoming The intent we were started from
     */
    protected void loadConfiguration(Intent incoming) {
        // A missing int extra becomes 0 and a missing string becomes null. Times are scaled by
        // 1000, so prepTime 30 becomes 30000 ms.
        question = incoming.getIntExtra("question", 0);
        questionTitle = incoming.getStringExtra("description");
        prepTime = incoming.getIntExtra("prepTime", 0) * 1000;
        responseTime = incoming.getIntExtra("responseTime", 0) * 1000;
        videoGuid = incoming.getStringExtra("questionVideo");
    }

    /**
     * Display seconds in a more human readable format.
     *
     * Appropriate for reading out loud to a user.
     *
     * @param seconds  The number of seconds
     * @return A well-formatted string
     */
    protected String formatSeconds(int seconds) {
        // Properly displays times to include the correct plural word
        int minutes = seconds / 60;
        // For example, 90 gives 1 minute and 30 seconds and uses minutes_seconds, 120 uses minutes
        // with 2, 45 uses seconds with 45, and 0 uses minutes with 0.
        seconds = seconds % 60;
        return seconds == 0 ?
                getResources().getString(R.string.minutes, minutes) :
                (minutes > 0 ?
                        getResources().getString(R.string.minutes_seconds, minutes, seconds) :
                        getResources().getString(R.string.seconds, seconds));
    }
}
