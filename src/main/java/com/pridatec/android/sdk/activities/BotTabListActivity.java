package com.pridatec.android.sdk.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.TabAdapter;

/**
 * The bot catalogue: "Explore" and "My bots" tabs (TabAdapter pages of BotTabListFragment). The
 * toolbar is the action bar, so the shown page's search menu appears in it.
 */
public class BotTabListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bot_tab_list);

        Toolbar toolbar = findViewById(R.id.bot_tab_toolbar);
        setSupportActionBar(toolbar);

        // only the page on screen is resumed, so only its search menu is shown
        ViewPager viewPager = findViewById(R.id.bot_tab_pager);
        viewPager.setAdapter(new TabAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, this));

        TabLayout tabLayout = findViewById(R.id.bot_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
}
