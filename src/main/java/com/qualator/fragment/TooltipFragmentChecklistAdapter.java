/*
 * Runs a repeating device checklist: Wi-Fi, microphone, sound volume and battery are tested in
 * turn on the main-thread Handler, one every 500 ms, and each result swaps that item's icon and
 * tick image. The checks share the activity, handler, recorder, the checklist array and the index
 * and running fields. initialize must come first to build the checks. onSelected starts the cycle,
 * and release stops it by clearing running and freeing the recorder, which also stops the
 * microphone meter.
 */
package com.qualator.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.util.F;
import com.qualator.util.L;

public class TooltipFragmentChecklistAdapter implements
		TooltipFragment.ITooltipFragmentAdapter {

	/**
	 * These are thresholds for the microphone meter's value across its five bars. Bar i lights
	 * when a reading is at least AUDIO_AMPLITUDE[i], and the microphone check passes when a peak
	 * exceeds AUDIO_GOOD, the third value, 20.
	 */
	private static final int[] AUDIO_AMPLITUDE = new int[] { 10, 15, 20, 30, 50 };
	private static final int AUDIO_GOOD = AUDIO_AMPLITUDE[2];
	private static final int CHECKLIST_TIMEOUT = 500;
	private Activity activity;
	private Handler handler;
	private MediaRecorder recorder;
	private ChecklistRunnable[] checklist;
	/**
	 * Position in checklist of the check that runs next. It wraps around, so the checks repeat for
	 * as long as running is true.
	 */
	private int index = 0;
	/**
	 * Set by onSelected and cleared by release. A posted check that finds it false neither runs
	 * nor reposts, which ends the chain.
	 */
	private boolean running = false;

	@Override
	public void initialize(Fragment fragment, final View view) {
		activity = fragment.getActivity();
		handler = new Handler();
		// The recorder is used only for its amplitude reading. The microphone check prepares and
		// starts it on its first run, not here.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		// Recorded audio goes to /dev/null, so nothing is kept.
		recorder.setOutputFile("/dev/null");

		F<Integer, ImageView> findImage = new F<Integer, ImageView>() {
			@Override
			public ImageView call(Integer id) {
				return (ImageView) view.findViewById(id);
			}
		};

		// The order here is the cycle order: Wi-Fi, microphone, sound, battery, then back to
		// Wi-Fi.
		checklist = new ChecklistRunnable[] {
				new Wifi(findImage.call(R.id.wifi), findImage
						.call(R.id.wifiC), R.drawable.tt_wifi_active,
						R.drawable.tt_wifi),
				new Microphone(recorder, (TextView) view
						.findViewById(R.id.microphoneCheck), findImage
						.call(R.id.microphone), findImage.call(R.id.microphoneC),
						R.drawable.tt_mic_active, R.drawable.tt_mic,
						new ImageView[] { findImage.call(R.id.mic1),
								findImage.call(R.id.mic2),
								findImage.call(R.id.mic3),
								findImage.call(R.id.mic4),
								findImage.call(R.id.mic5), },
						R.drawable.tt_mic_progress_active,
						R.drawable.tt_mic_progress),
				new Sound((TextView) view.findViewById(R.id.soundCheck),
						findImage.call(R.id.sound), findImage.call(R.id.soundC),
						R.drawable.tt_sound_active, R.drawable.tt_sound),
				new Battery(findImage.call(R.id.battery), findImage
						.call(R.id.batteryC), R.drawable.tt_battery_active,
						R.drawable.tt_battery) };
	}

	@Override
	public void release() {
		running = false;
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The running guard stops repeated selection from posting a second chain, and the cycle
	 * resumes at the saved index.
	 */
	public void onSelected() {
		if (!running) {
			handler.postDelayed(checklist[index], CHECKLIST_TIMEOUT);
			running = true;
		}
	}

	private class Microphone extends ChecklistRunnable {

		private final TextView microphoneCheck;
		private final MicMeterRunnable micMeterRunnable;
		private boolean firstRun = true;
		private boolean passed = false;
		private int maxAmplitude;

		public Microphone(MediaRecorder recorder, TextView microphoneCheck,
				ImageView icon, ImageView check, int enabled, int disabled,
				ImageView[] mic, int micEnabled, int micDisabled) {
			super(icon, check, enabled, disabled);
			this.microphoneCheck = microphoneCheck;
			micMeterRunnable = new MicMeterRunnable(mic, micEnabled, micDisabled);
		}

		@Override
		public boolean checked() {
			// Recording and the meter start on the first check only. If prepare or start throws,
			// the recorder is released and nulled, so the meter never runs and maxAmplitude never
			// rises.
			if (firstRun) {
				try {
					recorder.prepare();
					recorder.start();
					handler.postDelayed(micMeterRunnable, CHECKLIST_TIMEOUT);
				} catch (Exception e) {
					recorder.release();
					recorder = null;
				}
				firstRun = false;
			}
			L.v("amplitude: " + maxAmplitude);
			// maxAmplitude holds the meter's peak since the previous check. On the first check it
			// is still 0, so a pass can come only on a later check, and once passed is set it
			// stays true.
			if (maxAmplitude > AUDIO_GOOD) {
				passed = true;
			}
			// Resetting to Integer.MIN_VALUE makes the next check judge only peaks measured after
			// this one.
			maxAmplitude = Integer.MIN_VALUE;

			if (passed)
				microphoneCheck.setText(R.string.sound_check_complete);

			return passed;
		}

		private class MicMeterRunnable implements Runnable {

			private final int micEnabled;
			private final int micDisabled;
			private final ImageView[] mic;

			public MicMeterRunnable(ImageView[] mic, int micEnabled,
					int micDisabled) {
				this.mic = mic;
				this.micEnabled = micEnabled;
				this.micDisabled = micDisabled;
			}

			@Override
			public void run() {
				// The meter reposts itself every 500 ms until release or a failed start nulls the
				// recorder.
				if (recorder != null) {
					// The reading is 20 times the natural log of the peak amplitude over 2700. A
					// peak of 27000 gives a ratio of 10 and ln 10 ≈ 2.30, so db = 46 and four of
					// five bars light. A peak of 0 gives negative infinity, which the int cast
					// turns into Integer.MIN_VALUE, so no bar lights.
					int db = (int) (20.0 * Math.log(recorder.getMaxAmplitude()
							/ 2700.));
					for (int i = 0; i < AUDIO_AMPLITUDE.length; i++) {
						setMic(i, db >= AUDIO_AMPLITUDE[i]);
					}
					// Keeps the highest reading since the microphone check last reset it.
					if (db >= maxAmplitude) {
						maxAmplitude = db;
					}
					handler.postDelayed(micMeterRunnable, CHECKLIST_TIMEOUT);
				}
			}

			private void setMic(int micNumber, boolean enabled) {
				mic[micNumber].setImageResource(enabled ? micEnabled
						: micDisabled);
			}
		}

	}

	private class Sound extends ChecklistRunnable {

		private final AudioManager audioManager;
		private final TextView soundCheck;

		public Sound(TextView soundCheck, ImageView icon, ImageView check,
				int enabled, int disabled) {
			super(icon, check, enabled, disabled);
			this.soundCheck = soundCheck;
			audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			final int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Raises the music stream to half its maximum if it is lower, passing flags 0 so no
			// volume UI is shown.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < (maxVolume / 2)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume / 2, 0);
			}
		}

		@Override
		public boolean checked() {
			final int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final int curVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The threshold is integer half of the maximum. With a maximum of 15, the check needs
			// 7 or more, so turning the volume back down fails it on the next pass.
			boolean passed = curVolume >= (maxVolume / 2);

			if (passed)
				soundCheck.setText(R.string.turn_up_volume_complete);

			return passed;
		}

	}

	private class Battery extends ChecklistRunnable {

		private final IntentFilter ifilter;

		public Battery(ImageView icon, ImageView check, int enabled,
				int disabled) {
			super(icon, check, enabled, disabled);

			ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		}

		@Override
		public boolean checked() {
			// A null receiver registers nothing and returns the current sticky battery intent. It
			// is read on every pass, so plugging in or a new level shows on the next one.
			Intent batteryStatus = activity.registerReceiver(null, ifilter);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
					-1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;

			// Level divided by scale as a float. For example, level 35 on scale 100 gives 0.35,
			// which fails unless the status is charging or full.
			float batteryPct = 1f * batteryStatus.getIntExtra(
					BatteryManager.EXTRA_LEVEL, 0)
					/ batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			return isCharging || batteryPct >= 0.4f;
		}

	}

	private class Wifi extends ChecklistRunnable {

		private final ConnectivityManager connectivityManager;

		public Wifi(ImageView icon, ImageView check, int enabled, int disabled) {
			super(icon, check, enabled, disabled);
			connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		@Override
		public boolean checked() {
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			// Passes only if an active network exists and it is Wi-Fi, so mobile data alone fails.
			return activeNetworkInfo != null
					&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}

	}

	private class ChecklistRunnable implements Runnable {

		public static final int CHECK_DISABLED = R.drawable.checklist_circle;
		public static final int CHECK_ENABLED = R.drawable.checklist_check;
		private final int enabled;
		private final int disabled;
		private final ImageView icon;
		private final ImageView check;

		public ChecklistRunnable(ImageView icon, ImageView check, int enabled,
				int disabled) {
			this.icon = icon;
			this.check = check;
			this.enabled = enabled;
			this.disabled = disabled;
		}

		@Override
		public void run() {
			// Each run checks, updates both images, advances index modulo the checklist length and
			// posts the next check, so the checks form one self-continuing chain.
			if (running) {
				boolean checked = checked();
				icon.setImageResource(getIcon(checked));
				check.setImageResource(checked ? CHECK_ENABLED : CHECK_DISABLED);
				index = (index + 1) % checklist.length;
				handler.postDelayed(checklist[index], CHECKLIST_TIMEOUT);
			}
		}

		public int getIcon(boolean checked) {
			return checked ? enabled : disabled;
		}

		/**
		 * This default check always returns true, and each subclass replaces it.
		 */
		public boolean checked() {
			return true;
		}

	}

}
