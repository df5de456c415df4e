/*
 * Pulls the image streams out of the selected PDF and saves the bytes of each one as a separate
 * file. The files go into a new folder under the output directory, or into a document-file folder
 * built from the output tag. ExtractImagesAsyncTask walks the PDF's object table rather than its
 * pages and keeps streams whose subtype names an image and whose bytes BitmapFactory can size. It
 * counts them in imageCount, which sets the file names, when the local folder is made, whether an
 * empty tag folder is removed and which message getSuccessString returns.
 */
package com.talrodex.pdfsuitelibrary;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.documentfile.provider.CachedDocumentFile;

import com.lowagie.text.exceptions.UnsupportedPdfException;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfImageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ExtractImagesActivity extends SingleFileOperationActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "", OUTPUT_FORMAT.FOLDER);
	    setContentView(R.layout.extract_images_layout);
		try {
			setupUI();
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
	protected void okButtonClickListener() {
		// No input is needed, so each click starts a new task straight away.
		new ExtractImagesAsyncTask().execute();		
	}
	
	@Override
	public String getEmailSubject() {
		return "Extract Images";
	}
	
	@Override
	public String getEmailText() {
		return "Extract images from attached file";
	}
	
	/**
	 * Returns the first folder path that does not exist yet, trying the file name, then name[1],
	 * name[2] and so on. For example, with doc and doc[1] present it creates and returns doc[2].
	 * It returns null when the base output directory can't be set up.
	 */
	private String setupOutputDirectory() {
		if(FileBrowserUtils.setupOutputDirectory()) {
			int folderCount = 0;
			while(true) {
				String outputDirectoryPath = FileBrowserUtils.getOutputDirectory() + File.separator
						+ mSelectedFile.getFileName();

				if(folderCount != 0) {
					outputDirectoryPath += "[" + folderCount + "]"; 
				}

				File outputDirectory = new File(outputDirectoryPath);
				if (!outputDirectory.exists()) {
					outputDirectory.mkdirs();
					return outputDirectoryPath;
				}
				folderCount++;
			}
		}
		return null;
	}

	private class ExtractImagesAsyncTask extends FileOpearationAsyncTask {
		/**
		 * Number of images saved so far. It is incremented before each file is named, so names
		 * start at _1.
		 */
		private int imageCount;

		public ExtractImagesAsyncTask() {
			super(mContext, null, mOutputDocumentFileTag, "Extract Images");
			imageCount = 0;
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {

			try {
				CachedDocumentFile outputDirectoryDcoumentFile = null;
				// With a tag the folder is created before any image is found; without one, the
				// local folder is made on the first image.
				if(mOutputDocumentFileTag != null) {
					outputDirectoryDcoumentFile = createDocumentFileFromTags();
				}
				
				PdfReader pdf = mSelectedFile.getPDFReader();

				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}
				
				PRStream stream;
				String outputDirectoryPath = "";
				// The loop runs over object numbers of the cross-reference table rather than
				// pages. Each image object is visited once, whether it is used on one page, on
				// several or on none.
				for (int pageNumber = 1; pageNumber <= pdf.getXrefSize(); pageNumber++) {
					PdfObject pageObject = pdf.getPdfObject(pageNumber);
					if (pageObject != null && pageObject.isStream()) {
					    stream = (PRStream)pageObject;
					    boolean isImage = false;
					    PdfObject pdfSubType= stream.get(PdfName.SUBTYPE);
					    if(pdfSubType != null) {
						    // The match is a substring test on the subtype name, so /Image passes
						    // and other stream subtypes are skipped.
						    isImage = pdfSubType.toString().toLowerCase().contains("image");
					    }
					    if(isImage) {
					    	PdfImageObject pdfImageObject = null;
					    	try {
					    		pdfImageObject = new PdfImageObject((PRStream) stream);						    		
					    	} catch (Exception e) {
					    		// Streams that can't be read as an image are skipped
					    	}
				        	if(pdfImageObject != null) {
				        		byte[] imageByteArray = null; 
    		            		// Bytes are tried in order of preference: the image object's own
    		            		// bytes, then the decoded stream, then the raw stream when its
    		            		// filter is unsupported.
    		            		try {
    		            			imageByteArray = pdfImageObject.getImageAsBytes();
								} catch (Exception e) {
	                                PDFSuiteLibraryApplication.printStackTrace(e);
									try {
					    		    	imageByteArray = PdfReader.getStreamBytes(stream);			    		            			
									} catch (UnsupportedPdfException e1) {
                                        PDFSuiteLibraryApplication.printStackTrace(e1);
					    		    	imageByteArray = PdfReader.getStreamBytesRaw(stream);			    		            			
									}
								}
    		            		try {
    		            			
    		                    	BitmapFactory.Options options = new BitmapFactory.Options();
    		                    	// Bounds-only decoding reads the width and height without
    		                    	// allocating pixels, so this check costs little memory.
    		                    	options.inJustDecodeBounds = true;
    		                    	
    		                    	BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);
    		                    	int imageHeight = options.outHeight;
    		                    	int imageWidth = options.outWidth;
    		                    	
	    		            		// Data that doesn't decode to an image with a size is skipped
	    		                    if(imageHeight > 0 && imageWidth > 0) {
	    		            			// The local folder is created only when the first image is
	    		            			// found, so a PDF without images leaves no empty folder
	    		            			// behind.
	    		            			if(imageCount == 0 && mOutputDocumentFileTag == null) {
			            					outputDirectoryPath = setupOutputDirectory();
		            					}
			    		            	publishProgress("Extracting image : " + (++imageCount));

		    		            		CachedDocumentFile imageOutFile = null;
		    		            		OutputStream imageOutput = null;
		    		            		// In both destinations the bytes are written exactly as
		    		            		// obtained, under a .png name. A write error is caught
		    		            		// below and only skips that one image, after the count has
		    		            		// already gone up.
		    		            		if(mOutputDocumentFileTag != null) {
		    		            			imageOutFile = outputDirectoryDcoumentFile.createFile("image/x-png",
													mSelectedFile.getFileName() + "_" + imageCount + ".png");
		    		            			imageOutput = imageOutFile.getOutputStream();
		    		            		} else {
			    		            		// named [DOC NAME]_[IMAGE_NO].png
			    		                    String outputImageFileName = outputDirectoryPath + "/" +
							    		                    mSelectedFile.getFileName() + "_" + imageCount + ".png";
			    		            		imageOutput = new FileOutputStream(outputImageFileName);
		    		            		}

    		            				imageOutput.write(imageByteArray);
		                        		imageOutput.flush();
		                        		imageOutput.close();
	    		            		}
								} catch (Exception e) {
                                    PDFSuiteLibraryApplication.printStackTrace(e);
								}
				        	}
					    }
					}
				}
				
				pdf.close();
				try {
					// The tag folder was made before scanning, so it is removed again when no
					// image was saved and the task's output document file is cleared with it.
					if(imageCount == 0 && outputDirectoryDcoumentFile != null) {
						outputDirectoryDcoumentFile.delete();
						this.setOutputFileDocumentFile(null);
					}
				} catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
				}
				// Finding no images still counts as success; getSuccessString then reports that
				// none were found.
				return FileOperationStatus.SUCCESS;
			} catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);

				try {
					// A no-space-left message maps to OUT_OF_MEMORY, as does an OutOfMemoryError
					// raised while checking it.
					String message = e.getMessage();
					if (message != null && message.toUpperCase().contains("ENOSPC")) {
						return FileOperationStatus.OUT_OF_MEMORY;
					}
				} catch (Exception e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
				} catch (OutOfMemoryError e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
					return FileOperationStatus.OUT_OF_MEMORY;
				}
				return FileOperationStatus.FAILED;
			} catch (OutOfMemoryError e1) {
                PDFSuiteLibraryApplication.printStackTrace(e1);
				return FileOperationStatus.OUT_OF_MEMORY;
			}
		}
		@Override
		protected String getSuccessString() {
			if(imageCount == 0) {
				return "No images were found in the PDF";
			} else {
				return "Images extracted successfully";
			}
		}
	}	
}
