package com.qualator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.qualator.util.PhoneMediaUtils;

/**
 * The VideoView of the intro and question screens, streaming a video from the media server.
 */
public class ResizingVideoView extends VideoView {

    public ResizingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the HLS stream of a video stored on the media server.
     */
    public void setVideoPath(String server, String guid, String storageService, String storageContainer) {
        setVideoPath(PhoneMediaUtils.generateLiveStreamingUrl(server, guid, storageService, storageContainer));
    }
}
