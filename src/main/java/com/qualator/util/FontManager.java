package com.qualator.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Managed font Medium, Bold, Book
 *
 */
public class FontManager {

    public final Typeface medium;
    public final Typeface bold;
    public final Typeface book;

    public static FontManager INSTANCE;

    /**
     * Weak references let ignored views be garbage-collected. clearCache drops the references that
     * have been cleared.
     */
    private final LinkedList<WeakReference<Object>> ignoredTextViews = new LinkedList<WeakReference<Object>>();

    public FontManager(AssetManager assets) {
        medium = Typeface.createFromAsset(assets, "fonts/FreightSans-Medium.ttf");
        bold = Typeface.createFromAsset(assets, "fonts/FreightSans-Bold.ttf");
        book = Typeface.createFromAsset(assets, "fonts/FreightSans-Book.ttf");
    }

    /**
     * Overrides {@link android.widget.TextView}s to have the custom fonts, skipping views that are in the
     * ignored list. Each view that gets a font is added to the ignored list.
     * This method should be called from the root view.
     *
     * @param view The top level view.
     */
    public void applyCustomFont(View view) {
        // Bold maps to bold, normal to medium, and no typeface to book. Italic and bold-italic
        // views keep their typeface. Every TextView reached is added to the ignored list, so later
        // calls on the same tree skip it.
        applyToAllViews(view, new F<View, Void>() {
            @Override
            public Void call(View arg) {
                if (arg instanceof TextView) {
                    // Compares by identity with a linear scan, so the cost grows with the list
                    // until clearCache runs.
                    for (WeakReference<Object> ignored : ignoredTextViews) {
                        Object o = ignored.get();
                        if (o == arg) {
                            return null;
                        }
                    }

                    // Set anti-aliasing and subpixel flags for the text
                    TextView v = (TextView) arg;
                    v.setPaintFlags(v.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                    Typeface typeface = v.getTypeface();
                    if (typeface != null) {
                        int style = typeface.getStyle();
                        if (style == Typeface.BOLD) {
                            v.setTypeface(bold);
                        } else if (style == Typeface.NORMAL) {
                            v.setTypeface(medium);
                        }
                    } else {
                        v.setTypeface(book);
                    }

                    addToIgnoredViews(v);
                }
                return null;
            }
        });
    }

    /**
     * Adds any view to the ignored views that would not be affected by the fonts. A weak reference is kept.
     *
     * @param view The view to ignore.
     */
    public void addToIgnoredViews(Object view) {
        ignoredTextViews.add(new WeakReference<Object>(view));
    }

    /**
     * Clears dead references to the views.
     */
    public void clearCache() {
        LinkedList<WeakReference<Object>> toRemove = new LinkedList<WeakReference<Object>>();
        for (WeakReference<Object> ignored : ignoredTextViews) {
            if (ignored.get() == null) {
                toRemove.add(ignored);
            }
        }
        // Removal happens after the loop because changing the LinkedList during the for-each would
        // throw ConcurrentModificationException.
        ignoredTextViews.removeAll(toRemove);
    }

    /* * * * * * * * * * * * *
     * Helper Methods
     * * * * * * * * * * * * */

    /**
     * Recursively applies a function on a view. If the view is a {@link android.view.ViewGroup} the
     * function is applied on all the children of the group.
     */
    public static void applyToAllViews(View view, F<View, Void> fn) {
        // fn runs only on leaf views, never on a ViewGroup itself. Recursion depth equals the
        // depth of the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                applyToAllViews(child, fn);
            }
        } else {
            fn.call(view);
        }
    }
}
