package com.qualator.view;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.qualator.R;

/**
 * A play or pause button centred over a screen's layout.
 */
public class PlayButton extends ImageButton {

    public PlayButton(Context context) {
        super(context);
        setBackgroundResource(android.R.color.transparent);
        setPlay(true);
    }

    public void initialize(RelativeLayout layout) {
        layout.addView(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * @param play true shows play, false shows pause.
     */
    public void setPlay(boolean play) {
        setImageResource(play ? R.drawable.play : R.drawable.pause);
    }
}
