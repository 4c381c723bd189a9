/*
 * Wraps the Retrofit interface KiraAPI in static helpers that register applicants, fetch interview
 * and practice questions, upload recorded answers and send logs. The adapter and the applicant id
 * are built lazily by init on the first call to get or getApplicantId. init reads the id from the
 * local Database, so a stored applicant is needed before any request. Question responses pass
 * through a one-shot cache keyed by applicant, interview, type and number. Uploads run one video
 * at a time: postResponses fills the shared videoList, and each successful request starts the next
 * through responseRecurseStep, reporting progress to a ResponseCallback.
 */
package com.qualator.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.joshdholtz.sentry.Sentry;
import com.qualator.Application;
import com.qualator.R;
import com.qualator.activity.BaseActivity;
import com.qualator.db.Applicant;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.util.Database;
import com.qualator.util.PhoneMediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * Contains static wrappers for most common API requests and responses.
 */

public final class APIClient {

  /**
   * All requests go to this host, unless the system property kira.api.url names another. Each
   * endpoint path in KiraAPI is appended to it.
   */
  public static final String BASE_URL = System.getProperty("kira.api.url", "https://app.qualator.com");
  /**
   * Sent as device_type with answer uploads and log messages.
   */
  private static final String DEVICE_TYPE = "Android";
  public static final String VIDEO_MP4 = "video/mp4";
  public static final String IMAGE_JPEG = "image/jpeg";
  /**
   * Shared Retrofit proxy, null until init runs; getApplicantId also uses its nullness to tell
   * whether applicant_id has been loaded yet.
   */
  private static KiraAPI kiraAPIAdapter;
  /**
   * Id of the locally stored applicant, read once in init and not read again while the adapter
   * exists.
   */
  private static int applicant_id = 0;
  /**
   * Upload state shared by postResponses and responseRecurseStep: the video count at the start,
   * and the queue still to send. A new postResponses call replaces both.
   */
  private static int totalVideos;
  private static LinkedList<Video> videoList;

  private APIClient() {
  }

  /**
   * Builds the adapter against BASE_URL and caches the applicant id; get and getApplicantId both
   * call it while kiraAPIAdapter is null.
   */
  private static void init() {
    RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(BASE_URL)
        .build();
    kiraAPIAdapter = restAdapter.create(KiraAPI.class);
    APIClient.applicant_id = Database.getApplicant().get("id").getInteger();
  }

  /**
   * Get the API adapter, initialize if necessary
   */
  public static KiraAPI get() {
    if (kiraAPIAdapter != null) {
      return kiraAPIAdapter;
    }
    init();
    return kiraAPIAdapter;
  }

  /**
   * Runs init first if the adapter has not been built, so the id is never returned before it has
   * been loaded.
   */
  private static Integer getApplicantId() {
    if (kiraAPIAdapter != null) {
      return APIClient.applicant_id;
    }
    init();
    return APIClient.applicant_id;
  }

  public static void registerApplicant(final Applicant applicant,
                                       String code, final Callback<com.qualator.api.models.Applicant> callback) {
    // An empty photo value selects the form-encoded request below; any other value is taken as a
    // JPEG file path and sent as a multipart part.
    final String imagePath = applicant.get("photo").toString();
    Callback<com.qualator.api.models.Applicant> closure = new Callback<com.qualator.api.models.Applicant>() {
      @Override
      public void success(com.qualator.api.models.Applicant applicant, Response response) {
        // A local Interview is created from the response and attached to the stored applicant only
        // when the server status is neither of these two values. In every case the caller's
        // callback then receives the response unchanged.
        if (!"started on web".equals(applicant.status) &&
            !"interview completed".equals(applicant.status)) {
          Interview interview = new Interview();
          interview.set("code", applicant.act_code);
          interview.set("mobile_access_token", applicant.mobile_access_token);
          interview.set("position", applicant.position_name);
          interview.set("company", applicant.company_name);
          interview.set("deadline", applicant.expiry_date);
          interview.set("numberOfQuestions", applicant.number_of_questions);
          interview.set("mediaServer", applicant.media_server_IP_address);
          // Storage fields are set only when non-empty, so a blank value from the server leaves
          // the field unset on this new Interview.
          if (applicant.storage_service != null && !applicant.storage_service.isEmpty()) {
            interview.set("storageService", applicant.storage_service);
          }
          if (applicant.storage_container != null && !applicant.storage_container.isEmpty()) {
            interview.set("storageContainer", applicant.storage_container);
          }
          interview.set("introVideo", applicant.intro_video_path);
          interview.set("outroVideo", applicant.outro_video_path);
          interview.create();
          // The stored applicant is loaded here because the name applicant inside this method
          // refers to the server response, not the method's parameter.
          Applicant thisApplicant = Database.getApplicant();
          thisApplicant.set("interview", interview);
          thisApplicant.save();
        }

        callback.success(applicant, response);
      }

      @Override
      public void failure(RetrofitError error) {
        callback.failure(error);
      }
    };

    if (imagePath.length() > 0) {
      get().registerApplicantWithPhoto(applicant.get("email").toString(),
          code,
          applicant.get("firstName").toString(),
          applicant.get("lastName").toString(),
          new TypedFile(APIClient.IMAGE_JPEG, new File(imagePath)),
          closure);
    } else {
      get().registerApplicant(applicant.get("email").toString(),
          code,
          applicant.get("firstName").toString(),
          applicant.get("lastName").toString(),
          closure);
    }
  }

  /**
   * Holds each fetched question until it is read once: getQuestion removes an entry when it serves
   * it, so the next request for that key goes to the server again. clearCache empties it.
   */
  private static final Map<String, com.qualator.api.models.Video> QUESTION_CACHE = new HashMap<String, com.qualator.api.models.Video>();

  /**
   * Builds keys such as 7_3_practice_2 for applicant 7, interview 3, practice question 2; each
   * call loads the applicant and interview from the database.
   */
  private static String questionKey(final int currentQuestion, final boolean practice) {
    String type = practice ? "practice" : "question";
    return APIClient.getApplicant().get("id").getInteger() + "_" +
        APIClient.getInterview().get("id").getInteger() + "_" + type + "_" +
        currentQuestion;
  }

  public static void getQuestion(final Integer currentQuestion, final boolean practice) {
    getQuestion(currentQuestion, practice, null);
  }

  /**
   * Gets a question, from the cache if it was fetched before
   */
  public static void getQuestion(final Integer currentQuestion, final boolean practice,
                                 final Callback<com.qualator.api.models.Video> callback) {
    final String key = questionKey(currentQuestion, practice);
    // A cache hit answers synchronously with a null Response, so callbacks must not rely on the
    // response object.
    if (QUESTION_CACHE.containsKey(key)) {
      if (callback != null) {
        callback.success(QUESTION_CACHE.get(key), null);
      }
      //clear this cached question to pick up any changes
      QUESTION_CACHE.remove(key);
    } else {
      Callback<com.qualator.api.models.Video> closure = new Callback<com.qualator.api.models.Video>() {
        @Override
        public void success(com.qualator.api.models.Video video, Response response) {
          // Only successful fetches are cached. The entry is stored even when callback is null,
          // which lets the one-argument overload prefetch a question for a later call.
          APIClient.QUESTION_CACHE.put(key, video);
          if (callback != null) {
            callback.success(video, response);
          }
        }

        @Override
        public void failure(RetrofitError error) {
          if (callback != null) {
            callback.failure(error);
          }
        }
      };

      // The credentials come from the stored interview and applicant; if either is missing, the
      // request is still sent with the literal Unknown.
      String code = APIClient.getCode();
      String email = APIClient.getEmail();

      if (practice) {
        get().getPracticeQuestion(email, code, currentQuestion, closure);
      } else {
        get().getInterviewQuestion(email, code, currentQuestion, closure);
      }
    }
  }

  //Gets a question and opens the recording screen for it
  public static void getAndHandleQuestion(final int currentQuestion, final boolean practice,
                                          final BaseActivity parent, final View view) {
    // The view is disabled while the request runs so that repeated taps do not start parallel
    // fetches. It is enabled again on failure or when the status blocks recording.
    if (view != null) {
      view.setEnabled(false);
    }
    APIClient.getQuestion(currentQuestion, practice, new Callback<com.qualator.api.models.Video>() {
      @Override
      public void failure(RetrofitError error) {
        parent.showHighToast(R.string.networkError);
        if (view != null) {
          view.setEnabled(true);
        }
      }

      @Override
      public void success(com.qualator.api.models.Video video, Response response) {
        // Stays true unless the record screen is launched. For example, a status of interview
        // completed shows a toast and re-enables the view, while any other unlisted status opens
        // recording.
        boolean error = true;
        if ("interview completed".equals(video.status)) {
          parent.showHighToast(R.string.interviewCompleted);
        } else if ("started on web".equals(video.status)) {
          parent.showHighToast(R.string.alreadyStarted);
        } else {
          Intent intent = PhoneMediaUtils.makeRecordActivity(parent, video,
              practice, currentQuestion);
          parent.startActivity(intent);
          // The parent is finished after the record screen starts, so the view stays disabled in
          // this branch.
          parent.finish();
          error = false;
        }
        if (error && view != null) {
          view.setEnabled(true);
        }
      }
    });
  }

  /**
   * Gets the question in line for the interview
   */
  public static void getContinuationQuestion(BaseActivity parent, View view) {
    getAndHandleQuestion(APIClient.getInterview().get("currentQuestion").getInteger(),
        !APIClient.getInterview().get("practice").getBoolean(),
        parent, view);
  }

  /**
   * Queues every video stored for the applicant's interview_id and uploads them in order. success
   * fires once the queue is empty, and fires at once when there are no videos.
   */
  public static void postResponses(final ResponseCallback callback) {
    Video[] videos = Database.INSTANCE.getVideosForInterview(APIClient.getApplicant()
        .get("interview_id").getInteger());
    totalVideos = videos.length;
    videoList = new LinkedList<Video>();
    for (int i = 0; i < totalVideos; i++) {
      videoList.add(videos[i]);
    }
    responseRecurseStep(callback);
  }

  private static void responseRecurseStep(final ResponseCallback callback) {
    // poll removes the head, so the queue shrinks before each request and returns null once every
    // video has been sent.
    final Video video = videoList.poll();
    if (video == null) {
      callback.success();
    } else {
      APIClient.get().postInterviewQuestion(APIClient.getEmail(), APIClient.getCode(), DEVICE_TYPE,
          video.get("question_id").getInteger(),
          new TypedFile(VIDEO_MP4, new File(video.get("file").toString())),
          new Callback<Object>() {
            @Override
            public void success(Object ret, Response response) {
              // Counts finished uploads. With 3 videos, after the first success the queue holds 2,
              // giving (3 - 2) / 3 ≈ 0.33; the float cast stops integer division from yielding 0.
              // A total of zero never reaches this line, because an empty queue ends at success().
              callback.progress((float) (totalVideos - videoList.size()) / totalVideos);
              video.set("uploaded", true);
              video.save();
              APIClient.applicantLog("Upload succeeded for: " + video.get("question_id"),
                  "info", null);
              // The next upload starts only after this one has succeeded and has been marked
              // uploaded locally.
              responseRecurseStep(callback);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
              String errorString = "Unknown error.";
              // With no HTTP response, as on a network error, getResponse yields null; the
              // NullPointerException is swallowed and the text stays Unknown error.
              try {
                errorString = new String(((TypedByteArray) retrofitError.getResponse().getBody()).
                    getBytes());
              } catch (NullPointerException error) { }
              // A failure ends the chain: the videos still queued are not attempted, and success
              // is not called for this run.
              callback.failure(retrofitError);
              APIClient.applicantLog("Response uploading error! (" + video.get("question_id").getInteger() + ") "
                      + errorString,
                  "error", null);
            }
          });
    }
  }

  /**
   * Loads a fresh Applicant from the database on each call, so callers see saved changes but pay
   * for a load every time.
   */
  public static Applicant getApplicant() {
    Applicant applicant = new Applicant();
    applicant.load(APIClient.getApplicantId().intValue());
    return applicant;
  }

  /**
   * Follows the stored applicant's interview reference and casts the model it holds to Interview.
   */
  public static Interview getInterview() {
    return (Interview) APIClient.getApplicant().get("interview").getModel();
  }

  public static String getCode() {
    // Any exception while loading, such as a missing interview, yields the literal Unknown instead
    // of reaching the caller; getEmail below does the same for the address.
    String code = "Unknown";
    try {
      code = APIClient.getInterview().get("mobile_access_token").toString();
    } catch (Exception e) {
      //ignore
    }
    return code;
  }

  public static String getEmail() {
    String email = "Unknown";
    try {
      email = APIClient.getApplicant().get("email").toString();
    } catch (Exception e) {
      //ignore
    }
    return email;
  }

  public static void clearCache() {
    QUESTION_CACHE.clear();
  }

  public static void applicantLog(final String message, final String level,
                                  Callback<Object> callback) {
    // Only the error and critical levels also go to Sentry; every level is posted to the log
    // endpoint.
    if ("error".equals(level) ||
        "critical".equals(level)) {
      Sentry.captureMessage(message);
    }
    // Without a caller callback, a default one ignores success and forwards the server's error
    // body to Sentry; a failure with no response body is dropped silently.
    final Callback<Object> closure = callback == null ? new Callback<Object>() {
      @Override
      public void success(Object ret, Response response) {
      }

      @Override
      public void failure(RetrofitError error) {
        try {
          String errorMessage = new String(((TypedByteArray) error.getResponse().getBody()).
              getBytes());
          String logError = "There was a an error sending the log!" + errorMessage;
          Sentry.captureMessage(logError);
        } catch (NullPointerException e) {
        }
      }
    } : callback;
    // The app version falls back to Unknown when there is no context or the package name is not
    // found.
    String versionName = "Unknown";
    try {
      Context context = Application.getInstance().getApplicationContext();
      if (context != null) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        versionName = info.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {}

    String deviceModel = Build.MODEL;
    String deviceVersion = Build.VERSION.RELEASE;
    APIClient.get().log(APIClient.getEmail(), APIClient.getCode(), message, level, DEVICE_TYPE,
        deviceModel, deviceVersion, versionName, closure);
  }
}
