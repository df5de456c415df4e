/*
 * Builds the settings panel. onCreateView inflates the layout, shows the package version name, and
 * registers this fragment as the single click listener for the version, contact, privacy and rate
 * rows; onClick then branches on the view id. When isAboveAPI30 is true, a photo-picker checkbox
 * shows the USE_CUSTOM_IMAGE_PICKER preference inverted and onCheckedChanged writes the inverse
 * back. Otherwise that row is hidden. Tapping the version row four times while no output
 * DocumentFile directory exists turns on the internal-storage preference.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Counts version-row taps made while no output DocumentFile directory exists. Any tap made
     * while such a directory exists resets it to 0.
     */
    private int mVersionCodeClickCount = 0;
    private View mVersionInfoLayout;
    private View mContactUsView;
    private View mPrivacyPolicyView;
    private View mRateUsView;
    private CheckBox mUseCustomPhotoPicker;
    private View mPhotoPickerLayout;

    public SettingsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so no layout params come from the container;
        // the fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.settings_fragment_layout, null);
        mVersionInfoLayout = rootView.findViewById(R.id.versionInfoLayout);
        mContactUsView = rootView.findViewById(R.id.contactUs);
        mPrivacyPolicyView = rootView.findViewById(R.id.privacyPolicy);
        mRateUsView = rootView.findViewById(R.id.rateUs);
        mUseCustomPhotoPicker = rootView.findViewById(R.id.use_system_image_picker);
        mPhotoPickerLayout = rootView.findViewById(R.id.photoPickerLayout);

        String versionName = getVersionInfo();
        // getVersionInfo returns null when the lookup fails. In that case the version TextView
        // keeps whatever text the layout gives it.
        if (versionName != null)
        {
            TextView versionInfoTextView = rootView.findViewById(R.id.versionInfo);
            versionInfoTextView.setText("App Version" + " - " + versionName);
        }

        mVersionInfoLayout.setOnClickListener(this);
        mContactUsView.setOnClickListener(this);
        mPrivacyPolicyView.setOnClickListener(this);
        mRateUsView.setOnClickListener(this);
        if (PDFSuiteLibraryApplication.isAboveAPI30())
        {
            boolean useCustomImagePicker = SharedPrefsUtils.getBooleanPref(SharedPrefsUtils.USE_CUSTOM_IMAGE_PICKER);
            // A checked box means the system picker is used, so the stored flag is the opposite: a
            // stored true (custom picker) leaves the box unchecked. The listener is attached after
            // setChecked, so setting the initial state does not write the preference back.
            mUseCustomPhotoPicker.setChecked(!useCustomImagePicker);
            mUseCustomPhotoPicker.setOnCheckedChangeListener(this);
            try
            {
                // Any failure while tinting is swallowed; the tint only changes how the box looks,
                // and the box works without it.
                mUseCustomPhotoPicker.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue_btn_bg_pressed_color)));
            } catch (Exception e)
            {

            }
        } else
        {
            mPhotoPickerLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    private String getVersionInfo() {
        String versionName = null;
        try {
            // Any exception is caught and yields null, including the NullPointerException thrown
            // when the fragment has no activity.
            versionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        return versionName;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.contactUs) {
            contactUs();
        } else if (id == R.id.privacyPolicy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/"));
            startActivity(browserIntent);
        } else if (id == R.id.rateUs) {
            GeneralUtils.rateApp(getActivity());
            PDFSuiteLibraryApplication.getInstance().trackEvent("RateApp_settings_menu");
        } else if (id == R.id.versionInfoLayout) {
            // Taps only count while getOutputDirectoryDocumentFile returns null; a tap made while
            // a directory is set starts the count over.
            if (FileBrowserUtils.getOutputDirectoryDocumentFile() == null) {
                mVersionCodeClickCount++;
            } else {
                mVersionCodeClickCount = 0;
            }
            // The check is for exactly 4, so the fourth tap stores the preference and shows the
            // toast once. Taps five and six raise the count past 4 and do nothing more.
            if (mVersionCodeClickCount == 4) {
                SharedPrefsUtils.setBooleanPref(SharedPrefsUtils.USE_INTERNAL_STORAGE, true);
                PDFSuiteLibraryApplication.getInstance().showToast("Using app internal memory");
            }
        }
    }

    public void contactUs() {
        try {
            // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mail
            // addresses, and the subject is set before the chooser opens.
            Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "support@mail.example", null));
            String versionName = null;
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String appName = PDFSuiteLibraryApplication.getInstance().getAppNameForEmail();
            // When the version is known, it follows the app name in parentheses in the subject;
            // otherwise the subject is just the app name.
            if (versionName == null) {
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName);
            } else {
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName + " (" + versionName + ")");
            }
            // Any exception in this method is caught and ignored, so a failed launch leaves the
            // settings screen as it was.
            startActivity(Intent.createChooser(i, getString(R.string.email_heading)));
        } catch (Exception e) {

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box is checked for the system picker, so the preference stores the inverse, matching
        // how onCreateView reads it.
        SharedPrefsUtils.setBooleanPref( SharedPrefsUtils.USE_CUSTOM_IMAGE_PICKER, !isChecked);
    }
}
