/*
 * Checks the settings screen, the rate entry and what a tool does when it fails, starting from the
 * home screen that JobTestBase opens before each test. On the settings screen it checks the
 * version label, the contact and privacy links, the picker checkbox and a repeated tap that turns
 * on internal storage, which the output directory screen then reflects.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evlelia.pdfutilsprp.BuildConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.Host;

/** Settings, rating the app, and the failure report. */
public class AppScreensJobTest extends JobTestBase {
    @Test
    public void settingsShowVersionContactPrivacyPickerBoxAndInternalStorage() throws Exception {
        shadowOf(mHome).clickMenuItem(R.id.settings);
        SettingsActivity settings = next(mHome);
        // A second settings screen is recreated as on rotation; exactly one fragment must sit in
        // the container afterwards, so recreation must not add a duplicate.
        SettingsActivity turned = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertEquals(1, fragmentsIn(turned, R.id.settings_fragment));
        assertEquals("App Version - " + BuildConfig.VERSION_NAME, ((TextView) settings.findViewById(R.id.versionInfo)).getText().toString());

        settings.findViewById(R.id.contactUs).performClick();
        // The started intent carries the email intent in EXTRA_INTENT, as a chooser does; its
        // scheme-specific part is the address.
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
        settings.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        CheckBox systemPicker = settings.findViewById(R.id.use_system_image_picker);
        assertTrue(systemPicker.isChecked());
        systemPicker.performClick();
        // The new setting is waited for instead of asserted at once, so the looper has time to
        // apply the change.
        waitFor("the picker setting", () -> !MultiImageToPDFActivity.showSystemImagePicker());

        // Four taps on the version row turn on the internal-storage setting that is checked next.
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.versionInfoLayout).performClick();
        }
        waitFor("internal storage", () -> SharedPrefsUtils.getBooleanPref(SharedPrefsUtils.USE_INTERNAL_STORAGE));
        shadowOf(mHome).clickMenuItem(R.id.show_output_directory);
        assertNotNull(((OutputDirectoryActivity) next(mHome)).outputDirFragment);
    }

    @Test
    public void rateOpensTheStoreListing() {
        shadowOf(mHome).clickMenuItem(R.id.rate_us);
        Intent store = shadowOf(mHome).getNextStartedActivity();
        // The expected store URI is built from the application id.
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), store.getData());
    }

    @Test
    public void aFailedToolOffersAnEmailAndLeavesNoPartialOutput() throws Exception {
        File folder = new File(Host.STORAGE, "Outputs");
        // Points output at an empty Outputs folder in storage and closes that screen, so the count
        // below sees only this tool's files.
        OutputJobTest.chooseOutputFolder(this, folder).finish();
        WebToPDFActivity web = (WebToPDFActivity) tapTile("Web to PDF");
        // The address names a page that is missing on the local host, so the download fails.
        type(web, R.id.website_name, "http://localhost/missing.html");
        web.findViewById(R.id.dialog_okButton).performClick();
        waitFor("the failure report", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        // Zero files means the failed run left no partial output behind.
        assertEquals(0, folder.list().length);
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.dialog_okButton).performClick();
        // OK on the report starts a chooser around an ACTION_SENDTO email whose subject names the
        // tool, and the tool then finishes.
        Intent email = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Website to PDF", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(web.isFinishing());
    }
}
