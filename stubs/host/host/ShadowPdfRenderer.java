/*
 * Reads the page count and page sizes with OpenPDF from the start of the descriptor and closes
 * that reader at once, so no page is ever drawn.
 */
package host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native code doesn't run in Robolectric:
 * the page count and page sizes are read with OpenPDF; pages are not rendered (see
 * ShadowPdfRendererPage).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer mRealRenderer;
    final List<int[]> mPageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        stream.getChannel().position(0);
        PdfReader reader = new PdfReader(stream);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            Rectangle size = reader.getPageSizeWithRotation(page);
            mPageSizes.add(new int[]{(int) size.getWidth(), (int) size.getHeight()});
        }
        reader.close();
    }

    @Implementation
    protected int getPageCount() {
        return mPageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * This is empty here, unlike in PdfRenderer, where close releases the renderer and any later
     * call throws.
     */
    @Implementation
    protected void close() {
    }
}
