package com.qualator.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualator.R;
import com.qualator.util.F;
import com.qualator.util.FontManager;
import com.qualator.util.L;

/**
 * Base for the app's activities. Logs lifecycle calls, sends the volume keys to the media stream
 * and applies the custom font whenever a layout id is set.
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final int RECORD_TOAST_OFFSET_DP = 64;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("onCreate: " + this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys change media volume instead of ringer
        // volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        L.v("onDestroy: " + this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.v("onResume: " + this.getClass().getSimpleName());
        super.onResume();
    }


    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        // Fonts are applied after inflation, starting from the content root, so every view in the
        // layout gets them. Only this int overload does this; setContentView(View) does not.
        FontManager.INSTANCE.applyCustomFont(findViewById(android.R.id.content));
    }

    protected BaseActivity getActivity() {
        return this;
    }

    /**
     * Generic display of a video error overlay.
     */
    public void showVideoError() {
        View layout = View.inflate(this, R.layout.frag_video_error, null);
        FontManager.INSTANCE.applyCustomFont(layout);
        // Precondition: the current layout holds a RelativeLayout with id layout.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout);
        rl.addView(layout);
        // Layout params only exist after addView, so the centering rules are added afterwards. The
        // cast holds because the parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * Used to get a toast instance that can be displayed in the video capture view, without
     * obscuring important portions of the screen, like the record button.
     *
     * @param userMessage  The message we'd like to show
     * @return The toast instance
     */
    public Toast getHighToast(String userMessage) {
        Toast toast = Toast.makeText(this, userMessage, Toast.LENGTH_SHORT);
        // Converts 64 dp to pixels with integer math and adds it to the default offset. At 320 dpi
        // that is 320 * 64 / 160 = 128 px.
        toast.setGravity(toast.getGravity(), toast.getXOffset(),
                toast.getYOffset() + getResources().getDisplayMetrics().densityDpi * RECORD_TOAST_OFFSET_DP / DisplayMetrics.DENSITY_DEFAULT);
        toast.getView().setBackgroundResource(R.drawable.toast);
        FontManager.applyToAllViews(toast.getView(), new F<View, Void>() {
            public Void call(View view) {
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTypeface(FontManager.INSTANCE.medium);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setGravity(Gravity.CENTER);
                }
                return null;
            }
        });
        return toast;
    }

    public Toast getHighToast(int resourceId) {
        return getHighToast(getResources().getString(resourceId));
    }

    public void showHighToast(String msg) {
        getHighToast(msg).show();
    }

    public void showHighToast(int resourceId) {
        getHighToast(resourceId).show();
    }

    /**
     * Display a spinner (indeterminate progress bar).
     *
     * @param visible  Whether or not to show the spinner
     */
    public void setLoadingSpinnerVisible(boolean visible) {
        // create the progress bar on demand, so it's not in the view hierarchy unless it's used
        // A spinner already showing is kept, so one hide call removes it.
        if (visible && progress == null) {
            // Precondition: the first child of the content view is a RelativeLayout, since the new
            // bar's params are cast to that type.
            progress = new ProgressBar(this);
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            ViewGroup view = (ViewGroup) content.getChildAt(0);
            view.addView(progress);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else if (!visible && progress != null) {
            ((ViewGroup)progress.getParent()).removeView(progress);
            // Cleared so that a later hide call with nothing shown does nothing.
            progress = null;
        }
    }
}
