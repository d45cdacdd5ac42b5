/*
 * Answers DynaPDF's native calls with PDFBox, keeping one Instance per handle in a static map. A
 * document opened for reading is rendered one page at a time into the caller's bitmap. A new
 * document is built page by page through a single content stream and saved on CloseFile.
 */
package io.gallero.dynawrapper;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library libdynapdf, which can't be had here: a Robolectric shadow of
 * DynaPDF (named in robolectric.properties) that answers its native methods with Apache PDFBox.
 * Only the native methods that DynaPDF calls are here.
 */
@Implements(DynaPDF.class)
public class ShadowDynaPDF {
    /** What one native instance holds: the document opened for reading and the one being written. */
    private static class Instance {
        PDDocument          m_Doc;
        PDFRenderer         m_Renderer;
        volatile boolean    m_Aborted;
        PDDocument          m_NewDoc;
        String              m_NewFile;
        PDPage              m_Page;
        PDPageContentStream m_Content;
        boolean             m_HasBBox;
    }

    private static final Map<Long, Instance> s_Instances = new ConcurrentHashMap<>();
    private static final AtomicLong s_LastHandle = new AtomicLong();

    @Implementation
    protected static void __staticInitializer__() {
        // libdynapdf is not loaded: this class answers its calls.
    }

    @Implementation
    protected static long CreateInstance() {
        long handle = s_LastHandle.incrementAndGet();
        s_Instances.put(handle, new Instance());
        return handle;
    }

    @Implementation
    protected static void DeleteInstance(long Instance) {
        Instance inst = s_Instances.remove(Instance);
        if (inst == null)
            return;
        close(inst.m_Doc);
        close(inst.m_NewDoc);
    }

    @Implementation
    protected static void Abort(long Instance) {
        Instance inst = s_Instances.get(Instance);
        if (inst != null)
            inst.m_Aborted = true;
    }

    @Implementation
    protected static int OpenPDFFile(long Instance, String FileName, int DocPasswordType, String Password) {
        Instance inst = s_Instances.get(Instance);
        if (inst == null)
            return -1;
        close(inst.m_Doc);
        inst.m_Doc = null;
        try {
            inst.m_Doc = Loader.loadPDF(new File(FileName), Password);
        } catch (IOException e) {
            return -2;
        }
        inst.m_Renderer = new PDFRenderer(inst.m_Doc);
        return inst.m_Doc.getNumberOfPages();
    }

    @Implementation
    protected static boolean ImportPage(long Instance, int PageNum, int DefScale, float Scale, int ScrWidth, int ScrHeight, int Flags, int[] size) {
        PDPage page = readPage(Instance, PageNum);
        if (page == null)
            return false;
        // Fit to width (psFitWidth, the only mode that DynaPDF passes), then the user's scale.
        float[] wh = pageSize(page);
        size[0] = Math.round(ScrWidth * Scale);
        size[1] = Math.round(ScrWidth * Scale * wh[1] / wh[0]);
        return true;
    }

    @Implementation
    protected static boolean RenderPage(long Instance, int PageNum, int OrigX, int OrigY, float Scale, int DefScale, Bitmap BitMap) {
        PDPage page = readPage(Instance, PageNum);
        if (page == null)
            return false;
        Instance inst = s_Instances.get(Instance);
        int w = BitMap.getWidth(), h = BitMap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page with the background colour before drawing it.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(OrigX, OrigY);
            // The bitmap has the size that ImportPage gave, so the page's width fills it.
            inst.m_Renderer.renderPageToGraphics(PageNum - 1, g, w / pageSize(page)[0]);
        } catch (IOException e) {
            return false;
        } finally {
            g.dispose();
        }
        if (inst.m_Aborted) {
            inst.m_Aborted = false;
            return false;
        }
        BitMap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return true;
    }

    @Implementation
    protected static boolean CreateNewPdf(long Instance_, String FileName_) {
        Instance inst = s_Instances.get(Instance_);
        if (inst == null || inst.m_NewDoc != null)
            return false;
        inst.m_NewDoc = new PDDocument();
        inst.m_NewFile = FileName_;
        return true;
    }

    @Implementation
    protected static boolean SetDocInfo(long Instance_, int InfoTag, String Value) {
        Instance inst = s_Instances.get(Instance_);
        if (inst == null || inst.m_NewDoc == null || InfoTag < 0 || InfoTag >= DocumentInfoField.values().length)
            return false;
        // TITLE is written as the Info entry Title, AUTHOR as Author, and so on.
        String name = DocumentInfoField.values()[InfoTag].name();
        inst.m_NewDoc.getDocumentInformation().setCustomMetadataValue(name.charAt(0) + name.substring(1).toLowerCase(), Value);
        return true;
    }

    @Implementation
    protected static boolean Append(long Instance_) {
        Instance inst = s_Instances.get(Instance_);
        if (inst == null || inst.m_NewDoc == null)
            return false;
        if (inst.m_Content != null)
            EndPage(Instance_);
        inst.m_Page = new PDPage();
        inst.m_NewDoc.addPage(inst.m_Page);
        inst.m_HasBBox = false;
        try {
            inst.m_Content = new PDPageContentStream(inst.m_NewDoc, inst.m_Page);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Implementation
    protected static boolean SetBBox(long Instance_, int BoundaryType, double Left, double Bottom, double width, double height) {
        return BoundaryType == PageBoundary.MEDIA_BOX.ordinal() && onPage(Instance_, inst -> {
            inst.m_Page.setMediaBox(new PDRectangle((float) Left, (float) Bottom, (float) width, (float) height));
            inst.m_HasBBox = true;
        });
    }

    @Implementation
    protected static boolean SaveGraphicsState(long Instance_) {
        return onPage(Instance_, inst -> inst.m_Content.saveGraphicsState());
    }

    @Implementation
    protected static boolean RestoreGraphicsState(long Instance_) {
        return onPage(Instance_, inst -> inst.m_Content.restoreGraphicsState());
    }

    @Implementation
    protected static boolean SetMatrix(long Instance_, double a, double b, double c, double d, double e, double f) {
        return onPage(Instance_, inst -> inst.m_Content.transform(
                new Matrix((float) a, (float) b, (float) c, (float) d, (float) e, (float) f)));
    }

    @Implementation
    protected static boolean InsertImageEx(long Instance_, double X, double Y, double Width, double Height, String ImageFile) {
        return onPage(Instance_, inst -> {
            // An image needs the page's bounding box first.
            if (!inst.m_HasBBox)
                throw new IOException("The page has no bounding box");
            inst.m_Content.drawImage(PDImageXObject.createFromFile(ImageFile, inst.m_NewDoc),
                    (float) X, (float) Y, (float) Width, (float) Height);
        });
    }

    @Implementation
    protected static boolean EndPage(long Instance_) {
        return onPage(Instance_, inst -> {
            PDPageContentStream content = inst.m_Content;
            inst.m_Content = null;
            content.close();
        });
    }

    @Implementation
    protected static boolean CloseFile(long Instance_) {
        Instance inst = s_Instances.get(Instance_);
        if (inst == null || inst.m_NewDoc == null)
            return false;
        if (inst.m_Content != null)
            EndPage(Instance_);
        try {
            inst.m_NewDoc.save(inst.m_NewFile);
        } catch (IOException e) {
            return false;
        } finally {
            close(inst.m_NewDoc);
            inst.m_NewDoc = null;
        }
        return true;
    }

    /** The page (1-based) of the document open for reading, or null. */
    private static PDPage readPage(long Instance, int PageNum) {
        Instance inst = s_Instances.get(Instance);
        if (inst == null || inst.m_Doc == null || PageNum < 1 || PageNum > inst.m_Doc.getNumberOfPages())
            return null;
        return inst.m_Doc.getPage(PageNum - 1);
    }

    /** Width and height of the page as shown, in points. */
    private static float[] pageSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0)
            return new float[] { box.getHeight(), box.getWidth() };
        return new float[] { box.getWidth(), box.getHeight() };
    }

    private interface PageOp {
        void run(Instance inst) throws IOException;
    }

    /** Runs op on the instance's page being written: false when there is none or op fails. */
    private static boolean onPage(long Instance_, PageOp op) {
        Instance inst = s_Instances.get(Instance_);
        if (inst == null || inst.m_Content == null)
            return false;
        try {
            op.run(inst);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    private static void close(PDDocument doc) {
        try {
            if (doc != null)
                doc.close();
        } catch (IOException e) {
            // Nothing more can be released.
        }
    }
}
