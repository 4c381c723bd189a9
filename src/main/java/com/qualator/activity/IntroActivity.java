package com.qualator.activity;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Interview;
import com.qualator.view.PlayButton;
import com.qualator.view.ResizingVideoView;

/**
 * Plays the intro video. The take interview button is enabled only after the video completes, or
 * at once if there is no intro video.
 */
public class IntroActivity extends BaseActivity implements OnClickListener {
    private PlayButton play;
    /**
     * Becomes true after the first full playback. After that, errors no longer show the overlay
     * and replays hide the play button.
     */
    private boolean complete;
    Uri data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the activity look full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.interview_activity);
        Interview interview = APIClient.getInterview();
        final String mediaServer = interview.get("mediaServer").toString();
        final String storageService = interview.get("storageService").toString();
        final String storageContainer = interview.get("storageContainer").toString();

        // The "take interview" button stays disabled until the intro video has been watched,
        // unless the interview has no intro video.
        final View btnTakeInterview = findViewById(R.id.take_interview);
        btnTakeInterview.setEnabled(false);

        btnTakeInterview.setOnClickListener(this);

        ((TextView) findViewById(R.id.positionName)).setText(interview.get("company").toString());

        final ResizingVideoView video = (ResizingVideoView) findViewById(R.id.videoView);

        play = new PlayButton(this);
        play.initialize((RelativeLayout) findViewById(R.id.layout));
        play.setVisibility(View.GONE);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completion reset the player, so a replay must set the path again. The spinner
                // shows until onPrepared.
                play.setPlay(false);
                video.setVideoPath(mediaServer,
                        APIClient.getInterview().get("introVideo").toString(),
                        storageService, storageContainer);
                setLoadingSpinnerVisible(true);
                if (complete) {
                    play.clearAnimation();
                    play.setVisibility(View.GONE);
                }
            }
        });

        // Play the video from the stream, displaying a spinner while the video is buffering.
        // Once the video has completed, we enable the "take interview" button.
        video.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                APIClient.applicantLog("Playing intro video", "info", null);
                setLoadingSpinnerVisible(false);
                video.start();
            }
        });

        video.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setLoadingSpinnerVisible(false);
                // Returning true marks the error as handled, so the completion listener is not
                // called and the button stays disabled. Once the video has completed, no overlay
                // is shown.
                if (!complete) {
                    showVideoError();
                }
                return true;
            }
        });

        video.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reset returns the player to idle, so any replay has to set the source again.
                mp.reset();
                btnTakeInterview.setEnabled(true);
                play.setPlay(true);
                play.setVisibility(View.VISIBLE);
                complete = true;
            }
        });

        String introVideo = interview.get("introVideo").toString();
        // An empty introVideo means there is no intro. The button is enabled at once and the
        // placeholder image replaces the video.
        if (introVideo.length() == 0) {
            // Display and enable the "start interview" button
            btnTakeInterview.setEnabled(true);
            getActivity().findViewById(R.id.videoView).setVisibility(View.GONE);
            getActivity().findViewById(R.id.noIntro).setVisibility(View.VISIBLE);
        } else {
            video.setVideoPath(mediaServer, introVideo, storageService, storageContainer);
            setLoadingSpinnerVisible(true);
        }

        // Grab the first question, since we're going to need it at some point here in the
        // future...
        APIClient.getQuestion(1, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the user hits home or back or whatever, throw away this activity
        // so they cannot re-enter the interview process.
        finish();
    }

    /**
     * Start the interview with its current question: the first on the first visit, else the one
     * the user left.
     *
     * @param view  the clicked button
     */
    @Override
    public void onClick(View view) {
        APIClient.getAndHandleQuestion(APIClient.getInterview().get("currentQuestion").getInteger(), false, this, view);
    }
}
