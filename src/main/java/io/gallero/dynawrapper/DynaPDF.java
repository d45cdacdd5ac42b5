package io.gallero.dynawrapper;

import android.graphics.Bitmap;

/**
 * Thin wrapper around one native DynaPDF instance. The handle is kept in m_Instance and is the
 * first argument of every native method. onDestroy resets it to 0.
 */
public class DynaPDF {
    /**
     * The fit modes, password types and render flags are plain ints passed straight to native
     * code, so their values must match what the native library expects.
     */
    public static final int psFitWidth       = 0;
    public static final int psFitHeight      = 1;
    public static final int psFitBest        = 2;
    public static final int psFitZoom        = 3;
    public static final int ptOpen           = 0;
    public static final int ptOwner          = 1;
    public static final int ptForceRepair    = 2;
    /**
     * The rf values are distinct powers of two and can be combined with bitwise OR, e.g.
     * rfExclAnnotations | rfRotate90 = 288.
     */
    public static final int rfDefault        = 0;
    public static final int rfScaleToMediaBox= 1;
    public static final int rfIgnoreCropBox  = 2;
    public static final int rfClipToArtBox   = 4;
    public static final int rfClipToBleedBox = 8;
    public static final int rfClipToTrimBox  = 16;
    public static final int rfExclAnnotations= 32;
    public static final int rfExclFormFields = 64;
    public static final int rfSkipUpdateBG   = 128;
    public static final int rfRotate90       = 256;
    public static final int rfRotate180      = 512;
    public static final int rfRotate270      = 1024;
    /**
     * This bitmap is reused between renderPage calls and replaced only when the page size changes.
     */
    private Bitmap  m_Bitmap = null;
    private int     m_DefScale  = 0;
    private int     m_Flags     = 0;
    private long    m_Instance  = 0;
    private float   m_Scale = 1.0f;

    private static native long CreateInstance();

    private static native void DeleteInstance(long Instance);

    private static native void Abort(long Instance);

    private static native int  OpenPDFFile(long Instance,String FileName, int DocPasswordType, String Password);
    private static native boolean RenderPage(long Instance,int PageNum, int OrigX, int OrigY, float Scale, int DefScale, Bitmap BitMap);
    private static native boolean ImportPage(long Instance,int PageNum, int DefScale, float Scale, int ScrWidth, int ScrHeight, int Flags, int[] size);

	private static native boolean Append(long Instance_);
	private static native boolean CreateNewPdf(long Instance_, String FileName_);
	private static native boolean CloseFile(long Instance_);
	private static native boolean SaveGraphicsState(long Instance_);
	private static native boolean RestoreGraphicsState(long Instance_);
	private static native boolean SetMatrix(long Instance_, double a, double b, double c, double d, double e, double f);
	private static native boolean SetBBox(long Instance_,int BoundaryType, double  Left, double Bottom, double width, double height);
	private static native boolean InsertImageEx(long Instance_,double X, double Y, double Width, double Height, String ImageFile);
	private static native boolean EndPage(long Instance_);
	private static native boolean SetDocInfo(long Instance_,int InfoTag, String Value);

    static {
        // This runs once when the class is initialized, before any native method here can be
        // called. It fails with UnsatisfiedLinkError if libdynapdf cannot be loaded.
        System.loadLibrary("dynapdf");
    }

    public DynaPDF() throws PDFException{
         // A zero handle means the native instance could not be created, so construction fails
         // instead of leaving an object whose calls would all receive 0.
         m_Instance = CreateInstance();
        if( m_Instance == 0 ){
            throw new OutOfMemoryError("Out of memory!");
        }
    }

    public void onDestroy(){
        // Resetting the handle to 0 makes repeated calls harmless and keeps the same instance from
        // being deleted twice.
        if(m_Instance!=0){
            DeleteInstance(m_Instance);
            m_Instance = 0;
        }
    }
	
	public void abort(){
		 Abort(m_Instance);
    }

    /**
     * Returns the shared bitmap, which is null until a page has been rendered. The next renderPage
     * may draw over it or replace it.
     */
    public Bitmap getBitmap(){
        return m_Bitmap;
    }
    public int openFile(String pdfFile, int docPasswordType, String password){
        // Every newly opened file starts at scale 1.0, whatever scale the previous document used.
        // The native result code is returned unchanged.
        m_Scale = 1.0f;
        return OpenPDFFile(m_Instance,pdfFile,docPasswordType,password);
    }

    public boolean renderPage(int page,int screenWidth,int screenHeight){
        int[] pagewidthheight;

        pagewidthheight = new int[2];
        // ImportPage writes the page size in pixels into pagewidthheight, width at index 0 and
        // height at index 1. If it fails, no bitmap is allocated or drawn.
        if(!ImportPage(m_Instance,page,m_DefScale,m_Scale,screenWidth,screenHeight,m_Flags,pagewidthheight))
            return false;
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1920 page takes about 8.3 MB. Reusing a
        // bitmap of the same size avoids that allocation on every page turn.
        if(m_Bitmap == null || m_Bitmap.getWidth()!=pagewidthheight[0] || m_Bitmap.getHeight()!=pagewidthheight[1]){
            m_Bitmap = Bitmap.createBitmap(pagewidthheight[0],pagewidthheight[1], Bitmap.Config.ARGB_8888);
        }
        // Drawing starts at origin 0,0 and uses the same scale that was passed to ImportPage, so
        // the page matches the bitmap just sized for it.
        return RenderPage(m_Instance,page,0,0,m_Scale,m_DefScale,m_Bitmap);
    }
	
	public String[] getPageAnnotations(int page){
		return null;
	}

    /**
     * This function is used to create a new PDF file. Its the first method which should called if you are working
     * with the ImportPage and NewPage function. Before you leave your application you should call the CloseFile function,
     * which will write the page tree and other things into the file and closes it.
     *
     * @param fileName The name of the new PDF file.
     */
    public void createNewPdf(String fileName) throws PDFException{
        // Each wrapper below turns a false native result into a PDFException that carries no
        // further detail.
        if(!CreateNewPdf(m_Instance, fileName))
            throw new PDFException();
    }

    /**
     * Writes the document information to the PDF file. Note: This function has to be called before you add the first page.
     *
     * @param docInfoField DocInfoField value of the Title, Author, ... constants
     * @param value The new value
     */
    public void setDocumentInfoField(DocumentInfoField docInfoField, String value) throws PDFException {
        // The enum ordinal is sent as the native info tag, so reordering or inserting
        // DocumentInfoField constants changes which field gets written.
        if(!SetDocInfo(m_Instance, docInfoField.ordinal(), value))
            throw new PDFException();
    }

    /**
     * This function is used to create a new page. After a page has been added you must call at least the SetBBox to define the bounding box of the page
     * before you start using any other methods like NewLine and such. Important: After the last page has been added you have to call the CloseFile function
     * otherwise you can't view the created PDF document correctly!
     *
     * @throws PDFException
     */
    public void appendPage() throws PDFException {
        if(!Append(m_Instance))
            throw new PDFException();
    }

    /**
     * This function sets the bounding box of the new page. You have to call this function right after you have added a page with the NewPage function.
     * On some operating systems you may also have to know that the coordinate system origin has to start at the upper left location rather than at the lower left location.
     * The width and height you submit with this function will be multiplied with the current zoom factor which can be changed with the SetZoom function.
     * If you never changed the zoom factor its set to 1.0 by default.
     *
     * @param pageBoundary The PageBoundary value of the type constants
     * @param x Upper left x-value of the page
     * @param y Upper left y-value of the page
     * @param width The actual width of the page which should be used
     * @param height The actual height of the page which should be used
     * @throws PDFException
     */
    public void setBoundingBox(PageBoundary pageBoundary, double x, double y, double width, double height) throws PDFException {
        // The same ordinal rule applies here: the order of the PageBoundary constants defines the
        // native boundary type.
        if(!SetBBox(m_Instance, pageBoundary.ordinal(), x, y, width, height))
            throw new PDFException();
    }

    /**
     * Use this function to add an image to the PDF file.
     * First you have to call the SetBBox function if not already done, then you can add the image at once with this function.
     * If you get an error, then you probably forgot to call the SetBBox function before. The ranges for the Xpos, Ypos, Width, and the Height parameters
     * should only be positive. You should also know that if you use the SetMatrix function before using the Image function, you have to adjust its position.
     * That means if you did rotate the page by 90°, then the y-axes would go to the left site and the x-axes would grow upwards.
     *
     * @param x Left x-position for the image.
     * @param y Bottom y-position for the image.
     * @param width Visible width of the image on the page.
     * @param height Visible height of the image on the page.
     * @param imageFile Name of the image, should not start with a \ or with a #.
     */
    public void insertImage(double x, double y, double width, double height, String imageFile) throws PDFException{
        if(!InsertImageEx(m_Instance, x, y, width, height, imageFile))
            throw new PDFException();
    }

    /**
     * This function is used to set or reset the current transformation matrix.
     * This command is handy if you have to rotate the page [-> 0 1 -1 0].
     * This function is limited to the current page, so if you move the x or y axes with this function then its at the old position on the next page again.
     * You can pass in any transformation matrix, even the identity matrix [1 0 0 1 0 0].
     * @param a Specifies the horizontal scaling. Range -infinite to +infinite.
     * @param b Specifies the horizontal skewing. Range -infinite to +infinite.
     * @param c Specifies the vertical skewing. Range -infinite to +infinite.
     * @param d Specifies the vertical scaling. Range -infinite to +infinite.
     * @param x Specifies the x-axes translation.
     * @param y Specifies the y-axes translation.
     * @throws PDFException
     */
    public void applyMatrix(double a, double b, double c, double d, double x, double y) throws PDFException{
        if(!SetMatrix(m_Instance,a,b,c,d,x,y))
            throw new PDFException();
    }

    /**
     * This function saves the current graphics state.
     *
     * @throws PDFException
     */
    public void saveGraphicsState() throws PDFException {
        if(!SaveGraphicsState(m_Instance))
            throw new PDFException();
    }

    /**
     * This function restores the last saved state.
     *
     * @throws PDFException
     */
    public void restoreGraphicsState() throws PDFException {
        if(!RestoreGraphicsState(m_Instance))
            throw new PDFException();
    }

    /**
     * This function finalizes the page and writes the page stream or page object back into the file.
     *
     * @throws PDFException
     */
    public void endPage() throws PDFException {
        if(!EndPage(m_Instance))
            throw new PDFException();
    }

    /**
     * This function writes the Xref table and all other outstanding data to the hard disk and closes the PDF file after this.
     *
     * @throws PDFException
     */
    public void closeFile() throws PDFException {
        if(!CloseFile(m_Instance))
            throw new PDFException();
    }
}
