/*
 * Holds the details sent for one applicant's interview as public fields with no behaviour. The
 * numeric and flag fields use wrapper types, so a value that was never set stays null rather than
 * zero or false.
 */
package com.qualator.api.models;

public class Applicant {
    public String mobile_access_token;
    public String media_server_IP_address;
    public String storage_container;
    public String storage_service;
    public String intro_video_path;
    public String outro_video_path;
    public String first_name;
    public String last_name;
    public String email;
    public String company_name;
    public String position_name;
    public Integer expiry_date;
    public String profile_photo;
    public Boolean retake;
    public String status;
    public String act_code;
    public String check_in_hash;
    public Integer number_of_questions;
}
