/*
 * Describes one question video: its path, timing limits, question position, question count and
 * status.
 */
package com.qualator.api.models;

public class Video {
    public String video_guid;
    public Integer break_length;
    public Integer max_response_length;
    public String video_path;
    public String description;
    public Integer number_of_questions;
    public Integer question;
    public String status;
}
