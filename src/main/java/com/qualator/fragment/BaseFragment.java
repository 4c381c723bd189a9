/*
 * Applies the custom font to the fragment's view each time it starts, so subclasses pick it up by
 * extending this class.
 */
package com.qualator.fragment;

import android.support.v4.app.Fragment;

import com.qualator.util.FontManager;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        FontManager.INSTANCE.applyCustomFont(getView());
    }

    protected BaseFragment getFragment() {
        return this;
    }

}
