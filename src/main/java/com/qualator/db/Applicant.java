/*
 * Maps rows of the applicants table onto Model fields: name, email and photo strings, plus an
 * interview_id link.
 */
package com.qualator.db;

import java.util.Map;

public class Applicant extends Model {
    public static final String STARTED_ON_WEB = "started on web";
    public static final String INTERVIEW_COMPLETED = "interview completed";
    public static final String INTERVIEW = "interview";
    public static final String EMAIL = "email";
    public static final String LAST_NAME = "lastName";
    public static final String FIRST_NAME = "firstName";
    public static final String PHOTO = "photo";
    public static final String INTERVIEW_ID = "interview_id";

    public static final String ID = "id";

    protected void loadMappings(Map<String, Model.Field> row) {
        super.loadMappings(row);
        row.put(FIRST_NAME, new Field("", Field.STRING));
        row.put(LAST_NAME, new Field("", Field.STRING));
        row.put(EMAIL, new Field("", Field.STRING));
        row.put(PHOTO, new Field("", Field.STRING));
        // Registered with Interview.class, so get(INTERVIEW) follows Model's "_id" convention. It
        // returns the loaded Interview, or a field holding null when the id is 0.
        row.put(INTERVIEW_ID, new Field(0, Interview.class));
    }

    public Applicant() {
        super("applicants");
    }

}
