/*
 * Drives answering one interview question. Tapping Ready opens the camera recorder with a fresh
 * mp4 output file and plays the question video, or goes straight to prep when there is no video.
 * When the video completes, a prep countdown runs, then recording starts with a response countdown
 * that includes bonus time. Stopping saves a Video row and then either shows the completion
 * overlay or advances the stored question counter and loads the next question. The flags playing,
 * donePlaying, recording and done are shared by these callbacks and let each step run only once.
 * Pausing, or an incoming call, before the answer is saved ends the screen and marks the interview
 * for retry.
 */
package com.qualator.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.joshdholtz.sentry.Sentry;
import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Interview;
import com.qualator.db.Video;
import com.qualator.fragment.InterviewCompleteFragment;
import com.qualator.util.Database;
import com.qualator.util.L;
import com.qualator.util.PhoneMediaUtils;
import com.qualator.view.ExpandableTextView;
import com.qualator.view.RecordButton;

/**
 * Display this for the user to
 * Record their answer to an interview question.
 */
public class RecordActivity extends BaseRecordActivity {

	/**
	 * Extra recording time in milliseconds beyond responseTime. The wrap-up toast appears when
	 * only this much time is left.
	 */
	private static final long BONUS_TIME = 15000;
	/**
	 * Milliseconds the record button stays disabled after a tap.
	 */
	private static final int RECORD_PRESS_DELAY = 2000;

	private CountDownTimer timer;
	
	/**
	 * Read once from the interview held by APIClient when the activity instance is built. It
	 * selects the practice or interview wording in the logs.
	 */
	private final boolean practice = APIClient.getInterview().get("practice").getBoolean();
	
	private final Integer currentQuestionNumber = APIClient.getInterview().get("currentQuestion").getInteger();

	private final PhoneStateListener phoneStateListener = new PhoneStateListener();

	protected boolean playing = false;
	protected boolean donePlaying = false;
	protected boolean recording = false;
	/**
	 * True once an answer has been saved. It lets back work, stops onPause from finishing the
	 * screen and skips the retry in onDestroy.
	 */
	protected boolean done = false;

	private long startRecordTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ready.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the camera throws a RuntimeException when another app holds it. The tap
				// then only logs, and the Ready overlay stays up.
				try {
					recorderView.initialize(getActivity(), PhoneMediaUtils.getOutputMediaFile(getActivity(), "mp4").getPath());
					onClickReady();
				} catch (RuntimeException e) {
					APIClient.applicantLog("System camera is already in use", "warning", null);
					L.e("camera.open failed, camera in use", e);
				}
			}
		});

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disable button so they don't accidentally double-hit it
				v.setEnabled(false);
				onClickRecord();

				// Enable it after a pause
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, RECORD_PRESS_DELAY);
			}
		});

		/* Hide the loading spinner when the video finishes loading. */
		bindVideoView();

		/* When the video finishes playing, start the prep countdown. */
		recorderView.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onVideoComplete();
			}
		});

		// Collapses an expanded question after AUTO_TOGGLE_DELAY. Collapsing removes the pending
		// run, so a manual collapse is not undone later by a stale callback.
		final Runnable txtQuestionAutoToggle = new Runnable() {
			@Override
			public void run() {
				txtQuestion.toggle();
			}
		};
		txtQuestion.setOnExpandListener(new ExpandableTextView.OnToggleExpandListener() {
			private static final int AUTO_TOGGLE_DELAY = 15000;
			private final Handler handler = new Handler();

			@Override
			public void onExpand(ExpandableTextView v, boolean expand) {
				if (expand) {
					// The expanded text takes the top overlay's height and hides it. Its
					// background stays opaque while the question video is still playing and turns
					// translucent after.
					v.setMinHeight(overlayTop.getHeight());
					overlayTop.setVisibility(View.INVISIBLE);
					v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if (donePlaying){
						v.setBackgroundResource(R.color.overlay_grey_2);
					} else {
						v.setBackgroundResource(R.color.overlay_grey_2_opaque);
					}

					handler.postDelayed(txtQuestionAutoToggle, AUTO_TOGGLE_DELAY);
				} else {
					overlayTop.setVisibility(View.VISIBLE);
					v.setBackgroundResource(android.R.color.transparent);
					float dp = getResources().getDimension(R.dimen.dp);
					v.setCompoundDrawablePadding((int) (8 * dp));
					// The arrow is shown only when the collapsed text is trimmed.
					if (v.trimming()) {
						v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.question_arrow);
					}

					handler.removeCallbacks(txtQuestionAutoToggle);
				}
			}
		});

		Interview interview = Database.getCurrentInterview();
		txtQuestionNumber.setText(getResources().getString(R.string.questionNumber,
				interview.get("currentQuestion").getInteger(),
				interview.get("numberOfQuestions").getInteger()));
		txtQuestion.setOriginalText(questionTitle);
		// prepTime and responseTime are in milliseconds, so a value of 30000 is formatted as 30
		// seconds.
		txtPrepTime.setText(formatSeconds(prepTime / 1000));
		txtResponseTime.setText(formatSeconds(responseTime / 1000));
		countdown.setText(getResources().getString(R.string.record_in));
		startPhoneStateListener();
		prefetchQuestion();
	}

	protected void prefetchQuestion() {
		int currentQuestion = APIClient.getInterview().get("currentQuestion").getInteger();
		int numberOfQuestions = APIClient.getInterview().get("numberOfQuestions").getInteger();
		// Only fetches when another question follows; for example, question 3 of 5 fetches
		// question 4.
		if (currentQuestion < numberOfQuestions) {
			APIClient.getQuestion(currentQuestion + 1, false);
		}
	}

	private void bindVideoView() {
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                String message = "Error loading video for question #" +
									currentQuestionNumber +
                                    " id: " +
									question +
									" info: " +
                                    what +
                                    "," +
                                    extra;
                APIClient.applicantLog(message, "error", null);
				Sentry.captureMessage(message);
				L.v("video.onError(" + what + "," + extra + ")");
				// When the media server dies, only the player is reset. Other errors hide the
				// spinner and show an error. Returning true marks the error as handled, so
				// MediaPlayer does not also call the completion listener.
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					L.v("MediaPlayer.MEDIA_ERROR_SERVER_DIED");
					mp.reset();
				} else {
					setLoadingSpinnerVisible(false);
					showVideoError();
				}
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				setLoadingSpinnerVisible(false);
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onVideoComplete();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		recorderView.release();
		recorderView.getPlayer().release();
		stopPhoneStateListener();
		// Leaving an unanswered question sets the interview to retry and saves it.
		if (!done) {
			Interview interview = Database.getCurrentInterview();
			interview.retry();
			interview.save();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        APIClient.applicantLog("Record activity was paused.", "info", null);
		// If we're paused before finishing, kill the activity.
		if (!done) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the answer is saved.
		if (done) {
			super.onBackPressed();
		}
	}

	/** When user clicks ready */
	protected void onClickReady() {
		overlay.setVisibility(View.GONE);
		// An empty guid means the question has no video. Setting playing lets onVideoComplete pass
		// its guard and start prep immediately.
		if ("".equals(videoGuid)){
			playing = true;
			onVideoComplete();
		} else {
			showVideo();
			playVideo(videoGuid);
		}
	}

	/** When user presses record button. */
	protected void onClickRecord() {
		// During the video, a tap stops it and skips to prep. Otherwise onFinish is called
		// directly: during prep this starts recording, and during recording it stops it.
		if (playing) {
			recorderView.stop();
			onVideoComplete();
		} else if (timer != null) {
			timer.cancel();
			timer.onFinish();
		}
	}

	protected void playVideo(String videoGuid) {
        APIClient.applicantLog("Playing video for question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
		String server = Database.getCurrentInterview().get("mediaServer").toString();
		String storageService = Database.getCurrentInterview().get("storageService").toString();
		String storageContainer = Database.getCurrentInterview().get("storageContainer").toString();
		// Calls made while a video is already playing are ignored. Once showRecorder has removed
		// the video view, the path plays on the recorder view instead.
		if (!playing) {
			if (videoView != null){
				setLoadingSpinnerVisible(true);
				videoView.setVideoPath(server,videoGuid,storageService,storageContainer);
			} else {
				recorderView.setVideoPath(videoGuid);
			}
			playing = true;
		}
	}

	/** When video is done playing, start prep countdown. */
	protected void onVideoComplete() {
		// Only the first completion, from the video, a record tap or the no-video path, starts
		// prep. Clearing playing below ignores any repeats.
		if (playing) {
            APIClient.applicantLog("Video finished loading question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
			/* Set up prep timer. */
			timer = new CountDownTimer(prepTime, 40) {
				@Override
				public void onTick(long millisUntilFinished) {
					// The shown number is rounded up: 2500 ms left shows 3, and 999 ms left shows
					// 1.
					countdown.showNumber(String.valueOf((millisUntilFinished / 1000) + 1));
				}
				@Override
				public void onFinish() {
                    // Just kill it.
					countdown.setVisibility(View.GONE);
					recordVideo();
				}
			};
			timer.start();
			// showRecorder drops the video view, so later playVideo calls go to the recorder view.
			showRecorder();

			recorderView.startPreview();

			recordButton.setEnabled(true);
			playing = false;
			donePlaying = true;
			txtQuestion.toggle();
		}
	}

	/** Record the video and start the response countdown. */
	protected void recordVideo() {
		// Repeated calls while recording are ignored.
		if (!recording) {
			if (practice){
                APIClient.applicantLog("Started recording practice question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
			} else {
                APIClient.applicantLog("Started recording interview question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
			}
			recordButton.setRecord(true);
			recorderView.startRecord();
			startRecordTime = System.currentTimeMillis();
			// The timer covers the response time plus the bonus; for example, 60000 ms runs for
			// 75000 ms, with the wrap-up toast shown once at 15000 ms left.
			timer = new CountDownTimer(responseTime + BONUS_TIME, RecordButton.COUNTDOWN_INTERVAL) {
				private boolean wrapUp = false;

				@Override
				public void onTick(long millisUntilFinished) {
					recordButton.setTimeLeft(millisUntilFinished, responseTime, responseTime + BONUS_TIME);
					if (!wrapUp && millisUntilFinished <= BONUS_TIME) {
						showHighToast(R.string.wrap_up);
						wrapUp = true;
					}
				}

				@Override
				public void onFinish() {
					stopRecordVideo();
				}
			};
			timer.start();
			showHighToast(getStartStopMessage(true));
			recording = true;
		}
	}

	protected void stopRecordVideo() {
		if (recording) {

			if (practice){
                APIClient.applicantLog("Recording finished for practice question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
			} else {
                APIClient.applicantLog("Recording finished for interview question #" + currentQuestionNumber + ", id:" + videoGuid, "info", null);
			}

			recordButton.setRecord(false);
			recorderView.stopRecord();

			showHighToast(getStartStopMessage(false));
			// Set before the save and navigation, so a pause or destroy from this point on no
			// longer triggers retry.
			done = true;

			// Save the video
			Video video = new Video();
			video.set("interview_id", Database.getApplicant().get("interview_id").getInteger());
			video.set("question_id", question);
			video.set("file", recorderView.getOutput());
            // The cast happens before the division, so the length is truncated to whole seconds:
            // 42900 ms gives 42.
            video.set("length", (int)(System.currentTimeMillis() - startRecordTime) / 1000);
			video.create();

            if (practice){
                APIClient.applicantLog("Video saved locally for practice question.", "info", null);
            } else {
                APIClient.applicantLog("Video saved locally for interview question id: " + question, "info", null);
            }

			// Check for interview complete
			int currentQuestion = APIClient.getInterview().get("currentQuestion").getInteger();
			int numberOfQuestions = APIClient.getInterview().get("numberOfQuestions").getInteger();
			// The last question adds the completion overlay over the whole content. Otherwise the
			// counter is increased and saved before the recorder is released and the next question
			// is loaded.
			if (currentQuestion == numberOfQuestions){
				FragmentManager manager = getSupportFragmentManager();
			    FragmentTransaction transaction = manager.beginTransaction();
			    Fragment frag = new InterviewCompleteFragment();
			    transaction.add(android.R.id.content, frag);
				// State loss is allowed because this can run from a timer callback after the state
				// has been saved.
				transaction.commitAllowingStateLoss();
				
			}else{
				currentQuestion = currentQuestion + 1;
				Interview interview = APIClient.getInterview();
				interview.set("currentQuestion",currentQuestion);
				interview.save();
				recorderView.release();
				APIClient.getAndHandleQuestion(currentQuestion, false, this, null); 
			}
			recording = false;
		}
	}

	protected void showVideo() {
		recorderView.setVisibility(View.INVISIBLE);
	}

	protected void showRecorder() {
		RelativeLayout parent = (RelativeLayout) videoView.getParent();
		// The parent's height is fixed to the video's current height before the video view is
		// removed, so the layout keeps its size. Setting videoView to null tells playVideo to use
		// the recorder.
		parent.getLayoutParams().height = videoView.getHeight();
		parent.removeView(videoView);
		videoView = null;
		recorderView.setVisibility(View.VISIBLE);
	}

	private void startPhoneStateListener() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void stopPhoneStateListener() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private class PhoneStateListener extends android.telephony.PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// A ringing phone finishes the screen; if no answer was saved yet, onDestroy marks
				// the interview for retry. Other call states are ignored.
				finish();
				break;
			default:

			}
		}
	}
	
	/**
	 * Overridden by the practice screen to show practice wording.
	 */
	protected String getStartStopMessage(boolean started){
		return started ? getResources().getString(R.string.recording_started) : getResources().getString(R.string.recording_stopped);
	}
}
