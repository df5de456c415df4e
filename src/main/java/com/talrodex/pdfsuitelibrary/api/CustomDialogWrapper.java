package com.talrodex.pdfsuitelibrary.api;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;

/**
 * Gives a shown dialog's texts and buttons the app's typeface.
 */
public class CustomDialogWrapper {

    public static void updateDialogFonts(Dialog dialog) {
        try {
            Typeface typeface = PDFSuiteLibraryApplication.getInstance().getTextViewTypeface();
            if (typeface != null && dialog.getWindow() != null) {
                updateFonts(dialog.getWindow().getDecorView(), typeface);
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    private static void updateFonts(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateFonts(group.getChildAt(i), typeface);
            }
        }
    }
}
