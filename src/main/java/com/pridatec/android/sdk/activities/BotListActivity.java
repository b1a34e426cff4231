package com.pridatec.android.sdk.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.BotListFragment;

/**
 * Hosts BotListFragment, the list of bots opened from the grid's "add bot" cell.
 */
public class BotListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bot_list);

        Toolbar toolbar = findViewById(R.id.bot_list_toolbar);
        setSupportActionBar(toolbar);

        // a re-created activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bot_list_container, new BotListFragment())
                    .commit();
        }
    }
}
