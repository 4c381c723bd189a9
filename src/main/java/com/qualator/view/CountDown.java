/*
 * Vertical layout on a countdown background, with a caption above a large number, both sized in
 * pixels from styled attributes. showNumber sets the number and makes the whole view visible.
 */
package com.qualator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualator.R;

public class CountDown extends LinearLayout {

    private final TextView text;
    private final TextView number;

    public CountDown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.countdown);

        // R.dimen.dp is used as a pixel factor for the defaults: with a factor of 2, textSize
        // defaults to 32 px and numberSize to 94 px.
        float dp = getResources().getDimension(R.dimen.dp);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CountDown, defStyle, 0);
        int textSize = ta.getDimensionPixelSize(R.styleable.CountDown_textSize, (int) (16 * dp));
        int numberSize = ta.getDimensionPixelSize(R.styleable.CountDown_numberSize, (int) (47 * dp));
        ta.recycle();

        text = new TextView(context);
        text.setTextColor(getResources().getColor(android.R.color.white));
        // COMPLEX_UNIT_PX keeps the size in pixels as read; the one-argument setTextSize would
        // treat it as sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        text.setText(R.string.record_in);
        text.setPadding(0, (int) (6 * dp), 0, 0);
        text.setGravity(Gravity.CENTER);
        addView(text);

        number = new TextView(context);
        number.setTextColor(getResources().getColor(android.R.color.white));
        number.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
        number.setText(android.R.string.unknownName);
        number.setGravity(Gravity.CENTER);
        addView(number);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void showNumber(String text) {
        // Replaces any typeface set on the number before each new value.
        this.number.setTypeface(Typeface.DEFAULT);
        this.number.setText(text);
        setVisibility(VISIBLE);
    }
}
