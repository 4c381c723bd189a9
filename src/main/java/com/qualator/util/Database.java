/*
 * Keeps the app's local SQLite store of applicant, interview and video rows through Android's
 * SQLiteOpenHelper, which calls onCreate for a new database and onUpgrade when VERSION rises. The
 * applicant table starts with a single placeholder row of id 1. The static getApplicant loads that
 * row, getCurrentInterview follows it to its interview, and getVideosForInterview reads the video
 * rows stored under one interview id.
 */
package com.qualator.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualator.db.Applicant;
import com.qualator.db.Interview;
import com.qualator.db.Video;

public class Database extends SQLiteOpenHelper {

    public static final String DB_NAME = "kira_app";
    /**
     * Raising this makes the helper call onUpgrade with the new number, so each bump needs a
     * matching case there.
     */
    public static final int VERSION = 2;

    public static final String APPLICANT_TABLE = "applicants";
    public static final String INTERVIEW_TABLE = "interviews";
    public static final String VIDEO_TABLE = "videos";

    /**
     * Database singleton instance
     */
    public static Database INSTANCE;

    public Database(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // interview_id defaults to 0, so the placeholder applicant row inserted below starts with
        // 0 there rather than null.
        db.execSQL("CREATE TABLE " + APPLICANT_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "firstName TEXT," +
                "lastName TEXT," +
                "email TEXT," +
                "photo TEXT," +
                "interview_id INTEGER DEFAULT 0" +
        ")");

        db.execSQL("CREATE TABLE " + INTERVIEW_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code TEXT," +
                "mobile_access_token TEXT," +
                "practice INTEGER DEFAULT 0," +
                "retries INTEGER DEFAULT 0," +
                "lastRetry INTEGER DEFAULT 0," +
                "position TEXT," +
                "company TEXT," +
                "deadline INTEGER," +
                "numberOfQuestions INTEGER," +
                "currentQuestion INTEGER DEFAULT 1," +
                "mediaServer TEXT, " +
                "storageService TEXT, " +
                "storageContainer TEXT, " +
                "introVideo TEXT, " +
                "outroVideo TEXT" +
        ")");

        db.execSQL("CREATE TABLE " + VIDEO_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "interview_id INTEGER, " +
                "question_id INTEGER," +
                "uploaded INTEGER DEFAULT 0," +
                "length INTEGER," +
                "file TEXT" +
        ")");

        // Insert an empty row for later updating.
        db.execSQL("INSERT INTO " + APPLICANT_TABLE + " (id, firstName, lastName, email, photo) " +
                "VALUES (1, NULL, NULL, NULL, NULL)");

    }

    /**
     * The switch tests only newVersion, so a version 1 database moving to 2 gains the lastRetry
     * column that onCreate already builds; a new database skips onUpgrade and does not get it
     * twice.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade tables
        switch (newVersion) {
        case 2:
            db.execSQL("ALTER TABLE " + INTERVIEW_TABLE + " ADD COLUMN " + "lastRetry INTEGER DEFAULT 0");
        }
    }

    public static Applicant getApplicant() {
        Applicant applicant = new Applicant();
        // Id 1 is the placeholder row onCreate inserts, so each call reads that same applicant.
        applicant.load(1);
        return applicant;
    }

    public static Interview getCurrentInterview() {
        return (Interview) getApplicant().get("interview").getModel();
    }

    public Video[] getVideosForInterview(long interview_id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor videoCursor = db.rawQuery("SELECT * FROM videos WHERE interview_id=?",
            new String[] {String.valueOf(interview_id)});

        // Sizing the array from getCount and calling moveToNext once per slot walks the cursor
        // from before its first row through each result; no match gives an empty array.
        Video[] videos = new Video[videoCursor.getCount()];
        for (int i = 0; i < videos.length; i++) {
            videoCursor.moveToNext();
            videos[i] = new Video();
            videos[i].load(videoCursor);
        }
        videoCursor.close();

        return videos;
    }
}
