/*
 * Shows one of four static layouts, chosen by the "page" argument, with no behaviour of its own.
 */
package com.qualator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualator.R;

public class MainFragment extends BaseFragment {

    public static final int[] PAGES = {  R.layout.frag_main_1,
                                        R.layout.frag_main_2,
                                        R.layout.frag_main_3,
                                        R.layout.frag_main_4};

    private int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the page is 0. A page outside 0 to 3 makes onCreateView throw
        // ArrayIndexOutOfBoundsException.
        page = getArguments() == null ? 0 : getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGES[page], container, false);
    }

}
