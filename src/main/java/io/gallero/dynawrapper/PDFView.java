package io.gallero.dynawrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one page of a PDF file, rendered by DynaPDF at the view's width. Touch events are left to
 * the activity, which scrolls this view and turns pages.
 */
public class PDFView extends View {
    public enum TPageAction {
        paFirstPage,
        paPrevPage,
        paNextPage,
        paLastPage
    }

    DynaPDF   m_PDF;
    int       m_PageCount = 0;
    int       m_PageNum   = 1;
    TextView  m_Text;

    public PDFView(Context context) throws PDFException {
        super(context);
        m_PDF = new DynaPDF();
    }

    /**
     * Opens the file and makes page 1 the current page. A negative result means no document.
     */
    public int OpenFile(String fileName, int docPasswordType, String password){
        int rc = m_PDF.openFile(fileName, docPasswordType, password);
        m_PageCount = rc < 0 ? 0 : rc;
        m_PageNum = 1;
        return rc;
    }

    public int GetPageCount(){
        return m_PageCount;
    }

    public void SetTextView(TextView text){
        m_Text = text;
    }

    /**
     * Moves to the page that the action names, by count pages for previous and next, keeping the
     * page within 1..page count, then renders it and updates the label.
     */
    public void RenderPage(TPageAction action, int count){
        switch(action){
            case paFirstPage: m_PageNum = 1; break;
            case paPrevPage:  m_PageNum -= count; break;
            case paNextPage:  m_PageNum += count; break;
            case paLastPage:  m_PageNum = m_PageCount; break;
        }
        if(m_PageNum > m_PageCount) m_PageNum = m_PageCount;
        if(m_PageNum < 1) m_PageNum = 1;
        if(m_Text != null) m_Text.setText(m_PageNum + "/" + m_PageCount);
        RenderPage(getWidth(), getHeight());
    }

    private void RenderPage(int width, int height){
        if(m_PageCount > 0 && width > 0)
            m_PDF.renderPage(m_PageNum, width, height);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        // The view has no size yet when OpenFile runs, so the first page is rendered here.
        RenderPage(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas){
        Bitmap bitmap = m_PDF.getBitmap();
        if(bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    public void onDestroy(){
        m_PDF.onDestroy();
    }
}
