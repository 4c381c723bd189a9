/*
 * Plays a scripted mock interview on a tutorial page. Pressing ready hides the overlay, and after
 * one second it shows the candidate image, enables the record button and starts a visible
 * 30-second countdown. The first record tap switches to recording with a 75-second timer, and the
 * second tap ends it and advances the ViewPager. One timer field holds whichever countdown is
 * current, and showMessage cross-fades the three title and message pairs between steps.
 */
package com.qualator.fragment;

import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.util.F;
import com.qualator.util.L;
import com.qualator.view.CountDown;
import com.qualator.view.ExpandableTextView;
import com.qualator.view.RecordButton;
import com.qualator.view.SimpleAnimator;

public class TooltipFragmentTutorialAdapter implements TooltipFragment.ITooltipFragmentAdapter {

	private SimpleAnimator fadeInSlow;
	private SimpleAnimator fadeOutSlow;
	private SimpleAnimator fadeInFast;
	private SimpleAnimator fadeOutFast;
	private F<View, Void> fadeOutLoop;
	private F<View, Void> fadeInLoop;

	private boolean recording = false;
	private View overlay;
	private View ready;
	private CountDownTimer timer;
	private RecordButton record;
	private ImageView image;
	private ExpandableTextView txtQuestion;
	private CountDown countDown;
	private final ViewPager container;
	private ImageView affordance;
	private TextView[] titles;
	private TextView[] messages;

	/**
	 * The container must be a ViewPager, since it is cast here and later used to change pages.
	 */
	public TooltipFragmentTutorialAdapter(ViewGroup container) {
		this.container = (ViewPager) container;
	}

	@Override
	public void initialize(Fragment fragment, View view) {
		fadeInSlow = new SimpleAnimator.FadeInAnimator(fragment.getActivity())
				.configure(0, 1000);
		fadeOutSlow = new SimpleAnimator.FadeOutAnimator(fragment.getActivity()).configure(0,
				1000);
		fadeInFast = new SimpleAnimator.FadeInAnimator(fragment.getActivity());
		fadeOutFast = new SimpleAnimator.FadeOutAnimator(fragment.getActivity());
		overlay = view.findViewById(R.id.overlay);
		ready = view.findViewById(R.id.ready);
		record = (RecordButton) view.findViewById(R.id.stop);
		image = (ImageView) view.findViewById(R.id.image);
		txtQuestion = (ExpandableTextView) view.findViewById(R.id.question);
		countDown = (CountDown) view.findViewById(R.id.countDown);
		affordance = (ImageView) view.findViewById(R.id.affordance);
		titles = new TextView[] { (TextView) view.findViewById(R.id.title1),
				(TextView) view.findViewById(R.id.title2),
				(TextView) view.findViewById(R.id.title3), };
		messages = new TextView[] {
				(TextView) view.findViewById(R.id.message1),
				(TextView) view.findViewById(R.id.message2),
				(TextView) view.findViewById(R.id.message3), };
		ready.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.setVisibility(View.GONE);
				affordance.setImageResource(R.drawable.tut_white_arrow);
				timer = new CountDownTimer(1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Ignore
					}

					@Override
					public void onFinish() {
						image.setImageResource(R.drawable.tutorial_candidate);
						record.setEnabled(true);
						if (txtQuestion.trimming()) {
							txtQuestion.toggle();
						}

						timer = new CountDownTimer(30000, 250) {
							@Override
							public void onTick(long millisUntilFinished) {
								// Shows whole seconds rounded up. For example, 29750 ms left gives
								// 29 + 1 = 30, and 250 ms gives 1, so the display never shows 0.
								countDown.showNumber(String
										.valueOf((millisUntilFinished / 1000) + 1));
							}

							@Override
							public void onFinish() {
								countDown.setVisibility(View.GONE);
							}
						}.start();
					}
				}.start();
				showMessage(1);
			}
		});
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordClick();
			}
		});
		// Recording stays off until the ready step's one-second timer finishes.
		record.setEnabled(false);
		// These two callbacks chain each other: each slow fade of the affordance starts the
		// opposite fade when it ends, so the arrow pulses without any timer.
		fadeOutLoop = new F<View, Void>() {
			@Override
			public Void call(View view) {
				fadeInSlow.start(view, fadeInLoop);
				L.v("lout");
				return null;
			}
		};
		fadeInLoop = new F<View, Void>() {
			@Override
			public Void call(View view) {
				fadeOutSlow.start(view, fadeOutLoop);
				L.v("lin");
				return null;
			}
		};
		// Starts the loop with a slow fade-out of the affordance.
		fadeInLoop.call(affordance);
	}

	public void onRecordClick() {
		if (!recording) {
			showMessage(2);
			image.setImageResource(R.drawable.tutorial_candidate_record);
			record.setRecord(true);
			// Cancelling and then calling onFinish by hand applies the pending countdown's end
			// step right away, such as hiding the 30-second counter, before the field is replaced.
			if (timer != null) {
				timer.cancel();
				timer.onFinish();
			}
			timer = new CountDownTimer(75000, RecordButton.COUNTDOWN_INTERVAL) {
				@Override
				public void onTick(long millisUntilFinished) {
					record.setTimeLeft(millisUntilFinished, 60000, 75000);
				}

				@Override
				public void onFinish() {
					record.setRecord(false);
					record.setProgress(0f);
				}
			}.start();
			recording = true;
		} else {
			// The recording timer is ended the same way, which resets the button before the page
			// changes.
			timer.cancel();
			timer.onFinish();
			container.setCurrentItem(container.getCurrentItem() + 1);
		}
	}

	/**
	 * Only the first visible message is faded out, together with its title, and the new pair fades
	 * in once that message's fade-out ends. If no message is visible, nothing changes. toShow
	 * indexes titles and messages, so it must be 0 to 2.
	 */
	private void showMessage(final int toShow) {
		for (int toHide = 0; toHide < messages.length; toHide++) {
			if (messages[toHide].getVisibility() == View.VISIBLE) {
				fadeOutFast.start(titles[toHide]);
				fadeOutFast.start(messages[toHide], new F<View, Void>() {
					@Override
					public Void call(View view) {
						fadeInFast.start(titles[toShow]);
						fadeInFast.start(messages[toShow]);
						return null;
					}
				});
				break;
			}
		}
	}

	@Override
	public void release() {
		if (timer != null) {
			timer.cancel();
		}
	}

}
