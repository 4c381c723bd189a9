/*
 * Shows one of seven tooltip pages, picked by the "page" argument. Pages 1, 2, 4 and 5 get an
 * ITooltipFragmentAdapter that is initialised on the new view and released in onStop. Pages 3 and
 * 7 wire click handlers directly and page 6 is layout only; these three keep the no-op DEFAULT
 * adapter. onSelected lets a caller pass selection on to the checklist page's adapter.
 */
package com.qualator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualator.R;
import com.qualator.activity.BaseActivity;
import com.qualator.api.APIClient;

public class TooltipFragment extends BaseFragment {

    public static final int[] PAGES = {  R.layout.frag_tooltip_1,
                                        R.layout.frag_tooltip_2,
                                        R.layout.frag_tooltip_3,
                                        R.layout.frag_tooltip_4,
                                        R.layout.frag_tooltip_5,
                                        R.layout.frag_tooltip_6,
                                        R.layout.frag_tooltip_7 };

    private int page;

    /**
     * Starts as the no-op DEFAULT, so onStop and initialize can run on every page without null
     * checks.
     */
    private ITooltipFragmentAdapter tooltipFragmentAdapter = ITooltipFragmentAdapter.DEFAULT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean page 0; the index must be 0 to 6.
        page = getArguments() == null ? 0 : getArguments().getInt("page");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is released when the fragment stops; if the view is rebuilt, onCreateView
        // assigns a fresh one.
        tooltipFragmentAdapter.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(PAGES[page], container, false);

        // Switches on the layout id rather than the index, so reordering PAGES keeps each page's
        // behaviour.
        switch (PAGES[page]) {
            case R.layout.frag_tooltip_1 : {
                tooltipFragmentAdapter = new TooltipFragmentWelcomAdapter(container);
                break;
            }

            case R.layout.frag_tooltip_2 : {
                tooltipFragmentAdapter = new TooltipFragmentTutorialAdapter(container);
                break;
            }

            case R.layout.frag_tooltip_3: {
                v.findViewById(R.id.checklist).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewPager)container).setCurrentItem(((ViewPager)container).getCurrentItem() + 1);
                    }
                });
                break;
            }

            case R.layout.frag_tooltip_4: {
                tooltipFragmentAdapter = new TooltipFragmentChecklistAdapter();
                break;
            }

            case R.layout.frag_tooltip_5: {
                tooltipFragmentAdapter = new TooltipFragmentTimerAdapter();
                break;
            }

            case R.layout.frag_tooltip_7: {
                v.findViewById(R.id.take_interview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APIClient.getAndHandleQuestion(1, true, (BaseActivity) getActivity(), v);
                    }
                });
                break;
            }
        }

        // Runs for every page, including those still holding DEFAULT, where it does nothing.
        tooltipFragmentAdapter.initialize(this, v);
        return v;
    }

    public void onSelected() {
        // Only the checklist page reacts; other pages ignore selection.
        if (tooltipFragmentAdapter instanceof TooltipFragmentChecklistAdapter) {
            ((TooltipFragmentChecklistAdapter) tooltipFragmentAdapter).onSelected();
        }
    }

    public static interface ITooltipFragmentAdapter {

        public static final ITooltipFragmentAdapter DEFAULT =  new ITooltipFragmentAdapter() {

            @Override
            public void release() {

            }

            @Override
            public void initialize(Fragment f, View v) {

            }
        };

        public void initialize(final Fragment f, View v);
        public void release();
    }

}
