/*
 * Hosts the settings screen. onCreate inflates the activity layout, gives the action bar an Up
 * button and a styled title, and then puts a new SettingsFragment into the settings_fragment
 * container. Choosing Up finishes the activity.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;

public class SettingsActivity extends PDFSuiteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base activity's onCreate must run before setContentView and the action bar lookup,
        // because the support action bar is only available after the activity is set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_layout);
        setupActionBar();
        setupFragmentLayout();
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is passed as the SpannableString built by TypefaceTextUtils rather than as a
        // plain string, so any spans it carries reach the action bar.
        SpannableString spannable = TypefaceTextUtils.getSpannableString("Settings");
        actionBar.setTitle(spannable);
    }

    private void setupFragmentLayout() {
        // The fragment is added only when the inflated layout contains the settings_fragment
        // container. It replaces the one restored after a restart.
        if (findViewById(R.id.settings_fragment) != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SettingsFragment detailFragment = new SettingsFragment();
            transaction.replace(R.id.settings_fragment, detailFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id){
            // The Up button finishes this activity, which returns the user to whatever screen
            // started it.
            case android.R.id.home:{
                finish();
                break;
            }
        }
        return false;
    }
}
