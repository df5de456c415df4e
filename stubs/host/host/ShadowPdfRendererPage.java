package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for a PdfRenderer page: its size comes from the document; rendering is plain (the
 * bitmap keeps what it holds), since a renderer is not rebuilt here.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private int[] mSize;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer shadow = Shadow.extract(renderer);
        mSize = shadow.mPageSizes.get(index);
    }

    @Implementation
    protected int getWidth() {
        return mSize[0];
    }

    @Implementation
    protected int getHeight() {
        return mSize[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    }

    @Implementation
    protected void close() {
    }
}
