/*
 * Splits one selected PDF into several PDFs, choosing the split points from one of three modes set
 * by a radio group: before listed page numbers, every N pages, or into N files of near-equal size.
 * When OK is pressed, okButtonClickListener checks the typed value, turns it into a list of
 * inclusive page ranges in mRangeList, and then starts SplitPDFAsyncTask. The task reads
 * mRangeList on a background thread and writes one file per range. It writes either into a
 * document-file folder built from the output tag or into a new numbered directory on the file
 * system. The range list must be complete before the task runs, because the task only reads it.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.documentfile.provider.CachedDocumentFile;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.lowagie.text.pdf.PdfReader;
import com.talrodex.pdfsuitelibrary.api.DocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitPDFActivity extends SingleFileOperationActivity {
    /**
     * One inclusive, 1-based page range per output file, in output order; it is rebuilt from
     * scratch on each OK press.
     */
    ArrayList<Range<Integer>> mRangeList;
    /**
     * Trimmed text from the input field; it is also quoted in the email text.
     */
    String mPageToSplit;

    EditText mPageToSplitEditText;
    RadioGroup mRotatePagesRadioGroup;
    TextView mAdditionalText;

    protected void onCreate(Bundle savedInstanceState) {
		// The "split" tag and the FOLDER output format are passed to the base class, because the
		// result is a set of files rather than one file.
		super.onCreate(savedInstanceState, "split", OUTPUT_FORMAT.FOLDER);
		setContentView(R.layout.split_file_layout);
		try {
			// If the views cannot be set up, the screen closes instead of staying half-built.
			setupUI();
		} catch (Exception e) {
			PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

	@Override
	protected void setupUI(){
		try{
			super.setupUI();

            mAdditionalText = (TextView) findViewById(R.id.additionalText);
            mAdditionalText.setText(R.string.split_by_page);

            mPageToSplitEditText = (EditText) findViewById(R.id.pageToSplitEditText);
            mPageToSplitEditText.setHint("Comma separated list of pages to split");
            mPageToSplitEditText.setEnabled(true);

            mRotatePagesRadioGroup = (RadioGroup) findViewById(R.id.split_type_radio_group);
            mRotatePagesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each mode changes only the hint and the help text; clearing the field
                    // afterwards keeps a value typed for one mode from being read as input for
                    // another.
                    if(checkedId == R.id.split_page){
                        mPageToSplitEditText.setHint("Comma separated list of pages to split");
                        mAdditionalText.setText(R.string.split_by_page);
                    }
                    else if(checkedId == R.id.split_page_count){
                        mPageToSplitEditText.setHint("Enter number of pages");
                        mAdditionalText.setText(R.string.split_number_of_pages);
                    }
                    else if(checkedId == R.id.split_file_count){
                        mPageToSplitEditText.setHint("Enter number of files");
                        mAdditionalText.setText(R.string.split_number_of_files);
                    }
                    mPageToSplitEditText.setText("");
                }
            });
		}catch(Exception e){
			PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
    protected void okButtonClickListener() {

        Editable text = mPageToSplitEditText.getText();
        // If the field gives no text, mPageToSplit keeps whatever it held from the previous press.
        if(text!=null && text.toString()!=null)
            mPageToSplit = text.toString().trim();

        int radioButtonId = mRotatePagesRadioGroup.getCheckedRadioButtonId();
        mRangeList = new ArrayList<Range<Integer>>();
        // Example with 10 pages and input "3,6": the ranges are [1,2], [3,5] and [6,10], since
        // each listed page starts a new file.
        if(radioButtonId == R.id.split_page){
            // The whole list is first checked by the shared validator, which accepts pages from 2
            // up to the total; this stops a split before page 1, which would make an empty range.
            if(FileBrowserUtils.getValidPageRange(mPageToSplit, mTotalPages, 2, mTotalPages, true) == null)
                return;

            try {
                mPageToSplit = mPageToSplit.trim();
                // Inner spaces are removed so that "3, 6" splits into the clean tokens "3" and
                // "6".
                mPageToSplit = mPageToSplit.replaceAll(" ", "");
                int previousPageNumber = 1;
                for (String page : mPageToSplit.split(",")){
                    int pageNumber = Integer.parseInt(page);
                    if(!FileBrowserUtils.checkForRange(pageNumber, 1, mTotalPages)){
                        return;
                    }
                    // The pages before each split point form one file; a token that does not
                    // parse, or a range that cannot be built, lands in the catch below and shows
                    // the toast.
                    mRangeList.add(Range.closed(previousPageNumber, pageNumber - 1));
                    previousPageNumber =  pageNumber;
                }
                // The last split point runs to the end of the document, so N split pages always
                // give N+1 files.
                mRangeList.add(Range.closed(previousPageNumber, mTotalPages));
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid page number");
                return;
            }
        }
        else if(radioButtonId == R.id.split_page_count){
            if(!isValidRange(mPageToSplit, mTotalPages))
                return;

            // Example with 10 pages and input 4: the loop makes [1,4], [5,8] and [9,10], and the
            // last range is cut short at the total.
            int numberOfPages = Integer.parseInt(mPageToSplit.trim());
            int startPage = 1;
            while(startPage <= mTotalPages){
                int endPage = startPage + numberOfPages - 1;
                if(endPage > mTotalPages)
                    endPage = mTotalPages;
                mRangeList.add(Range.closed(startPage,endPage));
                startPage = endPage + 1;
            }
        }
        else if(radioButtonId == R.id.split_file_count){
            if(!isValidRange(mPageToSplit, mTotalPages))
                return;

            // isValidRange caps the count at the page total, so division is at least 1 and no
            // range is empty.
            int numberOfFiles = Integer.parseInt(mPageToSplit.trim());
            int division = mTotalPages/numberOfFiles;
            int remainder = mTotalPages % numberOfFiles;
            int startPage = 1;
            // The first remainder files each take one extra page. Example with 10 pages and 3
            // files: division is 3 and remainder is 1, giving [1,4], then [5,7], then [8,10].
            for(int i=1; i <= numberOfFiles; i++) {
                if (i <= remainder){
                    mRangeList.add(Range.closed(startPage,startPage+division));
                    startPage += division + 1;
                }
                else {
                    mRangeList.add(Range.closed(startPage,startPage+division-1));
                    startPage += division;
                }
            }
        }

        new SplitPDFAsyncTask().execute();
    }

    @Override
    public String getEmailText() {
        // The email text quotes the raw input as typed, whichever mode was used.
        return "Split the given file.\nPage to split = " + mPageToSplit;
    }

	/**
	 * Runs on a worker thread and returns a FileOperationStatus that the base task reports; a null
	 * path is passed because the output is a folder.
	 */
	private class SplitPDFAsyncTask extends FileOpearationAsyncTask {

		public SplitPDFAsyncTask() {
			super(SplitPDFActivity.this.mContext, null, SplitPDFActivity.this.mOutputDocumentFileTag, "Split PDF");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... params) {
			try{
                PdfReader pdfReader = mSelectedFile.getPDFReader();

				// The shared cancel flag is checked once, before any file is written.
				if(SelectedFileEntryObjects.sIsTaskCancelled)
					return FileOperationStatus.FAILED;

                int counter = 1;
                // With an output tag, files are created through the document-file API; without
                // one, they go into a plain directory under the output folder.
                if(SplitPDFActivity.this.mOutputDocumentFileTag != null){
                    CachedDocumentFile documentFile = createDocumentFileFromTags();
                    for(Range<Integer> intRange : mRangeList) {
                        // Sub-files are named <name>_[1].pdf, <name>_[2].pdf and so on, matching
                        // the range order; if any create fails, the whole task fails.
                        CachedDocumentFile file = documentFile.createFile("application/pdf", mSelectedFile.getFileName() + "_[" + counter + "].pdf");
                        if (file == null)
                            return FileOperationStatus.FAILED;

                        publishProgress("Creating sub-file : " + (counter++));
                        ImmutableRangeSet.Builder<Integer> builder = new ImmutableRangeSet.Builder<Integer>();
                        builder.add(intRange);
                        // Each range is wrapped in a one-range set, so each output holds exactly
                        // that page span.
                        DocUtils.createFileWithRanges(pdfReader, file, builder.build());
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            PDFSuiteLibraryApplication.printStackTrace(e);
                        }
                    }
                }
                else {
                    String directory = "";
                    if (FileBrowserUtils.setupOutputDirectory()) {
                        int fileNum = 0;
                        // Picks the first free directory name: <name>, then <name>[1], <name>[2]
                        // and so on; an existing folder is never written into.
                        while (true) {
                            directory = FileBrowserUtils.getOutputDirectory() + File.separator + mSelectedFile.getFileName();
                            if(fileNum != 0)
                                directory += "[" + fileNum + "]";
                            File dir = new File(directory);
                            if (!dir.exists()) {
                                dir.mkdirs();
                                break;
                            }
                            fileNum++;
                        }
                    }

                    for (Range<Integer> intRange : mRangeList) {
                        String outputPath = directory + "/" + mSelectedFile.getFileName() + "_[" + counter + "].pdf";
                        if (outputPath == null)
                            return FileOperationStatus.FAILED;

                        publishProgress("Creating sub-file : " + (counter++));
                        ImmutableRangeSet.Builder<Integer> builder = new ImmutableRangeSet.Builder<Integer>();
                        builder.add(intRange);
                        DocUtils.createFileWithRanges(pdfReader, outputPath, builder.build());
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            PDFSuiteLibraryApplication.printStackTrace(e);
                        }
                    }
                }

				pdfReader.close();

				return FileOperationStatus.SUCCESS;
			}
			catch(Exception e){
				PDFSuiteLibraryApplication.printStackTrace(e);
				try{
					String exception = e.getMessage();
					// A message containing ENOSPC (no space left on the device) is reported with
					// the OUT_OF_MEMORY status instead of a plain failure.
					if(exception != null && exception.toUpperCase().contains("ENOSPC"))
						return FileOperationStatus.OUT_OF_MEMORY;
				}
				catch(Exception ex){
					PDFSuiteLibraryApplication.printStackTrace(ex);
				}
				catch(OutOfMemoryError ex){
					PDFSuiteLibraryApplication.printStackTrace(ex);
					return FileOperationStatus.OUT_OF_MEMORY;
				}
				return FileOperationStatus.FAILED;
			}
			catch(OutOfMemoryError ex){
				PDFSuiteLibraryApplication.printStackTrace(ex);
				return FileOperationStatus.OUT_OF_MEMORY;
			}
		}

		@Override
		protected String getSuccessString() {
			return "Created sub-files successfully";
		}

	}

	/**
	 * Checks that the input is one whole number from 1 up to maxPageCount, showing a toast for
	 * each kind of failure.
	 */
	private boolean isValidRange(String stringRange, int maxPageCount) {
		if(stringRange == null || stringRange.trim().length() == 0){
			PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid page number");
			return false;
		}

		stringRange = stringRange.replaceAll(" ", "");

		// Only digits and minus signs get past this check. "-3" goes on to parse and fails the
		// minimum check, while "1-3" fails to parse and shows the "valid number" toast.
		Pattern pattern = Pattern.compile("[^0-9\\-]");
		Matcher matcher = pattern.matcher(stringRange);
		boolean isStringContainsSpecialCharacters = matcher.find();

		if (isStringContainsSpecialCharacters) {
			PDFSuiteLibraryApplication.getInstance().showToast("The page range contains invalid characters, please remove them");
			return false;
		}

		try{
			Integer pageNumber = Integer.parseInt(stringRange);
			if(pageNumber.intValue() > maxPageCount || pageNumber.intValue() < 1)
			{
				if(pageNumber.intValue() > maxPageCount)
					PDFSuiteLibraryApplication.getInstance().showToast("The maximum page number possible for this operation is " + maxPageCount);
				else
					PDFSuiteLibraryApplication.getInstance().showToast("The minimum page number possible for this operation is " + 1);
				return false;
			}
		}catch(Exception e){
			PDFSuiteLibraryApplication.printStackTrace(e);
			PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid number");
			return false;
		}
		return true;
	}

	@Override
	public String getEmailSubject() {
		return "Split PDF";
	}
}
