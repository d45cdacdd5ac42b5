/*
 * Opens temp.pdf from the public DCIM directory in a PDFView, lays out a bottom toolbar of four
 * navigation buttons around a page counter, and then writes a two-page sample PDF with DynaPDF.
 * Navigation by button, touch or trackball is passed to PDFView.RenderPage with a TPageAction. The
 * touch and trackball handlers share the press point (m_dx, m_dy), the last pointer position (m_x,
 * m_y) and m_Down. Drags scroll the view, and on release a horizontal travel of more than 30
 * pixels flips the page.
 */
package io.gallero.dynawrapper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class PDFViewActivity extends Activity {
    PDFView      m_PDFView;
    boolean      m_Down;
    /**
     * m_x and m_y hold the previous pointer position for incremental scroll deltas; m_dx keeps the
     * press position for the page-flip test, while m_dy is set but not read.
     */
    float        m_x,m_y,m_dx,m_dy;

    /**
     * One listener serves all four buttons; onCreate fills the button fields after construction,
     * so onClick relies on them being assigned before any click.
     */
    private class MyButtonHandler implements View.OnClickListener {

        Button     m_First,m_Prev,m_Next,m_Last;
        TextView   m_Text;
        PDFView    m_PDFView;

        public MyButtonHandler(PDFView PDFInst){
            m_PDFView = PDFInst;
        }

        /**
         * Buttons are matched by reference, so a view other than the four falls through and does
         * nothing.
         */
        public void onClick(View view) {
            if(view==m_First){
                m_PDFView.RenderPage(PDFView.TPageAction.paFirstPage,1);
            }else
            if(view==m_Next){
                m_PDFView.RenderPage(PDFView.TPageAction.paNextPage,1);
            }else
            if(view==m_Prev){
                m_PDFView.RenderPage(PDFView.TPageAction.paPrevPage, 1);
            }else
            if(view==m_Last){
                m_PDFView.RenderPage(PDFView.TPageAction.paLastPage, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PDFView = new PDFView(this);
            getApplicationContext().getFilesDir().mkdirs();
            File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "temp.pdf");
            // The empty string joins the path and the existence flag directly, e.g.
            // ".../DCIM/temp.pdf" followed by "true".
            Log.d(PDFViewActivity.class.getSimpleName(), pdfFile.getAbsolutePath() + "" + pdfFile.exists());
            m_PDFView.OpenFile(pdfFile.getAbsolutePath(), DynaPDF.ptOpen,"");
            MyButtonHandler bh = new MyButtonHandler(m_PDFView);
            LinearLayout hlayout = new LinearLayout(this);
            hlayout.setOrientation(LinearLayout.HORIZONTAL);
            hlayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            bh.m_First = new Button(this);
            bh.m_First.setText("<<");
            bh.m_First.setOnClickListener(bh);
            hlayout.addView(bh.m_First);
            bh.m_Prev = new Button(this);
            bh.m_Prev.setText(" < ");
            bh.m_Prev.setOnClickListener(bh);
            hlayout.addView(bh.m_Prev);
            bh.m_Text = new TextView(this);
            // The counter starts at page 1 of GetPageCount() and is handed to the view right
            // after.
            bh.m_Text.setText("1/" + m_PDFView.GetPageCount());
            hlayout.addView(bh.m_Text);
            m_PDFView.SetTextView(bh.m_Text);
            bh.m_Next = new Button(this);
            bh.m_Next.setText(" > ");
            bh.m_Next.setOnClickListener(bh);
            hlayout.addView(bh.m_Next);
            bh.m_Last = new Button(this);
            bh.m_Last.setText(">>");
            bh.m_Last.setOnClickListener(bh);
            hlayout.addView(bh.m_Last);
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));	
            layout.setGravity(Gravity.FILL);
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            hlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The id 100 is what the ABOVE rule below refers to, keeping the PDF view above the
            // toolbar; both must change together.
            hlayout.setId(100);
            layout.addView(hlayout, hlp);
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            llp.addRule(RelativeLayout.ABOVE,100);
            layout.addView(m_PDFView,llp);
            setContentView(layout);
            // Runs after the layout is set; any exception from it or the setup above is rethrown
            // as a RuntimeException, ending onCreate.
            writePdf();

        } catch (Exception e) {
            System.out.print("Instantion failed: "+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes earlier outputs in the app's external "pdf" directory, saves the launcher icon as a
     * quality-100 JPEG, then builds the document in the order createNewPdf, per page appendPage,
     * setBoundingBox, drawing, endPage, and finally closeFile.
     */
    private void writePdf() throws Exception {
        File targetDirPdf = getExternalFilesDir("pdf");
        File generatedDocument = new File(targetDirPdf, "generated.pdf");
        File generatedImage = new File(targetDirPdf, "image.jpg");

        generatedDocument.delete();
        generatedImage.delete();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        try (FileOutputStream out = new FileOutputStream(generatedImage)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        DynaPDF dynapdf = new DynaPDF();
        try {
            dynapdf.createNewPdf(generatedDocument.getAbsolutePath());
            dynapdf.appendPage();
            // The page box takes the icon's pixel size, so one pixel maps to one page unit.
            dynapdf.setBoundingBox(PageBoundary.MEDIA_BOX, 0D, 0D, bitmap.getWidth(), bitmap.getHeight());
            dynapdf.saveGraphicsState();
            // Doubles both axes, so an icon of width w and height h is drawn 2w by 2h on a w by h
            // page and only a quarter of it fits inside the page box.
            dynapdf.applyMatrix(2,0,0,2,0,0);
            dynapdf.insertImage(0D, 0D, bitmap.getWidth(), bitmap.getHeight(), generatedImage.getPath());
            // Returns to the unscaled state saved just before the matrix was set.
            dynapdf.restoreGraphicsState();
            dynapdf.endPage();

            // The second page draws the same image unscaled, exactly filling its page box.
            dynapdf.appendPage();
            dynapdf.setBoundingBox(PageBoundary.MEDIA_BOX, 0D, 0D, bitmap.getWidth(), bitmap.getHeight());
            dynapdf.insertImage(0D, 0D,bitmap.getWidth(), bitmap.getHeight(), generatedImage.getPath());
            dynapdf.endPage();
            dynapdf.closeFile();
        } finally {
            // Frees the native instance, also when one of the calls above throws.
            dynapdf.onDestroy();
        }
    }

    /**
     * Releases the view before the Activity's own teardown and drops the reference.
     */
    public void onDestroy(){

        if(m_PDFView!=null)
            m_PDFView.onDestroy();
        m_PDFView = null;
        super.onDestroy();
    }

    /**
     * Down records the press point; move scrolls by the change since the last point, e.g. x going
     * from 200 to 180 scrolls by +20; up compares the release with the press, e.g. press 300 and
     * release 250 gives 50 > 30 and the next page, while release 340 gives -40 and the previous
     * one.
     */
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_dx = m_x = event.getX();
                m_dy = m_y = event.getY();
                m_Down = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();
                // Todo: Add check for bounderies!!!
                if(m_Down){
                    // The int cast drops fractional deltas, and since m_x takes the exact new
                    // value the dropped fraction is not carried over.
                    m_PDFView.scrollBy((int)(m_x - x),(int)(m_y - y));
                }
                m_x = x;
                m_y = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                float x = event.getX();
                float y = event.getY();

                if(m_Down){
                    if(m_dx - x > 30)
                        m_PDFView.RenderPage(PDFView.TPageAction.paNextPage,1);
                    else
                    if(m_dx - x < -30)
                        m_PDFView.RenderPage(PDFView.TPageAction.paPrevPage,1);
                }
                m_Down = false;
                break;
            }
            default:
                // Other actions report the event as not handled.
                return false;
        }
        return true;
    }

    /**
     * Mirrors onTouchEvent step for step, including the 30-pixel threshold, so a change to one
     * should be made in both.
     */
    public boolean onTrackballEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_dx = m_x = event.getX();
                m_dy = m_y = event.getY();
                m_Down = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();
                // Todo: Add check for bounderies!!!
                if(m_Down){
                    m_PDFView.scrollBy((int)(m_x - x),(int)(m_y - y));
                }
                m_x = x;
                m_y = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                float x = event.getX();
                float y = event.getY();

                if(m_Down){
                    if(m_dx - x > 30)
                        m_PDFView.RenderPage(PDFView.TPageAction.paNextPage,1);
                    else
                        if(m_dx - x < -30)
                            m_PDFView.RenderPage(PDFView.TPageAction.paPrevPage,1);
                }
                m_Down = false;
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
