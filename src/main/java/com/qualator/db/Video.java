/*
 * Maps rows of the videos table, each a recorded answer file tied to an interview and a question,
 * and deletes the file on disk along with its row.
 */
package com.qualator.db;

import com.qualator.util.L;

import java.io.File;
import java.util.Map;

public class Video extends Model {
    public static final String INTERVIEW_ID = "interview_id";
    public static final String QUESTION_ID = "question_id";
    public static final String UPLOADED = "uploaded";
    public static final String FILE = "file";
    public static final String LENGTH = "length";


    protected void loadMappings(Map<String, Field> row) {
        super.loadMappings(row);
        row.put(INTERVIEW_ID, new Field(0, Interview.class));
        row.put(QUESTION_ID, new Field(0, Field.INTEGER));
        row.put(UPLOADED, new Field(false, Field.BOOLEAN));
        row.put(LENGTH, new Field(0, Field.INTEGER));
        row.put(FILE, new Field("", Field.STRING));
    }

    public Video() {
        super("videos");
    }

    @Override
    public void create() {
        super.create();

        // Logs the stored path and the file length divided by 1024000.
        L.v("name:" + get(FILE) + ",size:" + new File(get(FILE).toString()).length() / 1024000f);
    }

    @Override
    public void delete() {
        // The file is removed first, using the path held in the FILE field.
        new File(get(FILE).toString()).delete();
        super.delete();
    }
}
