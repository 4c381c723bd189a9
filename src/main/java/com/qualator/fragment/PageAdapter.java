/*
 * Feeds a ViewPager a fixed number of pages, each a new instance of one fragment class that reads
 * its index from the "page" argument. Fragments are tracked in a SparseArray from instantiateItem
 * until destroyItem. getRegisteredFragment therefore returns null for a page the pager has not
 * built yet or has already torn down.
 */
package com.qualator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pages of one fragment class; each page's fragment gets its position as the "page" argument.
 * Keeps the fragments that are alive, so a page can reach its fragment once it is selected.
 */
public class PageAdapter extends FragmentPagerAdapter {

    private final Class<? extends Fragment> fragmentClass;
    private final int count;
    private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public PageAdapter(Class<? extends Fragment> fragmentClass, int count, FragmentManager fm) {
        super(fm);
        this.fragmentClass = fragmentClass;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor; any reflection failure is
            // rethrown unchecked, so building the page crashes.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Bundle args = new Bundle();
        args.putInt("page", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds instead of
        // calling getItem, so recording the fragment here catches both new and restored fragments.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the superclass tears the page down, so the fragment of a
        // destroyed page is no longer returned.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
