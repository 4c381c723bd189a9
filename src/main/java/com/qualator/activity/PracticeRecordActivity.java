/*
 * Runs a practice round on the interview recording screen. It reuses the parent's question video,
 * prep countdown and timed recording. When recording stops it saves the take as a local Video with
 * interview id 0, shows a completion overlay and shows a play button that replays the take on the
 * recorder view. The replaying flag is shared by the play button, recorder taps and the completion
 * callback: it decides whether a tap resumes a paused replay or loads the saved file. next() loads
 * the following practice question, and the saved take is deleted when the screen is destroyed.
 */
package com.qualator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.db.Video;
import com.qualator.fragment.PracticeCompleteFragment;
import com.qualator.view.PlayButton;

public class PracticeRecordActivity extends RecordActivity {
	private int currentQuestion;
	private int numberOfQuestions;
	private PlayButton play;
	private boolean replaying = false;
	private Video video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting done at once keeps onPause from finishing the screen, lets back work and stops
		// the parent's onDestroy from marking the interview for retry.
		done = true;
		txtPracticeRecord.setText(R.string.practice);
		// Replaces the counter text the parent built from the interview record with the practice
		// counts taken from the intent extras.
		txtQuestionNumber.setText(getResources().getString(R.string.questionNumber, currentQuestion, numberOfQuestions));
		overlayStep.setImageResource(R.drawable.overlay_practice);
		recordButton.setPractice(true);
		countdown.setText(getResources().getString(R.string.practice_in));
		play = new PlayButton(this);
		play.initialize((RelativeLayout) findViewById(R.id.layout));
		play.setVisibility(View.GONE);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (replaying){
					recorderView.start();
				} else {
					playing = false;
					playVideo(video.get("file").toString());
					replaying = true;
				}
			}
		});
		((View) recorderView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (replaying){
					// Tapping the recorder during a replay pauses it, and the button shows play so
					// the next tap resumes.
					play.setPlay(true);
					recorderView.getPlayer().pause();
				}
			}
		});
	}
	
	/*
	 * Start loading the next practice question and the first interview
	 * question in the background.
	 */
	@Override
	protected void prefetchQuestion() {
		// The true flag requests a practice question. The interview's first question (false) is
		// fetched on every practice screen, so it is ready when practice ends.
		if (currentQuestion < numberOfQuestions){
			APIClient.getQuestion(currentQuestion + 1, true);
		}
		APIClient.getQuestion(1, false);
	}
	
	@Override
	protected void onDestroy(){
		// Stops any replay before the parent releases the recorder and its player. The local take
		// is then deleted, because practice answers are not kept.
		if (replaying){
			recorderView.stop();
		}
		if (video != null){
			video.delete();
		}
		super.onDestroy();
	}
	
	@Override
	protected void loadConfiguration(Intent intent){
		super.loadConfiguration(intent);
		// Both extras default to 0, so with neither present currentQuestion equals
		// numberOfQuestions and the round counts as the last one.
		currentQuestion = intent.getIntExtra("currentQuestion", 0);
        numberOfQuestions = intent.getIntExtra("numberOfQuestions", 0);
	}
	
	@Override
	protected void stopRecordVideo(){
		if (recording){
			showHighToast(getStartStopMessage(false));
			// Save the video
			video = new Video();
		    video.set("interview_id", 0);
		    video.set("question_id", question);
		    video.set("file", recorderView.getOutput());
		    video.create();
			recordButton.setRecord(false);
			recorderView.stopRecord();
			recorderView.release();
			recording = false;
			txtQuestion.setOriginalText(getResources().getString(R.string.watch_your_practice_response));
			recordButton.setVisibility(View.INVISIBLE);
			FragmentManager manager = getSupportFragmentManager();
		    FragmentTransaction transaction = manager.beginTransaction();
		    Fragment frag = new PracticeCompleteFragment();
		    Bundle args = new Bundle();
		    // For example, question 3 of 3 passes lastQuestion true to the completion overlay.
		    args.putBoolean("lastQuestion", (currentQuestion == numberOfQuestions));
		    frag.setArguments(args);
		    transaction.add(R.id.overlay_bottom, frag);
			// State loss is allowed because this can run from the countdown timer after the
			// activity state has been saved.
			transaction.commitAllowingStateLoss();
			play.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onVideoComplete(){
		// The end of a replay only resets the button and the flag, so the next tap reloads the
		// file. Other completions go on to the parent's prep countdown.
		if (replaying){
			play.setPlay(true);
			replaying = false;
		} else {
			super.onVideoComplete();
		}
	}
	
	@Override
	protected String getStartStopMessage(boolean started){
		return started ? getResources().getString(R.string.practice_started) : getResources().getString(R.string.practice_stopped);
	}
	
	public void next(){
		if (currentQuestion < numberOfQuestions){
			// The recorder is released before the next practice question is requested. On the last
			// question nothing happens.
			recorderView.release();
			APIClient.getAndHandleQuestion(currentQuestion + 1, true, this, null); 
		}
	}
}
