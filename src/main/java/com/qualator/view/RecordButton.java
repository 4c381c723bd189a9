/*
 * Turns an image button into a record control with practice and record modes, each with idle and
 * active artwork, dimmed while pressed or disabled. setPractice and setRecord store their flag and
 * rerun setup, which picks the mode colour and drawable. setTimeLeft feeds a progress fraction and
 * blanks the foreground on some ticks, calling setup on the other ticks to bring the colour back.
 */
package com.qualator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualator.R;

public class RecordButton extends ProgressImageButton {

	public static final int PANIC_START = 15000;
	private static final long PANIC_START_TIME = PANIC_START - 5000;
	public static final int COUNTDOWN_INTERVAL = 40;
	
	private int practiceRes = R.drawable.practice;
	private int recordRes = R.drawable.record;
	
	private int practiceActiveRes = R.drawable.practice_active;
	private int recordActiveRes = R.drawable.record_active;
	
	private boolean practice = false;
	private boolean recording = false;

	private static final float ALPHA_DISABLED = .4f;
	private static final float ALPHA_ENABLED = 1f;
	
	public RecordButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RecordButton, defStyle, 0);
		
		// An absent attribute keeps the default drawable.
		this.practiceRes = ta.getResourceId(R.styleable.RecordButton_practice, practiceRes);
		this.recordRes = ta.getResourceId(R.styleable.RecordButton_record, recordRes);
		
		this.practiceActiveRes = ta.getResourceId(R.styleable.RecordButton_practiceActive, practiceActiveRes);
		this.recordActiveRes = ta.getResourceId(R.styleable.RecordButton_recordActive, recordActiveRes);
		
		ta.recycle();
		
		// Dims on press and restores on release only while enabled, so a disabled button keeps its
		// disabled alpha; returning false leaves the event to the view's own handling, such as
		// clicks.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(isEnabled()) v.setAlpha(ALPHA_DISABLED);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					if(isEnabled()) v.setAlpha(ALPHA_ENABLED);
					v.invalidate();
					break;
				}
				return false;
			}
		});
		
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if(enabled) {
			this.setAlpha(ALPHA_ENABLED);
		} else {
			this.setAlpha(ALPHA_DISABLED);
		}
	}
	
	public void setTimeLeft(long timeleft, long recommendedLength, long maxLength) {
		
		// Below 10000 ms left the cycle is half a second: with 7300 ms left, 7300 % 1000 = 300, so
		// setup restores the colour, while at 7700 ms the remainder 700 makes it transparent.
		if(timeleft<PANIC_START_TIME) {
			// Make the circle blink during final countdown
			if(timeleft%1000>500) {
				fgColor = getResources().getColor(android.R.color.transparent);
				fgPaint.setColor(fgColor);
			} else {
				setup();
			}
		} else if(timeleft<(maxLength-recommendedLength)) {
			// Make the circle toggle slowly once past the recommended length
			if(timeleft%2000>1000) {
				fgColor = getResources().getColor(android.R.color.transparent);
				fgPaint.setColor(fgColor);
			} else {
				setup();
			}
		} 
		
		// Elapsed time over the recommended length, capped at 1: maxLength 60000,
		// recommendedLength 30000 and timeleft 45000 give 0.5; timeleft 20000 gives 1.33, clamped
		// to 1, after the slow toggle branch ran since 20000 < 30000.
		float percent = (float) (maxLength-timeleft) / recommendedLength;
		
		if(percent>1f) percent = 1f;
		
		setProgress(percent);
	}
	
	public boolean getPractice() {
		return practice;
	}
	
	public void setPractice(boolean practice) {
		this.practice = practice;
		setup();
	}
	
	public boolean getRecord() {
		return recording;
	}
	
	public void setRecord(boolean record) {
		recording = record;
		setup();
	}
	
	@Override
	protected void setup() {
		// Reassigning fgColor here is also what undoes a transparent blink frame.
		fgColor = getResources().getColor(practice?R.color.blue:R.color.red);
		super.setup();
		
		int drawable = recordRes;
		
		if(practice) {
			if(recording) drawable = practiceActiveRes;
			else drawable = practiceRes;
		} else {
			if(recording) drawable = recordActiveRes;
		}
		setImageResource(drawable);
	}
	
	
}
