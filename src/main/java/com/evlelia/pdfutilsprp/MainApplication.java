/*
 * Application object that loads the custom font at start-up. Outside debug mode it sends analytics
 * events and exceptions to Firebase. It keeps a count of successful operations in shared
 * preferences. In debug mode mFirebaseAnalytics stays null, and that null is what makes trackEvent
 * skip Firebase.
 */
package com.evlelia.pdfutilsprp;

import android.graphics.Typeface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.SharedPrefsUtils;

public class MainApplication extends PDFSuiteLibraryApplication {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FontUtils.setDefaultFont(this, "roboto_light.ttf");
            if (isDebugMode()) {
                mFirebaseAnalytics = null;
                printMemoryUsage();
            } else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Typeface getTextViewTypeface() {
        return FontUtils.sTextViewTypeface;
    }

    @Override
    public String getAppName() {
        return "PDF Utils";
    }

    @Override
    public String getAppNameForEmail() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public void trackEvent(String eventName) {
        try {
            // Spaces become underscores before the event is logged, so Web to PDF is sent as
            // Web_to_PDF.
            eventName = eventName.replaceAll(" ", "_");
            PDFSuiteLibraryApplication.log("event = " + eventName);
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void trackException(Throwable throwable) {
        try {
            if (!isDebugMode()) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void increaseOperationsCount() {
        int operationsCount = SharedPrefsUtils.getIntValue("successfulOperationCount");
        // A stored value of -1 is read as no count, so the first call stores 1.
        if (operationsCount == -1) {
            operationsCount = 0;
        }
        operationsCount++;

        SharedPrefsUtils.setIntValue("successfulOperationCount", operationsCount);
    }

    @Override
    public void reduceOperationsCount() {
        // Stores -2. The next increase reads -2 as a real value and stores -1, and the one after
        // that treats -1 as no count and stores 1.
        SharedPrefsUtils.setIntValue("successfulOperationCount", -2);
    }

    private void printMemoryUsage() {
    }
}
