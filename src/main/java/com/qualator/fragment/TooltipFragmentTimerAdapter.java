/*
 * Drives a recording-button demo on a tooltip page. A 45-second CountDownTimer starts as soon as
 * the view is set up, feeds the button its remaining time on each tick and turns recording off
 * when it ends. Tapping the button toggles recording, either restarting the countdown from the
 * full 45 seconds or cancelling it and clearing progress, and release cancels the timer.
 */
package com.qualator.fragment;

import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.view.RecordButton;

public class TooltipFragmentTimerAdapter implements TooltipFragment.ITooltipFragmentAdapter {

	private CountDownTimer timer;

	@Override
	public void initialize(Fragment fragment, View view) {
		final RecordButton stop2 = (RecordButton) view.findViewById(R.id.stop2);
		stop2.setRecord(true);
		timer = new CountDownTimer(45000, RecordButton.COUNTDOWN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				stop2.setTimeLeft(millisUntilFinished, 30000, 45000);
			}

			@Override
			public void onFinish() {
				stop2.setProgress(0f);
				stop2.setRecord(false);
			}
		}.start();
		stop2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordButton button = (RecordButton) v;
				boolean record = !button.getRecord();
				button.setRecord(record);
				if (record) {
					timer.start();
				} else {
					stop2.setProgress(0f);
					timer.cancel();
				}
			}
		});
		
		TextView tooltip_5_bottom = (TextView)view.findViewById(R.id.tooltip_5_bottom);
		// The string resource is parsed as HTML, so its markup shows as styled text.
		tooltip_5_bottom.setText(Html.fromHtml(fragment.getResources().getString(R.string.tooltip_5_bottom)));
	}

	@Override
	public void release() {
		timer.cancel();
	}
}
