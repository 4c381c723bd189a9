package com.qualator.api;

import retrofit.RetrofitError;

/**
 * This callback is used to provide reporting capabilities for the response
 * posting
 */
public interface ResponseCallback {
  /**
   * Called once, after every queued video has uploaded.
   */
  public void success();
  public void failure(RetrofitError retrofitError);
  /**
   * Receives the completed share as a fraction, 1/n up to 1.
   */
  public void progress(double percentageComplete);
}
