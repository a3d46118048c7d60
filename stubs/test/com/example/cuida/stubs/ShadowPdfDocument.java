// Stand-in for the host's PDF renderer, which Robolectric lacks: PdfDocument gets a document and
// a page canvas that records what is drawn, and writeTo writes an empty file. Registered for every
// test in robolectric.properties.
package com.example.cuida.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** The canvas of the last page started, for a test to read what was drawn. */
    public static Canvas lastPageCanvas;

    @RealObject
    private PdfDocument realDocument;

    @Implementation
    protected long nativeCreateDocument() {
        return 1L;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        PdfDocument.Page page = reflector(PdfDocumentReflector.class, realDocument).startPage(pageInfo);
        lastPageCanvas = page.getCanvas();
        return page;
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo);
    }
}
