/*
 * Declares the HTTP endpoints as a Retrofit interface; APIClient turns it into a working client
 * with RestAdapter.create, which prefixes each path with BASE_URL. Every method returns void and
 * takes a Callback last, so calls are asynchronous and the result or RetrofitError arrives through
 * that callback. FormUrlEncoded methods send their arguments as form fields. Multipart methods
 * send them as parts, so a TypedFile photo or video can travel with them. GET methods put the
 * arguments in the query string.
 */
package com.qualator.api;

import com.qualator.api.models.Applicant;
import com.qualator.api.models.Video;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Every method takes the applicant's email and code first. In the question, answer and log calls,
 * APIClient passes the interview's mobile_access_token as code, while registration passes the code
 * the user supplied.
 */
public interface KiraAPI {

  /**
   * Authenticates an applicant by e-mail and code
   */
  @GET("/api/applicant/login/")
  public void authenticateApplicant(@Query("email") String email, @Query("code") String code, Callback<Applicant> callback);

  /**
   * Registers Applicant and returns him
   */
  @FormUrlEncoded
  @POST("/api/applicant/")
  public void registerApplicant(@Field("email") String email, @Field("code") String code,
                                @Field("firstName") String firstName, @Field("lastName") String lastName,
                                Callback<Applicant> callback);

  /**
   * Registers Applicant with a photo and returns him
   */
  @Multipart
  @POST("/api/applicant/")
  public void registerApplicantWithPhoto(@Part("email") String email, @Part("code") String code,
                                         @Part("firstName") String firstName,
                                         @Part("lastName") String lastName,
                                         @Part("file") TypedFile file,
                                         Callback<Applicant> callback);

  /**
   * Get Applicant
   */
  @GET("/api/applicant/")
  public void getApplicant(@Query("email") String email, @Query("code") String code, Callback<Applicant> callback);

  /**
   * Post a sort of feedback as a rating, expect an empty response
   */
  @FormUrlEncoded
  @POST("/api/applicant/sendfeedback/")
  public void postFeedback(@Field("email") String email, @Field("code") String code,
                           @Field("rating") Integer rating, @Field("feedback") String feedback,
                           Callback<Object> callback);

  /**
   * Gets a question
   */
  @GET("/api/applicant/question/")
  public void getInterviewQuestion(@Query("email") String email, @Query("code") String code,
                          @Query("current_question_number") Integer questionNumber,
                          Callback<Video> callback);

  /**
   * Gets a practice question
   */
  @GET("/api/applicant/practice/")
  public void getPracticeQuestion(@Query("email") String email, @Query("code") String code,
                             @Query("current_question_number") Integer questionNumber,
                             Callback<Video> callback);

  /**
   * Posts an answer to a question
   */
  @Multipart
  @POST("/api/applicant/question/")
  public void postInterviewQuestion(@Part("email") String email, @Part("code") String code,
                           @Part("device_type") String deviceType,
                           @Part("question") Integer question,
                           @Part("file") TypedFile file,
                           Callback<Object> callback);

  /**
   * Posts an applicant log
   */
  @FormUrlEncoded
  @POST("/api/applicant/log/")
  public void log(@Field("email") String email, @Field("code") String apiCode,
                               @Field("message") String message, @Field("level") String level,
                               @Field("device_type") String deviceType,
                               @Field("device_model") String deviceModel,
                               @Field("device_version") String deviceVersion,
                                  @Field("app_version") String appVersion,
                                  Callback<Object> callback);
}
