/*
 * Drives PDFViewActivity through Robolectric. Each test starts the activity with the three-page
 * PDF that makePdf writes at DCIM/temp.pdf, finds the button bar by id 100, and checks the bar's
 * label and the page view's bitmap after clicks, drags, swipes and trackball events. Each page has
 * its own fill colour, so the centre pixel of the rendered bitmap tells which page is shown. Other
 * tests check the two-page sample the activity writes at start, that destroying the activity
 * releases the page view, and that a missing temp.pdf leaves no pages.
 */
package io.gallero.dynawrapper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PDFViewActivityTest {
    /** Page i of the test PDF is filled with COLOURS[i - 1], so a rendered pixel tells the page. */
    static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE };

    static File makePdf(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int colour : COLOURS) {
                // Each page is 200 by 300 points and filled edge to edge, so any pixel inside it
                // carries the page's colour.
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // java.awt.Color built from a packed int takes only its RGB bits, which match
                    // the android Color constants.
                    content.setNonStrokingColor(new java.awt.Color(colour));
                    content.addRect(0, 0, 200, 300);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    ActivityController<PDFViewActivity> controller;
    PDFViewActivity activity;
    LinearLayout bar;

    @Before
    public void start() throws IOException {
        // The activity is expected to open DCIM/temp.pdf when it starts, as
        // startWithoutTempPdfShowsNoPages shows by deleting it, so the file must exist before
        // setup().
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        makePdf(new File(dcim, "temp.pdf"));
        // setup() takes the activity through create, start and resume and makes it visible, so
        // layout has run before any assertion.
        controller = Robolectric.buildActivity(PDFViewActivity.class).setup();
        activity = controller.get();
        bar = activity.findViewById(100);
    }

    /** The bar's label reads page/3 and the page view holds that page, at the view's width. */
    private void assertPage(int page) {
        assertEquals(page + "/3", ((TextView) bar.getChildAt(2)).getText().toString());
        Bitmap bitmap = activity.m_PDFView.m_PDF.getBitmap();
        // Pages are rendered fit to width, so the bitmap's width must equal the view's width.
        assertEquals(activity.m_PDFView.getWidth(), bitmap.getWidth());
        assertEquals(COLOURS[page - 1], bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    private void click(int button) {
        // The bar holds <<, <, the label, >, >>.
        bar.getChildAt(button).performClick();
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Sends a down, a single move and an up, so the whole gesture is one step from (x0, y0) to
     * (x1, y1).
     */
    private void touch(float x0, float y0, float x1, float y1) {
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
    }

    @Test
    public void startShowsPageOneOfTempPdf() {
        assertPage(1);
    }

    @Test
    public void barButtonsTurnPagesAndStopAtBothEnds() {
        // Next from page 1 gives 2, last gives 3, next at 3 stays at 3, previous gives 2, first
        // gives 1, and previous at 1 stays at 1: the page is held within 1..3 at both ends.
        click(3);
        assertPage(2);
        click(4);
        assertPage(3);
        click(3);
        assertPage(3);
        click(1);
        assertPage(2);
        click(0);
        assertPage(1);
        click(1);
        assertPage(1);
    }

    @Test
    public void dragScrollsThePageView() {
        // A drag from (100, 100) to (90, 80) scrolls the view against the finger's motion, by 10
        // across and 20 down.
        touch(100, 100, 90, 80);
        assertEquals(10, activity.m_PDFView.getScrollX());
        assertEquals(20, activity.m_PDFView.getScrollY());
        // A trackball move from (50, 50) to (45, 40) adds another 5 and 10 to the scroll, giving
        // 15 and 30.
        activity.dispatchTrackballEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        activity.dispatchTrackballEvent(event(MotionEvent.ACTION_MOVE, 45, 40));
        assertEquals(15, activity.m_PDFView.getScrollX());
        assertEquals(30, activity.m_PDFView.getScrollY());
    }

    @Test
    public void swipeOver30PixelsTurnsPage() {
        // A move of 50 pixels left turns to the next page, and 50 pixels right turns back to the
        // previous one.
        touch(200, 100, 150, 100);
        assertPage(2);
        touch(150, 100, 200, 100);
        assertPage(1);
        // A move of 30 pixels either way does not turn the page, and after moving there and back
        // the scroll across is 0.
        touch(200, 100, 170, 100);
        touch(170, 100, 200, 100);
        assertPage(1);
        assertEquals(0, activity.m_PDFView.getScrollX());
        // A trackball press at x 200 and release at x 150 counts as a 50-pixel swipe and turns to
        // page 2.
        activity.dispatchTrackballEvent(event(MotionEvent.ACTION_DOWN, 200, 100));
        activity.dispatchTrackballEvent(event(MotionEvent.ACTION_UP, 150, 100));
        assertPage(2);
    }

    @Test
    public void startWritesTwoPageSample() throws IOException {
        File dir = activity.getExternalFilesDir("pdf");
        byte[] jpeg = Files.readAllBytes(new File(dir, "image.jpg").toPath());
        // The sample image must begin with the JPEG start-of-image marker FF D8.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });
        try (PDDocument doc = Loader.loadPDF(new File(dir, "generated.pdf"))) {
            assertEquals(2, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                // Both pages are 48 by 48 points.
                assertEquals(48, page.getMediaBox().getWidth(), 0);
                assertEquals(48, page.getMediaBox().getHeight(), 0);
            }
            // Page 1 draws the image inside a matrix that scales by 2, and page 2 draws it with no
            // matrix; on both, the inner q with a 48 by 48 cm places the image.
            assertEquals("q 2 0 0 2 0 0 cm q 48 0 0 48 0 0 cm /Im1 Do Q Q", content(doc.getPage(0)));
            assertEquals("q 48 0 0 48 0 0 cm /Im1 Do Q", content(doc.getPage(1)));
        }
    }

    /** The page's content stream as one line, operands and operators separated by single spaces. */
    static String content(PDPage page) throws IOException {
        // Collapsing all whitespace lets the expected strings ignore how the stream breaks its
        // lines.
        return new String(page.getContents().readAllBytes()).trim().replaceAll("\\s+", " ");
    }

    @Test
    public void closingReleasesPageViewAndItsInstance() {
        PDFView view = activity.m_PDFView;
        // After pause, stop and destroy, the activity must drop its page view, and that view's
        // DynaPDF instance must no longer render.
        controller.pause().stop().destroy();
        assertNull(activity.m_PDFView);
        assertFalse(view.m_PDF.renderPage(1, 100, 100));
    }

    @Test
    public void startWithoutTempPdfShowsNoPages() {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "temp.pdf").delete();
        activity = Robolectric.buildActivity(PDFViewActivity.class).setup().get();
        bar = activity.findViewById(100);
        // With no file the page count is 0; the last-page button sets page 0, which is raised back
        // to 1, so the label reads 1/0 and nothing is rendered.
        click(4);
        assertEquals("1/0", ((TextView) bar.getChildAt(2)).getText().toString());
        assertNull(activity.m_PDFView.m_PDF.getBitmap());
    }
}
