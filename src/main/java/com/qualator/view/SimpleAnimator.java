/*
 * Loads an animation resource afresh on each start, applies the start offset and duration (0 and
 * 800 ms unless configure is called), runs it on a view and can call a callback when it ends. The
 * fade subclasses override only the callback overload, which start(View) also goes through, so
 * passing an AnimationListener directly skips their visibility changes.
 */
package com.qualator.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.qualator.util.F;

public class SimpleAnimator {

	private final Context context;
	private final int animId;
	private int offset = 0;
	private int duration = 800;

	public SimpleAnimator(Context context, int animId) {
		this.context = context;
		this.animId = animId;
	}

	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public SimpleAnimator configure(int offset, int duration) {
		this.offset = offset;
		this.duration = duration;
		return this;
	}

	public Animation start(final View v, Animation.AnimationListener al) {
		// A new Animation per call lets several views run the same resource at once without
		// sharing state.
		Animation a = AnimationUtils.loadAnimation(context, animId);
		a.setStartOffset(offset);
		a.setDuration(duration);
		a.setAnimationListener(al);
		v.startAnimation(a);
		return a;
	}

	public Animation start(final View v, final F<View, Void> callback) {
		return start(v, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				callback.call(v);
			}
		});
	}

	public Animation start(final View v) {
		return start(v, F.NOOP);
	}
	
	public static class FadeInAnimator extends SimpleAnimator{
		public FadeInAnimator(Context context) {
			super(context, android.R.anim.fade_in);
		}

		@Override
		public Animation start(final View v, final F<View, Void> callback) {
			return super.start(v, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The view is INVISIBLE while fading and VISIBLE once done, set before the
					// callback runs.
					v.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {	
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.setVisibility(View.VISIBLE);
					callback.call(v);
				}
			});
		}
	}
	
	public static class FadeOutAnimator extends SimpleAnimator{
		
		public FadeOutAnimator(Context context) {
			super(context, android.R.anim.fade_out);
		}
		
		@Override
		public Animation start(final View v, final F<View, Void> callback) {
			return super.start(v, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {	
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE frees the view's layout space after the fade, and the callback sees
					// that final state.
					v.setVisibility(View.GONE);
					callback.call(v);
				}
			});
		}
	}
}
