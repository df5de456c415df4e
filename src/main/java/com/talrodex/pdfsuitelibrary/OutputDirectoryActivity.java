/*
 * Shows the output directory screen. onCreate picks either the newer fragment (above API 30) or
 * the older OutputDirectoryFragment from stored preferences, then registers on the shared event
 * bus and sets up the action bar. Two bus events feed back into it. A files-copied event makes the
 * newer fragment reload its root and contents. A setup-failed event stores the fallback preference
 * and swaps in the older fragment. The options menu picks a plain rate item, an in-app review
 * prompt or an animated rate view from stored counters, and onDestroy unregisters from the bus and
 * stops any animations it started.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aghajari.axanimation.AXAnimation;
import com.squareup.otto.Subscribe;
import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;

public class OutputDirectoryActivity extends PDFSuiteActivity implements View.OnClickListener {

    // Rate app feature
    private View mRateAppHeartView = null;
    /**
     * Both views are set only when onCreateOptionsMenu builds the animated rate action view, and
     * they stay null otherwise.
     */
    private View mRateAppTextView = null;
    /**
     * Each animation is paired with the view above it, and onDestroy clears a pair only when both
     * the view and its animation are non-null.
     */
    private AXAnimation mRateAppHeartViewAnimation = null;
    private AXAnimation mRateAppTextViewAnimation = null;
    /**
     * True when the "calling-action" extra equals "HomeScreenToolbar", or when reading the intent
     * threw; while true the menu shows only the plain rate item.
     */
    private boolean mTriggeredFromHomeScreenToolbar;

    /**
     * setupFragmentLayout nulls the newer fragment reference whenever it installs the older
     * fragment, so the event handlers can test that reference to know which fragment is shown.
     */
    OutputDirectoryFragment outputDirFragment;
    NewOutputDirectoryFragment mNewOutputDirectoryFragment;
    /**
     * Set from stored preferences in onCreate or by a setup-failed event; once true,
     * setupFragmentLayout installs the older fragment and the menu hides the change-directory item
     * even above API 30.
     */
    private boolean mShowOlderFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupFragmentLayout, which looks up the fragment container in this
        // layout.
        setContentView(R.layout.output_file_activity);

        // Check if app is > API30 and is still using old fragment UI
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            // Either stored flag forces the older fragment, and then checkOutputDirectory is
            // skipped.
            boolean bUseOldFragment = SharedPrefsUtils.getBooleanPref("use_old_fragment") || SharedPrefsUtils.getBooleanPref("use_internal_storage");
            if (bUseOldFragment) {
                mShowOlderFragment = true;
            } else {
                // Check whether output directory exists
                checkOutputDirectory();
            }
        }

        try {
            // Intent from Home Screen
            Intent intent = getIntent();
            String action = intent.getStringExtra("calling-action");
            // getStringExtra yields null when the extra is absent, and the null check keeps that
            // case from counting as a toolbar launch.
            mTriggeredFromHomeScreenToolbar = action != null && action.equals("HomeScreenToolbar");
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            // Any failure reading the intent is treated as a toolbar launch, which limits the menu
            // to the plain rate item.
            mTriggeredFromHomeScreenToolbar = true;
        }

        // Set up the output directory fragment
        setupFragmentLayout();

        // Register Event Bus
        PDFSuiteLibraryApplication.sEventBus.register(OutputDirectoryActivity.this);

        // Action Bar
        setupActionBar();
    }

    // Set up the output directory fragment
    private void setupFragmentLayout() {
        // Only adds a fragment when the layout contains the container view. It replaces any
        // fragment there, one restored after a restart or the one shown before a fallback.
        if (findViewById(R.id.output_dir_fragment) != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // Add the new fragment above API 30 unless the older one is requested
            if (PDFSuiteLibraryApplication.isAboveAPI30() && !mShowOlderFragment) {
                mNewOutputDirectoryFragment = new NewOutputDirectoryFragment();
                transaction.replace(R.id.output_dir_fragment, mNewOutputDirectoryFragment);
            } else {
                outputDirFragment = new OutputDirectoryFragment();
                // A newer fragment replaced here no longer takes the directory events.
                mNewOutputDirectoryFragment = null;
                transaction.replace(R.id.output_dir_fragment, outputDirFragment);
            }
            // commit only schedules the transaction, so the fragment's views are created after
            // this method returns.
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the cleanup so no bus events reach the activity while it tears down;
        // the two cleanup blocks after it each catch their own exceptions, so one failure does not
        // skip the other.
        super.onDestroy();

        // Unregister event bus
        PDFSuiteLibraryApplication.sEventBus.unregister(OutputDirectoryActivity.this);

        // Clean up
        try {
            SelectedFileEntryObjects.cleanSelectedFileEntryObjects();
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        // Stop and clear animation
        try {
            // Stop AXAnimation
            if (mRateAppHeartView != null && mRateAppHeartViewAnimation != null) {
                clearAXAnimation(mRateAppHeartView, mRateAppHeartViewAnimation);
            }
            if (mRateAppTextView != null && mRateAppTextViewAnimation != null) {
                clearAXAnimation(mRateAppTextView, mRateAppTextViewAnimation);
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    /**
     * Cancels the animation, then detaches it from the view and drops its listeners and target, so
     * the endlessly repeating heart pulse does not keep running against the view.
     */
    private void clearAXAnimation(View v, AXAnimation animation) {
        animation.cancel();
        AXAnimation.clear(v);
        animation.clearAnimatorListeners();
        animation.clearTargetView();
    }

    // Set up the action bar
    private void setupActionBar() {
        // Relies on the activity theme providing an action bar; getSupportActionBar returns null
        // when there is none.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TypefaceTextUtils.getSpannableString("Output"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes this activity instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.rate_us) {
            // Rate the app
            GeneralUtils.rateApp(this);
            PDFSuiteLibraryApplication.getInstance().trackEvent("RateApp_output_dir_menu");
        } else if (itemId == R.id.change_directory) {
            // This item is visible only above API 30 with the newer fragment, as set in
            // onCreateOptionsMenu.
            openDirectoryPickerSimple();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.output_directory_menu, menu);
        try {
            // Uses the same test as setupFragmentLayout, so change-directory shows only while the
            // newer fragment is in use.
            if (!PDFSuiteLibraryApplication.isAboveAPI30() || mShowOlderFragment) {
                MenuItem changeDirItem = menu.findItem(R.id.change_directory);
                changeDirItem.setVisible(false);
            }

            // Show rate app heart animation
            MenuItem rateAppMenuItem = menu.findItem(R.id.rate_us);
            MenuItem rateAppFancyMenuItem = menu.findItem(R.id.rate_us_fancy);
            boolean bRateMeClicked = SharedPrefsUtils.getBooleanPref("RateMeClicked");
            boolean bInAppReviewShown = SharedPrefsUtils.getBooleanPref("inAppRateMeShown");
            // A count of zero, a toolbar launch or an earlier rate click all lead straight to the
            // plain rate item with no prompt.
            int sOperationCount = SharedPrefsUtils.getIntValue("successfulOperationCount");
            if (mTriggeredFromHomeScreenToolbar || sOperationCount < 1 || bRateMeClicked) {
                rateAppFancyMenuItem.setVisible(false);
                rateAppMenuItem.setVisible(true);
            } else {
                try {
                    // Once the review has been shown, counts 3, 6, 9 qualify; before that, counts
                    // 4, 8, 12 do. For example, a count of 8 with bInAppReviewShown false gives 8
                    // % 4 == 0, so the review is requested, while a count of 6 gives 2 and falls
                    // through to the animated item.
                    boolean enableInAppReview = (bInAppReviewShown && (sOperationCount % 3 == 0))
                            || (!bInAppReviewShown && (sOperationCount % 4 == 0));
                    // Samsung and Amazon devices never get the in-app review and fall into the
                    // branches below.
                    if (enableInAppReview && !GeneralUtils.isSamsung() && !GeneralUtils.isAmazon()) {
                        GeneralUtils.showInAppReview(this);
                        rateAppMenuItem.setVisible(true);
                        rateAppFancyMenuItem.setVisible(false);
                    } else if (!bInAppReviewShown) {
                        rateAppMenuItem.setVisible(false);
                        rateAppFancyMenuItem.setVisible(true);

                        // With an action view set, taps go to the view's click listener, so this
                        // activity's onClick handles them instead of onOptionsItemSelected.
                        rateAppFancyMenuItem.setActionView(R.layout.rate_app_menu);
                        View view = rateAppFancyMenuItem.getActionView();
                        view.setOnClickListener(this);

                        mRateAppHeartView = view.findViewById(R.id.rate_app_heart);
                        mRateAppHeartView.setAlpha(0f);
                        // The heart fades in over 2000 ms. A second section then pulses its scale
                        // through 1.0, 1.1, 1.2 and 1.1 every 800 ms and repeats without end
                        // (repeatCount -1), which is why onDestroy cancels it.
                        mRateAppHeartViewAnimation = AXAnimation.create().duration(2000).alpha(1.0f)
                            .nextSection().duration(800).repeatCount(-1)
                                .scale(1.0f, 1.1f, 1.2f, 1.1f);
                        mRateAppHeartViewAnimation.start(mRateAppHeartView);

                        mRateAppTextView = view.findViewById(R.id.rate_app_text);
                        mRateAppTextView.setAlpha(0f);
                        // The text only fades in once and has no repeating section.
                        mRateAppTextViewAnimation = AXAnimation.create().duration(2000).alpha(1.0f);
                        mRateAppTextViewAnimation.start(mRateAppTextView);
                    } else {
                        rateAppFancyMenuItem.setVisible(false);
                        rateAppMenuItem.setVisible(true);
                    }
                } catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                    // On any failure in this branch the menu falls back to the plain rate item.
                    rateAppFancyMenuItem.setVisible(false);
                    rateAppMenuItem.setVisible(true);
                }
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        // Returns true even when the setup above threw, so the inflated menu is still displayed.
        return true;
    }

    /*
     * EVENT BUS SUBSCRIBERS
     * ==================================================================
     */

    @Subscribe
    public void onDirectoryFilesCopied(final onDirectoryFilesCopiedEvent event) {
        // Posting to the UI thread lets the event be delivered from any thread before the fragment
        // is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event is ignored while the older fragment is shown, because
                // setupFragmentLayout nulls this reference in that case.
                if (mNewOutputDirectoryFragment == null) {
                    return;
                }
                mNewOutputDirectoryFragment.initDirectoryRoot();
                mNewOutputDirectoryFragment.refreshDirectoryContents();
                if (event != null && event.mShowToast) {
                    PDFSuiteLibraryApplication.getInstance().showToast("Output directory created");
                }
            }
        });
    }

    public static class onDirectoryFilesCopiedEvent {
        /**
         * Tells the handler whether to show the "Output directory created" toast after the
         * refresh.
         */
        public boolean mShowToast;
        public onDirectoryFilesCopiedEvent(boolean showToast) {
            mShowToast = showToast;
        }
    }

    @Subscribe
    public void onDirectorySetupFailedEvent(onDirectorySetupFailedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mShowOlderFragment = true;
                    SharedPrefsUtils.setBooleanPref("use_old_fragment", true);
                    setupFragmentLayout();
                } catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Carries no data; its type alone signals the failure.
     */
    public static class onDirectorySetupFailedEvent {
    }

    @Override
    public void onClick(View v) {
        // Rate the app
        GeneralUtils.rateApp(this);
        PDFSuiteLibraryApplication.getInstance().trackEvent("RateApp_fancy_button");
    }
}
