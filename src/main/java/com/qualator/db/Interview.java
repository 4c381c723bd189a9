/*
 * Maps rows of the interviews table and tracks how many times the interview has been retried.
 * retry() counts attempts and stamps the time in epoch seconds, needsRetake() checks both against
 * MAX_RETRIES and MAX_RETRY_TIME, and retake() clears them. isSubmitted() asks Database for this
 * interview's videos and checks their uploaded flags.
 */
package com.qualator.db;

import com.qualator.util.Database;
import com.qualator.util.L;

import java.util.Map;

public class Interview extends Model {
    public static final String ID = "id";
    public static final String COMPANY = "company";
    public static final String NUMBER_OF_QUESTIONS = "numberOfQuestions";
    public static final String LAST_RETRY = "lastRetry";
    public static final String CURRENT_QUESTION = "currentQuestion";
    public static final String POSITION = "position";
    public static final String CODE = "code";
    public static final String DEADLINE = "deadline";
    public static final String RETRIES = "retries";
    public static final String PRACTICE = "practice";
    public static final String MEDIA_SERVER = "mediaServer";
    public static final String STORAGE_SERVICE = "storageService";
    public static final String STORAGE_CONTAINER = "storageContainer";
    public static final String INTRO_VIDEO = "introVideo";
    public static final String OUTRO_VIDEO = "outroVideo";
    public static final String MOBILE_ACCESS_TOKEN = "mobile_access_token";

    /**
     * Seconds, not milliseconds, to match the LAST_RETRY stamp: 5 * 60 = 300, which is five
     * minutes.
     */
    public static final int MAX_RETRY_TIME = 5 * 60;
    public static final int MAX_RETRIES = 3;
    public static final boolean LIMIT_RETRIES = true;

    protected void loadMappings(Map<String, Model.Field> row) {
        super.loadMappings(row);
        row.put(CODE, new Field("", Field.STRING));
        row.put(MOBILE_ACCESS_TOKEN, new Field("", Field.STRING));
        row.put(PRACTICE, new Field(false, Field.BOOLEAN));
        row.put(POSITION, new Field("", Field.STRING));
        row.put(COMPANY, new Field("", Field.STRING));
        row.put(DEADLINE, new Field(0, Field.INTEGER));
        row.put(RETRIES, new Field(0, Field.INTEGER));
        row.put(LAST_RETRY, new Field(0, Field.INTEGER));
        row.put(NUMBER_OF_QUESTIONS, new Field(0, Field.INTEGER));
        // Question numbering starts at 1 in a fresh row.
        row.put(CURRENT_QUESTION, new Field(1, Field.INTEGER));
        row.put(MEDIA_SERVER, new Field("", Field.STRING));
        row.put(STORAGE_SERVICE, new Field("", Field.STRING));
        row.put(STORAGE_CONTAINER, new Field("", Field.STRING));
        row.put(INTRO_VIDEO, new Field("", Field.STRING));
        row.put(OUTRO_VIDEO, new Field("", Field.STRING));
    }

    public Interview() {
        super("interviews");
    }

    public void retry() {
        set(RETRIES, get(RETRIES).getInteger() + 1);
        set(LAST_RETRY, (int)(System.currentTimeMillis() / 1000 ));
        L.v("retry " + get(RETRIES).getInteger() + "!");
    }

    public void retake() {
        set(RETRIES, 0);
        set(LAST_RETRY, 0);
    }

    public boolean needsRetake() {
        long now = System.currentTimeMillis() / 1000;
        // True only when all three conditions hold: at least three retries, a recorded retry time,
        // and 300 s passed since that time. Example: retries 3 and lastRetry 1000 give true at now
        // 1300 and false at now 1299; retries 2 gives false at any time.
        return get(RETRIES).getInteger() >= MAX_RETRIES && get(LAST_RETRY).getInteger() > 0 && now - get(LAST_RETRY).getInteger() >= MAX_RETRY_TIME;
    }

    public boolean isSubmitted() {
        Video[] videos = Database.INSTANCE.getVideosForInterview(get(ID).getInteger());

        // An interview with no videos counts as submitted, because the loop never runs.
        for(Video video : videos) {
            if (!video.get(Video.UPLOADED).getBoolean()) return false;
        }

        return true;
    }
}
