package com.qualator.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.qualator.activity.PracticeRecordActivity;
import com.qualator.activity.RecordActivity;
import com.qualator.api.models.Video;

import java.io.File;

/**
 * Helper utilities for interacting with the phone.
 *
 */
public class PhoneMediaUtils {

    /**
     * Get output file for recorded media, named after the current time.
     *
     * @param extension The extension
     * @return File output
     */
    public static File getOutputMediaFile(Context context, String extension) {
        // create a File object for saving the media
        String fileName = System.currentTimeMillis() + "." + extension;

        File file;
        // Uses the app's external files directory when storage is mounted, otherwise internal
        // storage. Only a path is built; no file is created. Two calls within the same millisecond
        // return the same name.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(context.getExternalFilesDir(null), fileName);
        } else {
            file = new File(context.getFilesDir(), fileName);
        }

        return file;
    }

    /**
     * Generate the full HLS live streaming url for the Kira server
     */
    public static String generateLiveStreamingUrl(String mediaServer, String videoGuid, String storageService, String storageContainer) {
        // With service "s" and container "c" the URL ends "playlist.m3u8?&service=s&container=c".
        // With both empty, no "?" is added. Both must be non-null, since isEmpty is called on
        // each.
        String videoUrl;
        // Generate a live HLS url
        videoUrl = "http://" + mediaServer + ":1935/vod/_definst_/mp4:";
        videoUrl += videoGuid + "/playlist.m3u8";
        if (!storageService.isEmpty() || !storageContainer.isEmpty()) {
            videoUrl += "?";
        }
        if (!storageService.isEmpty()) {
            videoUrl += "&service=" + storageService;
        }
        if (!storageContainer.isEmpty()) {
            videoUrl += "&container=" + storageContainer;
        }
        return videoUrl;
    }

    /**
     * Check that the device has a front camera
     */
    public static boolean checkCamera(Context context) {
        // Reports only whether the device declares a front camera. It says nothing about
        // permission or whether the camera is free.
        return context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Check that the device has a microphone attached
     */
    public static boolean checkMicrophone(Context context) {
        return context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Make the relevant record intent depending on if we're in practice mode.
     */
    public static Intent makeRecordActivity(Activity parent, Video video, boolean practice, int currentQuestion) {
        // Practice mode adds the question count and current question. Both modes carry the
        // question, description, prep time, response time and question video extras.
        Intent intent;
        if (practice) {
            intent = new Intent(parent, PracticeRecordActivity.class);
            intent.putExtra("numberOfQuestions", video.number_of_questions);
            intent.putExtra("currentQuestion", currentQuestion);
        } else {
            intent = new Intent(parent, RecordActivity.class);
        }
        intent.putExtra("question", video.question);
        intent.putExtra("description", video.description);
        intent.putExtra("prepTime", video.break_length);
        intent.putExtra("responseTime", video.max_response_length);
        intent.putExtra("questionVideo", video.video_path);
        return intent;
    }
}
