/*
 * Exercises the DynaPDF wrapper on its own: it writes a one-page PDF and reads it back with
 * PDFBox, checks that calls made in the wrong order throw PDFException, opens and renders the
 * three-colour PDF from PDFViewActivityTest.makePdf, and checks that a missing file fails cleanly.
 * The writing test makes its calls in this order: create, document info, page, bounding box,
 * graphics state, image, end page, close, then destroy.
 */
package io.gallero.dynawrapper;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DynaPDFTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesPdf() throws Exception {
        File jpeg = folder.newFile("image.jpg");
        // A new BufferedImage is all black; its pixels don't matter, only that the file is a
        // readable JPEG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File file = new File(folder.getRoot(), "out.pdf");

        DynaPDF pdf = new DynaPDF();
        pdf.createNewPdf(file.getPath());
        pdf.setDocumentInfoField(DocumentInfoField.AUTHOR, "Ann");
        pdf.appendPage();
        pdf.setBoundingBox(PageBoundary.MEDIA_BOX, 0, 0, 100, 50);
        pdf.saveGraphicsState();
        pdf.applyMatrix(1, 0, 0, 1, 10, 10);
        pdf.insertImage(0, 0, 20, 20, jpeg.getPath());
        pdf.restoreGraphicsState();
        pdf.endPage();
        pdf.closeFile();
        pdf.onDestroy();

        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals("Ann", doc.getDocumentInformation().getAuthor());
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            assertEquals(100, page.getMediaBox().getWidth(), 0);
            assertEquals(50, page.getMediaBox().getHeight(), 0);
            // The outer q and Q come from saveGraphicsState and restoreGraphicsState around the
            // matrix; the inner q, the 20 by 20 cm and Do draw the image.
            assertEquals("q 1 0 0 1 10 10 cm q 20 0 0 20 0 0 cm /Im1 Do Q Q", PDFViewActivityTest.content(page));
        }
    }

    @Test
    public void callsOutOfOrderRaisePDFException() throws Exception {
        DynaPDF pdf = new DynaPDF();
        // Before createNewPdf there is no document to append a page to.
        assertThrows(PDFException.class, pdf::appendPage);
        pdf.createNewPdf(new File(folder.getRoot(), "out.pdf").getPath());
        pdf.appendPage();
        // A page is open, but it has no bounding box and a.jpg is an empty file; the call must
        // still throw.
        assertThrows(PDFException.class, () -> pdf.insertImage(0, 0, 10, 10, folder.newFile("a.jpg").getPath()));
        pdf.onDestroy();
    }

    @Test
    public void readsAndRendersPdf() throws Exception {
        File file = PDFViewActivityTest.makePdf(folder.newFile("in.pdf"));
        DynaPDF pdf = new DynaPDF();
        assertEquals(3, pdf.openFile(file.getPath(), DynaPDF.ptOpen, ""));

        assertTrue(pdf.renderPage(2, 100, 400));
        Bitmap bitmap = pdf.getBitmap();
        assertEquals(100, bitmap.getWidth());
        // Page 2 is 200 by 300 points, so fitting it to a width of 100 gives 100 by 150; the 400
        // passed as height does not change that.
        assertEquals(150, bitmap.getHeight());
        // The centre pixel is green, the colour makePdf gives page 2.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 75));

        // After abort, only the next render reports failure; the repeated call succeeds and shows
        // page 3 in blue.
        pdf.abort();
        assertFalse(pdf.renderPage(3, 100, 400));
        assertTrue(pdf.renderPage(3, 100, 400));
        assertEquals(Color.BLUE, pdf.getBitmap().getPixel(50, 75));

        // Once onDestroy has released the instance, rendering must fail.
        pdf.onDestroy();
        assertFalse(pdf.renderPage(1, 100, 400));
    }

    @Test
    public void openFileOfMissingFileGivesNegativeCode() throws Exception {
        DynaPDF pdf = new DynaPDF();
        // A missing file gives a negative count; with no document, no page renders and there is no
        // bitmap.
        assertTrue(pdf.openFile(new File(folder.getRoot(), "missing.pdf").getPath(), DynaPDF.ptOpen, "") < 0);
        assertFalse(pdf.renderPage(1, 100, 400));
        assertNull(pdf.getBitmap());
        pdf.onDestroy();
    }
}
