package com.qualator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.qualator.R;

/**
 * A Text view that supports a 'read more' feature so that you can limit the text that is initially
 * displayed and then click to display the full text.
 */
public class ExpandableTextView extends TextView implements View.OnTouchListener {

    /* * * * * * * * * * * * *
     * Instance variables
     * * * * * * * * * * * * */

    private TextView.BufferType bufferType;
    /**
     * Defaults used when the styled attributes are absent.
     */
    private int trimmedLines = 2;
    private int arrowRes = R.drawable.question_arrow;
    private CharSequence originalText;
    private final String ellipsis = "...";
    private OnToggleExpandListener onExpandListener;

    private boolean initialized = false;
    private boolean trim = true;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, defStyle, 0);
        this.arrowRes = ta.getResourceId(R.styleable.ExpandableTextView_arrow, arrowRes);
        this.trimmedLines = ta.getInteger(R.styleable.ExpandableTextView_trimmedLines, trimmedLines);
        ta.recycle();

        setOnTouchListener(this);

        // Takes the text the superclass constructor already set, so the untrimmed source matches
        // the XML text.
        originalText = getText();
    }

    /**
     * Attaches this view to the window, we then create an OnGlobalLayoutListener on the view to wait
     * for the layout to complete, which gives us the width of the view so we can calculate the
     * number of characters it can display.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        // If the observer is dead, no listener is added and initialized stays false, so the text
        // is never trimmed.
        if (!viewTreeObserver.isAlive()) {
            return;
        }
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Removes itself so this runs once after the first layout. Trimming waits for it
                // because getWidth is 0 before layout.
                viewTreeObserver.removeGlobalOnLayoutListener(this);
                initialized = true;
                setTrim(trim);
            }
        });
    }

    /**
     * Iterates over all the lines specified and finds the index of the string we want to display.
     *
     * @return The maximum length of the string we can display.
     */
    private int getMaxLength() {
        // Adds up how many characters fit on each line by width, ignoring word breaks. For
        // example, 20 characters per line, 2 lines and 50 characters of text give 40. The loop
        // stops early once the whole text fits.
        int index = 0;
        for (int i = 0; i < this.trimmedLines; i++) {
            String substring = this.originalText.subSequence(index, originalText.length()).toString();
            int lineLength = getPaint().breakText(
                    substring,
                    true,
                    getWidth() - getPaddingLeft() - getPaddingRight(),
                    null);
            index += lineLength;
            if (index == this.originalText.length()) {
                break;
            }
        }
        return index;
    }

    private boolean multiline() {
        return (getMaxLength() < this.originalText.length());
    }

    public boolean trimming() {
        return this.trim && multiline();
    }

    /**
     * @return The text to display, either trimmed using an ellipsis or the original text.
     */
    private CharSequence getDisplayableText() {
        if (trimming() && this.initialized) {
            // Reserves one ellipsis per trimmed line. From the example above, 40 - 3 * 2 = 34
            // characters, plus "..." gives 37.
            int len = getMaxLength() - this.ellipsis.length() * this.trimmedLines;
            return new SpannableStringBuilder(this.originalText, 0, len).append(ellipsis);
        }
        return this.originalText;
    }

    /**
     * Explicitly handle touch events so that we get clicks for the whole view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        // Toggles once per press, on ACTION_DOWN. Consuming it keeps the rest of the gesture on
        // this view.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            toggle();
            handled = true;
        }
        return handled;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Only the untrimmed text is stored here. super.setText is called just from setTrim, so
        // getText returns the displayed and possibly shortened copy. Null clears it, as in TextView.
        this.originalText = text == null ? "" : text;
        this.bufferType = type;
        setTrim(this.trim);
    }

    /**
     * Set whether to trim the text or not.
     *
     * @param trim
     */
    public void setTrim(boolean trim) {
        boolean lastTrim = this.trim;
        this.trim = trim;
        // The arrow shows only while the text is actually shortened. The listener fires only when
        // the trim flag changes, with expanded = !trim.
        super.setText(getDisplayableText(), this.bufferType);
        if (trimming()) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.arrowRes);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (this.onExpandListener != null && lastTrim != trim) {
            this.onExpandListener.onExpand(this, !trim);
        }
    }

    public void toggle() {
        // Does nothing when the whole text fits within trimmedLines.
        if (multiline()) {
            setTrim(!trim);
        }
    }

    /**
     * Set the text to display. This runs #setText so use this in place of setText();
     * CharSequence text
     */
    public void setOriginalText(CharSequence text) {
        // Reuses the last buffer type.
        setText(text, this.bufferType);
    }

    public void setOnExpandListener(OnToggleExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    /**
     * Interface to listen for state change (expanded or collapsed)
     */
    public interface OnToggleExpandListener {
        public void onExpand(ExpandableTextView view, boolean expanded);
    }
}
