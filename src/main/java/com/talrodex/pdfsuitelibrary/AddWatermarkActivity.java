/*
 * Lets the user put a text watermark on every page of the selected PDF, with a live bitmap preview
 * of the first rendered page. A background thread renders the base page bitmap, and every edit to
 * the text, angle, colour, size or opacity controls goes through initiatePreview, which waits 300
 * ms before drawing the stamped preview. On OK, the trimmed text and control values go to
 * WatermarkPDFAsyncTask. That task picks a font that can draw every character, then stamps each
 * page at its centre. Both the preview and the PDF scale the text by magicFactor, which is
 * computed once from the base bitmap width.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.documentfile.provider.CachedDocumentFile;

import com.colorseekbar.ColorSeekBar;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.zalvadex.RubberStamp;
import com.zalvadex.RubberStampConfig;
import com.zalvadex.RubberStampPosition;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Both the preview and the saved PDF read the same seek bars and mWatermarkAngle, so the two
 * outputs change together.
 */
public class AddWatermarkActivity extends SingleFileOperationActivity {

    /**
     * Holds the trimmed watermark text that okButtonClickListener set last; the background task
     * and the email text read it.
     */
    String mWatermarkString;
    /**
     * Holds the angle in degrees: -45, 0 or 45. It starts at 0 until a radio button is checked.
     */
    int mWatermarkAngle;

    EditText mWatermarkText;
    Activity mActivity;

    private ColorSeekBar mTextColorSeekBar;
    private ColorSeekBar mTextSizeSeekBar;
    private ColorSeekBar mAlphaSeekBar;

    private PDFRendererUtils mPDFRenderUtils;
    /**
     * Holds the rendered first page used as the preview canvas; it stays null until the background
     * thread finishes, and generatePreview does nothing while it is null.
     */
    private Bitmap mBaseBitmap;

    private ImageView mPreviewImageView;
    private RubberStamp mRubberStamp;

    private final String TEXT_SIZE = "textSize";
    private final String TEXT_COLOR = "textColor";
    private final String TEXT_OPACITY = "textOpacity";

    /**
     * Debounce window in milliseconds: only the last preview request within 300 ms is drawn.
     */
    long delay = 300;
    Handler handler = new Handler();


    /**
     * -1 means not computed yet; both generatePreview and okButtonClickListener compute it on
     * demand before they use it.
     */
    private int magicFactor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "watermarked", OUTPUT_FORMAT.PDF);

        setContentView(R.layout.watermark_pdf_layout);

        try {
            setupUI();

            mPDFRenderUtils = new PDFRendererUtils(mSelectedFile);

            mActivity = this;

            mRubberStamp = new RubberStamp(this);

            mPreviewImageView = findViewById(R.id.previewImageView);
            mWatermarkText = findViewById(R.id.watermarkEditText);

            mTextColorSeekBar = findViewById(R.id.textColorSeekBar);
            mTextSizeSeekBar = findViewById(R.id.textSizeSeekBar);
            mAlphaSeekBar = findViewById(R.id.alphaSeekBar);

            // Restores the three seek bar positions saved by onSaveInstanceState, using the same
            // keys.
            if (savedInstanceState != null) {
                mTextSizeSeekBar.setColorBarPosition(savedInstanceState.getInt(TEXT_SIZE));
                mTextColorSeekBar.setColorBarPosition(savedInstanceState.getInt(TEXT_COLOR));
                mAlphaSeekBar.setColorBarPosition(savedInstanceState.getInt(TEXT_OPACITY));
            }

            mBaseBitmap = null;

            // Page rendering happens off the main thread; when it finishes, initiatePreview posts
            // through the main-thread handler, so the preview is drawn on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBaseBitmap = generateBaseBitmap();

                    if (mBaseBitmap != null) {
                        initiatePreview();
                    }
                }
            }).start();

            RadioGroup watermarkAngleRadioGroup = (RadioGroup) findViewById(R.id.watermark_angle_radio_group);
            watermarkAngleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Any id other than the three known buttons falls back to 0 degrees.
                    if (checkedId == R.id.radio_minus45) {
                        mWatermarkAngle = -45;
                    } else if (checkedId == R.id.radio_45) {
                        mWatermarkAngle = 45;
                    } else if (checkedId == R.id.radio_0) {
                        mWatermarkAngle = 0;
                    } else
                        mWatermarkAngle = 0;

                    initiatePreview();
                }
            });

            mWatermarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the text does not refresh the preview, so the last stamped text
                    // stays on screen.
                    if (s.length() > 0) {
                        initiatePreview();
                    }
                }
            });

            // One listener serves all three seek bars, since any change needs only a redraw.
            ColorSeekBar.OnColorChangeListener onColorChangeListener = new ColorSeekBar.OnColorChangeListener() {
                @Override
                public void onColorChangeListener(int color, int colorBarPosition, int alphaBarPosition) {
                    initiatePreview();
                }
            };

            mTextColorSeekBar.setOnColorChangeListener(onColorChangeListener);
            mTextSizeSeekBar.setOnColorChangeListener(onColorChangeListener);
            mAlphaSeekBar.setOnColorChangeListener(onColorChangeListener);

        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            // If any setup step throws, the screen closes instead of staying half-built.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(TEXT_COLOR, mTextColorSeekBar.getColorBarPosition());
        outState.putInt(TEXT_OPACITY, mAlphaSeekBar.getColorBarPosition());
        outState.putInt(TEXT_SIZE, mTextSizeSeekBar.getColorBarPosition());
    }

    /**
     * The handler was created on the main thread, but runOnUiThread still makes sure
     * generatePreview touches views only on the UI thread.
     */
    private final Runnable generatePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generatePreview();
                }
            });
        }
    };

    private void initiatePreview() {
        // Removing the pending runnable first means rapid changes produce one redraw: three edits
        // within 300 ms give a single preview.
        handler.removeCallbacks(generatePreviewRunnable);
        handler.postDelayed(generatePreviewRunnable, delay);
    }

    private void generatePreview() {
        if (mBaseBitmap == null) {
            return;
        }

        // Computed lazily because it needs mBaseBitmap, which the null check above ensures is
        // present.
        if (magicFactor == -1) {
            calculateMagicFactor();
        }

        // Turns the opacity bar position into a 0–255 alpha: position 100 gives 255, and 40 gives
        // (int) 102.0 = 102.
        int alpha = (int) (mAlphaSeekBar.getColorBarPosition() * 2.55);

        int rotationAngle = mWatermarkAngle;

        // The preview gets the negated angle, while the PDF stamp uses mWatermarkAngle unchanged.
        // Choosing 45 therefore passes -45 to the bitmap stamp.
        rotationAngle = -1 * rotationAngle;

        RubberStampPosition stampPosition = RubberStampPosition.CENTER;

        // The preview text size is position × magicFactor × 0.667. For example, 20 × 7 × 0.667 =
        // 93.38, truncated to 93 px.
        RubberStampConfig config = new RubberStampConfig.RubberStampConfigBuilder()
                .base(mBaseBitmap)
                .alpha(alpha)
                .rotation(rotationAngle)
                .rubberStampPosition(stampPosition)
                .rubberStamp(mWatermarkText.getText().toString())
                .textColor(mTextColorSeekBar.getColor())
                .textShader(null)
                .textFont("fonts/Helvetica.ttf")
                .textSize((int) (mTextSizeSeekBar.getColorBarPosition() * magicFactor * 0.667))
                .build();

        // addStamp runs on the computation scheduler because getBitmap defers it until
        // subscription; only the resulting bitmap is delivered on the main thread. Errors are
        // dropped, so a failed render leaves the previous preview in place.
        getBitmap(mRubberStamp, config)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .single()
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap result) {
                        mPreviewImageView.setImageBitmap(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Derives a scale from the bitmap width and the width of "A" at 66 px in the bundled font, so
     * text size stays proportional to page resolution. Both divisions are integer: for a width of
     * 1200 and a glyph width of 40, 1200 / 40 = 30, then 30 / 4 = 7.
     */
    private void calculateMagicFactor() {
        try {
            Rect textBounds = new Rect();

            Paint mTextPaint = new Paint();

            mTextPaint.setAntiAlias(true);
            mTextPaint.setUnderlineText(false);
            mTextPaint.setTextSize(66f);

            mTextPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica.ttf"));

            mTextPaint.getTextBounds("A", 0, 1, textBounds);

            // Despite the variable name, this is the glyph's width, and it is the divisor below.
            int textHeight = textBounds.width();

            magicFactor = mBaseBitmap.getWidth() / textHeight;

            magicFactor = magicFactor / 4;

        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            // Any failure, such as the font asset not loading, falls back to a factor of 1 so
            // later multiplications still yield a usable size.
            magicFactor = 1;
        }
    }

    @Override
    protected void okButtonClickListener() {
        Editable watermarkTextRaw = mWatermarkText.getText();
        // Empty or whitespace-only text is rejected with a toast before any output target is
        // checked.
        if (watermarkTextRaw == null || watermarkTextRaw.toString() == null) {
            PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid watermark text");
            return;
        }

        String watermarkText = watermarkTextRaw.toString();

        if (watermarkText == null || watermarkText.trim().length() == 0) {
            PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid watermark text");
            return;
        }

        mWatermarkString = watermarkText.trim();

        // With neither an output path nor a document tag there is nowhere to write, so the click
        // is ignored without a message.
        if (mOutputFilePath == null && mOutputDocumentFileTag == null) {
            return;
        }

        int textSize = mTextSizeSeekBar.getColorBarPosition();
        // Opacity is read as the bar's value here, not its position; the task divides it by 100
        // for the PDF fill opacity.
        float textOpacity = mAlphaSeekBar.getColorBarValue();


        int color = mTextColorSeekBar.getColor();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Only the RGB channels are carried over; transparency comes from the opacity bar instead.
        harmony.java.awt.Color textColor = new harmony.java.awt.Color(red, green, blue);

        // Always false here, so the task always draws over page content and applies the opacity.
        boolean underContent = false;

        // OK can come before the first preview, which is what sets the text scale.
        if (magicFactor == -1) {
            calculateMagicFactor();
        }

        new WatermarkPDFAsyncTask(underContent, textSize, textOpacity, textColor).execute();
    }

    @Override
    public String getEmailSubject() {
        return "Add watermark";
    }

    @Override
    public String getEmailText() {
        return "Add Watermark to given file.\n" +
                "Watermark Text = " + mWatermarkString + "\n" +
                "WatermarkAngle = " + mWatermarkAngle;
    }

    /**
     * Observable.defer delays the addStamp call until subscription, so subscribeOn decides which
     * thread does the drawing.
     */
    public Observable<Bitmap> getBitmap(final RubberStamp rubberStamp, final RubberStampConfig config) {
        return Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.just(rubberStamp.addStamp(config));
            }
        });
    }

    /**
     * Returns the first page's bitmap only when the renderer, its file descriptor and at least one
     * page are all present. Otherwise the renderer is closed here and null is returned, which
     * leaves the preview blank.
     */
    public Bitmap generateBaseBitmap() {
        try {
            mPDFRenderUtils.openRenderer(mActivity);

            if (mPDFRenderUtils.getPDFRenderer() != null && mPDFRenderUtils.getFileDescriptor() != null
                    && mPDFRenderUtils.getPDFRenderer().getPageCount() > 0) {
                return mPDFRenderUtils.generatePageBitmap();
            }
            mPDFRenderUtils.closeRenderer();
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return null;
    }

    /**
     * Its constructor takes a snapshot of the control values, while the text, output target and
     * magicFactor are read from the activity's fields when it runs.
     */
    private class WatermarkPDFAsyncTask extends FileOpearationAsyncTask {

        private final boolean mUnderContent;
        private final int mTextSize;
        private final float mTextOpacity;
        private final harmony.java.awt.Color mTextColor;

        public WatermarkPDFAsyncTask(boolean underContent, int textSize, float textOpacity, harmony.java.awt.Color textColor) {
            super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Watermark PDF");

            this.mUnderContent = underContent;
            this.mTextSize = textSize;
            this.mTextOpacity = textOpacity;
            this.mTextColor = textColor;
        }

        @Override
        protected FileOperationStatus doInBackground(Void... params) {
            try {
                PdfReader reader = mSelectedFile.getPDFReader();

                // The cancel flag is checked after opening the reader and before any output file
                // is created.
                if (SelectedFileEntryObjects.sIsTaskCancelled == true)
                    return FileOperationStatus.FAILED;

                char[] charText = mWatermarkString.toCharArray();

                BaseFont bf = null;

                // Fonts are tried in order: the bundled Helvetica, then the bundled universal
                // font, then each file in /system/fonts. The first font that contains every
                // character of the text wins, so text Helvetica cannot draw falls through to the
                // broader fonts.
                bf = checkIfFontIsSuitable(charText, "assets/fonts/Helvetica.ttf");

                if (bf == null)
                    bf = checkIfFontIsSuitable(charText, "assets/fonts/universal_font.ttf");

                if (bf == null) {
                    File fontDir = new File("/system/fonts");
                    File[] allFonts = fontDir.listFiles();
                    for (File fontPath : allFonts) {
                        bf = checkIfFontIsSuitable(charText, fontPath.getAbsolutePath());

                        if (bf != null)
                            break;
                    }
                }

                // If no font covers every character, the task fails before creating any output.
                if (bf == null)
                    return FileOperationStatus.FAILED;

                PdfStamper stamp;

                // A plain file path takes priority; otherwise the output goes to the document file
                // built from the tags.
                if (mOutputFilePath != null)
                    stamp = new PdfStamper(reader, new FileOutputStream(new File(mOutputFilePath)));
                else {
                    CachedDocumentFile file = createDocumentFileFromTags();
                    stamp = new PdfStamper(reader, file.getOutputStream());
                }

                // The PDF font size is slider position × magicFactor, without the 0.667 used in
                // the preview. For example, 20 × 7 gives 140.
                com.lowagie.text.Font font = new com.lowagie.text.Font(bf, mTextSize * magicFactor, com.lowagie.text.Font.NORMAL, mTextColor);

                Phrase paragraph = new Phrase(mWatermarkString, font);

                PdfContentByte over;
                com.lowagie.text.Rectangle pagesize;

                float x, y;
                // Page numbers are 1-based up to mTotalPages, and each page's size includes its
                // rotation, so the centre matches the page as displayed.
                for (int i = 1; i <= mTotalPages; i++) {
                    pagesize = reader.getPageSizeWithRotation(i);

                    y = pagesize.getHeight();
                    x = pagesize.getWidth();

                    // Opacity is applied only on the over-content path; text under the content is
                    // drawn at full opacity.
                    if (mUnderContent) {
                        over = stamp.getUnderContent(i);
                    } else {
                        over = stamp.getOverContent(i);
                        PdfGState gs1 = new PdfGState();
                        // A bar value of 50 becomes a fill opacity of 0.5.
                        gs1.setFillOpacity(mTextOpacity / 100);
                        over.setGState(gs1);
                    }

                    // The text is centred horizontally and drawn at the given angle. Its baseline
                    // is shifted down by half the size: with a size of 20 and a factor of 7,
                    // (int)(10 × 7 × 0.667) = 46 units below the page centre.
                    ColumnText.showTextAligned(over, com.lowagie.text.Element.ALIGN_CENTER, paragraph, x / 2, (y / 2) - (int) ((mTextSize / 2) * magicFactor * 0.667), mWatermarkAngle);
                }

                stamp.close();
                reader.close();
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);

                try {
                    String errorMsg = e.getMessage();
                    // A no-space-left error from the message is reported as the OUT_OF_MEMORY
                    // status, the same one used for OutOfMemoryError.
                    if (errorMsg != null && errorMsg.toUpperCase().contains("ENOSPC")) {
                        return FileOperationStatus.OUT_OF_MEMORY;
                    }
                } catch (Exception ex) {
                    PDFSuiteLibraryApplication.printStackTrace(ex);
                }

                return FileOperationStatus.FAILED;

            } catch (OutOfMemoryError e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                return FileOperationStatus.OUT_OF_MEMORY;
            }
            return FileOperationStatus.SUCCESS;
        }

        /**
         * Returns the font only when charExists holds for every character; any load error gives
         * null so the caller tries the next candidate.
         */
        private BaseFont checkIfFontIsSuitable(char[] charText, String font) {
            try {
                BaseFont bf;

                boolean fontCheckDone = true;

                // A .ttc collection needs an index suffix, so its first face (",0") is loaded and
                // not embedded. Single fonts are loaded with embedding on.
                if (font.endsWith(".ttc")) {
                    bf = BaseFont.createFont(font + ",0", BaseFont.IDENTITY_H, false);
                } else {
                    bf = BaseFont.createFont(font, BaseFont.IDENTITY_H, true);
                }

                for (char c : charText) {
                    if (!bf.charExists(c)) {
                        fontCheckDone = false;
                        break;
                    }
                }

                if (fontCheckDone)
                    return bf;
                else
                    return null;
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                return null;
            }
        }
    }
}
