package com.qualator.view;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Interface containing methods required for a RecorderView.
 * Allows the record activity not to know which type of view is being used.
 *
 */
public interface IRecorderView {
    /**
     * This needs to be called before the class is used
     *
     * @param activity
     * @param output
     */
    public void initialize(Activity activity, String output);
    /**
     * @return Playing video on the canvas view
     */
    public MediaPlayer getPlayer();
    /**
     * @return Full path of the output file
     */
    public String getOutput();
    /**
     * Sets the video to play on the canvas
     */
    public void setVideoPath(String videoPath);
    /**
     * Start the first run camera
     */
    public void startPreview();
    /**
     * Start recording
     */
    public void startRecord();
    /**
     * Stop recording
     */
    public void stopRecord();
    /**
     * Start the playable video
     */
    public void start();
    /**
     * Stop the playable video
     */
    public void stop();

    /**
     * Same signature as View.setVisibility, so a View subclass already satisfies this method.
     */
    public void setVisibility(int visibility);

    public void release();

}
