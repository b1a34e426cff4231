/*
 * Supplies a two-page pager in which each page is a new BotTabListFragment whose arguments carry
 * "fragment_type" 0 or 1. Page titles come from the explore and mybots strings, looked up through
 * the context given to the constructor.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.BotTabListFragment;

public class TabAdapter extends FragmentPagerAdapter {
    /**
     * This field is public and mutable, and getCount returns it, but getItem and getPageTitle
     * handle only positions 0 and 1 and return null for any other position.
     */
    public int totalTabs = 2;

    private Context myContext;

    public TabAdapter(@NonNull FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        myContext = context;
    }

    @Override
    public int getCount() {
        return totalTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each position n gets fragment_type n, so the page index and the argument always match.
        switch (position) {
            case 0:
                Fragment frag1 = new BotTabListFragment();
                Bundle b = new Bundle();
                b.putInt("fragment_type", 0);
                frag1.setArguments(b);
                return frag1;
            case 1:
                Fragment frag2 = new BotTabListFragment();
                Bundle b2 = new Bundle();
                b2.putInt("fragment_type", 1);
                frag2.setArguments(b2);
                return frag2;
        }
        return null;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // generate title based on item position
        switch (position) {
            case 0:
                return myContext.getString(R.string.explore);
            case 1:
                return myContext.getString(R.string.mybots);
        }
        return null;
    }
}
