/*
 * A vertical LinearLayout that shows a bitmap inside a border, with a title bar built alongside
 * it, and lets a double tap switch between two zoom layouts. Loading a file resets to a 1x1
 * placeholder, reads the image size, picks a sample size, decodes with retries on
 * OutOfMemoryError, and rotates JPEGs by their EXIF orientation. After that,
 * updateAfterCreateImage pushes the bitmap into the ImageView. A touch listener set up in the
 * constructor drops gestures that begin outside the view and feeds the rest to a GestureDetector
 * and a ScaleGestureDetector. Zoom state is kept as bit flags in m_ImagePreviewType, and each
 * change is reported to an optional ZoomListener.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

// preview di un'immagine con zoom
public class MImagePreview extends LinearLayout
{
	/**
	 * Callback for zoom changes; the shown callers always pass -1 as oldZoom and the new
	 * IMAGE_PREVIEW_TYPE_ZOOM_* flag as newZoom.
	 */
	public interface ZoomListener {
		void zoomChanged(int oldZoom, int newZoom);
	}

    /**
     * Shared mutable colour used for the title bar, the 1x1 default bitmap and the ImageView
     * background; changing it affects every instance at its next updateColors or image update.
     */
    public static int COLOR_BACKGROUND = new MColor(224, 224, 224).getRGB();

	private LinearLayout m_TitleBar = null;
    private TextView m_Title = null;
	private ImageView m_Image = null;
	private MBorder border = null;
	/**
	 * Never null after construction, because every loader assigns a new bitmap instead of clearing
	 * it, so getInfo and updateAfterCreateImage can dereference it directly.
	 */
	private Bitmap m_Bitmap = null;
    private String m_BitmapFilePath = null;
    private String m_BitmapFileGraphicFormat = null;
    /**
     * Decode subsampling factor; 1 for default and drawable images, raised when decoding or
     * rotation had to shrink the image.
     */
    private int m_ImageSampleSize;
    private boolean m_IsHorizontalImage = true;
    private boolean m_IsBlocking = false;

    private int m_Width;
    private int m_Height;

    /**
     * Returns {x, y, width, height} in pixels, in the same order setBounds takes them.
     */
    public int[] getBounds() {
        int[] bounds = new int[4];
        bounds[0] = m_X;
        bounds[1] = m_Y;
        bounds[2] = m_Width;
        bounds[3] = m_Height;
        return bounds;
    }
    public void setBounds(int x, int y, int w, int h) {
        this.m_X = x;
        this.m_Y = y;
        this.m_Width = w;
        this.m_Height = h;

    }
    /**
     * Derives pixel bounds from the cell fields; for example, cell (2,3) spanning 4x5 cells of
     * 10x20 gives x=20, y=60, w=40, h=100. If setBoundsInCell was never called, every cell field
     * is 0, so all bounds become 0.
     */
    public void setBoundsByCellDimension(int cellWidth, int cellHeightWithLeading) {
        int xInPixel = this.m_C * cellWidth;
        int yInPixel = this.m_R * cellHeightWithLeading;
        int wInPixel = this.m_Columns * cellWidth;
        int hInPixel = this.m_Rows * cellHeightWithLeading;
        setBounds(xInPixel, yInPixel, wInPixel, hInPixel);
    }
    /**
     * Stores only the cell position and span; the pixel bounds stay unchanged until
     * setBoundsByCellDimension converts them.
     */
    public void setBoundsInCell(int c, int r, int columns, int rows) {
        m_C = c;
        m_R = r;
        m_Columns = columns;
        m_Rows = rows;
    }
    /**
     * Returns {column, row, columns, rows}.
     */
    public int[] getBoundsInCells() {
        int[] bounds = new int[4];
        bounds[0] = m_C;
        bounds[1] = m_R;
        bounds[2] = m_Columns;
        bounds[3] = m_Rows;
        return bounds;
    }
    public int getBoundsX() {
        return m_X;
    }
    public int getBoundsY() {
        return m_Y;
    }
    public int getBoundsWidth() {
        return m_Width;
    }
    public int getBoundsHeight() {
        return m_Height;
    }
    private int m_X;
    private int m_Y;
    private int m_C;
    private int m_R;
    private int m_Columns;
    private int m_Rows;

    /**
     * Scale type the ImageView had at construction, which setImageZoom restores.
     */
    private ImageView.ScaleType m_defaultScaleType;
    /**
     * EXIF reader kept only for JPEG files; null for default and drawable images.
     */
    private ExifInterface m_ExifMetadata;
    /**
     * EXIF orientation tag, 0 when no file is loaded and -1 when the tag is missing; getInfo skips
     * the rotation lines only for -1.
     */
    private int m_ExifOrientation;
    /**
     * Tells whether the bitmap pixels were already rotated, so getInfo can report file orientation
     * and bitmap orientation separately.
     */
    private boolean m_IsBitmapRotated;
	
    /**
     * The activity is used only to get the application context for the two gesture detectors.
     */
    public MImagePreview(Context context, final Activity activity)
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);

        m_TitleBar = new LinearLayout(context);
        m_Title = new TextView(context);
        m_Title.setSingleLine();
        m_Title.setEllipsize(TextUtils.TruncateAt.END);
        m_Title.setGravity(Gravity.CENTER_HORIZONTAL);
        // The title fills the width on a single line and is cut with an ellipsis at the end.
        m_TitleBar.addView(m_Title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		m_Image = new ImageView(context);
        // Lets the ImageView resize its bounds to keep the bitmap's aspect ratio.
        m_Image.setAdjustViewBounds(true);

		border = new MBorder(getContext());
		border.setBorderWidth(0);
		border.addView(m_Image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		addView(border, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// updateColors uses m_TitleBar and border, so it can run only after both are created.
		updateColors();

        // Placeholder so m_Bitmap is non-null before any load; the default scale type is captured
        // before any zoom method changes it.
        m_Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        m_defaultScaleType = m_Image.getScaleType();

        // The listener's fields hold per-gesture state across the events of one touch sequence.
        setOnTouchListener(new View.OnTouchListener() {

            // Returning true marks the scale event as handled, so each getScaleFactor is measured
            // against the previous event rather than the gesture start.
            ScaleGestureDetector scaleGestureHandler = new ScaleGestureDetector(activity.getApplicationContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = detector.getScaleFactor();
                    return true;
                }

            });

            // Start point of the current gesture, copied from its ACTION_DOWN event.
            private float firstEventX;
            private float firstEventY;
            private MotionEvent firstEvent;
            // Separate start point for discrete scrolling; a pinch clears it, and the next move
            // sets it again.
            private float firstEventForScrollDiscreteX;
            private float firstEventForScrollDiscreteY;
            private MotionEvent firstEventForScrollDiscrete;

            // Release point, recorded only on ACTION_UP after a discrete scroll.
            private float lastEventX;
            private float lastEventY;
            private MotionEvent lastEvent;

            // A double tap toggles the zoom, but only when no pinch is in progress.
            final GestureDetector baseGestureHandler = new GestureDetector(activity.getApplicationContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                public void onLongPress(MotionEvent e) {

                    if (!scaleGestureHandler.isInProgress()) {
                    }

                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                	if(!scaleGestureHandler.isInProgress()) {
                        zoomImagePreviewOnDoubleTap();
                    }
                	return true;
                }

                // Marks the gesture as a scroll. It is continuous when the view's real width or
                // height exceeds the limit, and discrete otherwise. Returning false reports the
                // scroll as not consumed.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    if(!scaleGestureHandler.isInProgress()) {

                        isScroll = true;
                        if (isWidthGreaterThanScreen() || isHeightGreaterThanScreen() ) {
                            scrollType = SCROLL_CONTINUE;
                            float dX = -distanceX;
                            float dY = -distanceY;
                        } else {
                            scrollType = SCROLL_DISCRETE;
                        }
                    }

                    return false;
                }
            });

            // Values for scrollType; each ACTION_UP resets it to SCROLL_UNDEFINED.
            final int SCROLL_UNDEFINED = 0;
            final int SCROLL_DISCRETE = 1;
            final int SCROLL_CONTINUE = 2;

            int scrollType = SCROLL_UNDEFINED;
            boolean isScroll = false;

            // Set on every ACTION_DOWN; while false, every later event of that sequence is
            // rejected until the next ACTION_DOWN.
            boolean isFirstEventInside = true;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Analisi dell'evento (controlli sullo stato)
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Prima semplice interpretazione: memorizzo per l'evento
                    // ACTION_DOWN lo stato in base alla posizione sulla finestra
                    if (isInsideBounds(event.getX(), event.getY()) == false)
                    {
                        // Gesto iniziato fuori dai bordi: si scarta tutta la sequenza
                        isFirstEventInside = false;
                        // Returning false leaves this event to the view's own handling and to its
                        // parents.
                        return false;
                    }
                    else
                    {
                        isFirstEventInside = true;

                        // The coordinates are copied into floats, and the later calculations use
                        // only those copies.
                        firstEvent = event;
                        firstEventX = firstEvent.getX();
                        firstEventY = firstEvent.getY();

                        firstEventForScrollDiscrete = firstEvent;
                        firstEventForScrollDiscreteX = firstEventX;
                        firstEventForScrollDiscreteY = firstEventY;

                        // Clears the previous gesture's release point so it cannot leak into this
                        // one.
                        lastEvent = null;
                        lastEventX = 0;
                        lastEventY = 0;
                    }
                } else if (isFirstEventInside == false) {
                    // Si scartano gli eventi successivi
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On release after a discrete scroll, the drag counts as vertical when
                    // horizontal movement is at most getButtonWidth (42) and vertical movement
                    // exceeds it. For example, dx=10, dy=100 qualifies, while dx=50, dy=100 does
                    // not.
                    if (isScroll && scrollType == SCROLL_DISCRETE) {

                        lastEvent = event;
                        lastEventX = lastEvent.getX();
                        lastEventY = lastEvent.getY();

                        // Null when a pinch cleared the start point and no move came afterwards.
                        if (firstEventForScrollDiscrete != null) {

                            float diffX = lastEventX - firstEventForScrollDiscreteX;
                            float diffY = lastEventY - firstEventForScrollDiscreteY;

                            if (Math.abs(diffX) <= getButtonWidth() && Math.abs(diffY) > getButtonWidth()) {
                                // Scorrimento verticale
                            }
                        }
                    }

                    // Resets the classification so the next gesture starts undefined.
                    isScroll = false;
                    scrollType = SCROLL_UNDEFINED;
                    isFirstEventInside = true;

                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // After a pinch clears the start point, the first later move becomes the new
                    // start, so the release check measures only movement after the pinch.
                    if (firstEventForScrollDiscrete == null) {
                        // Catturare l'evento intermedio come primo valido
                        firstEventForScrollDiscrete = event;
                        firstEventForScrollDiscreteX = event.getX();
                        firstEventForScrollDiscreteY = event.getY();
                    }
                }

                // Both detectors receive every accepted event, ACTION_DOWN included, after the
                // state updates above. A pinch still in progress then clears the discrete start
                // point.
                baseGestureHandler.onTouchEvent( event );
                scaleGestureHandler.onTouchEvent( event );

                // Controlli e forzature
                if( scaleGestureHandler.isInProgress() == true) {
                    // Scale in corso: annullato lo scroll discreto
                    this.firstEventForScrollDiscrete = null;
                    this.firstEventForScrollDiscreteX = 0;
                    this.firstEventForScrollDiscreteY = 0;
                }

                // Consuming every accepted event keeps the rest of the gesture's events coming to
                // this listener.
                return true;

            }
        });



	}

    /**
     * Optional; while null, zoom changes are not reported.
     */
    private ZoomListener _zoomListener;

    /**
     * Zoom modes are single bits above the low three; resetImagePreviewTypeWithoutResetPosition
     * clears only bits from 8 upward. The state starts as ZOOM_MIN (16).
     */
    private final static int IMAGE_PREVIEW_TYPE_FULL_SCREEN = 8;
    public final static int IMAGE_PREVIEW_TYPE_ZOOM_MIN = 16;
    public final static int IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE = 32;
    private final static int IMAGE_PREVIEW_TYPE_ZOOM_FREE = 64;

    private int m_ImagePreviewType = IMAGE_PREVIEW_TYPE_ZOOM_MIN;

    /**
     * True when any bit of zoom is set; for example, 16 & 32 = 0 gives false.
     */
    private boolean isImagePreviewZoomSetted(int zoom) {
        return ((m_ImagePreviewType & zoom) > 0);
    }

    public boolean isImagePreviewZoomMin() {
        return isImagePreviewZoomSetted(IMAGE_PREVIEW_TYPE_ZOOM_MIN);
    }
    public boolean isImagePreviewZoomDouble() {
        return isImagePreviewZoomSetted(IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE);
    }
    public boolean isImagePreviewFullScreen() {
        return isImagePreviewZoomSetted(IMAGE_PREVIEW_TYPE_FULL_SCREEN);
    }
    public boolean isImagePreviewZoomFree() {
        return isImagePreviewZoomSetted(IMAGE_PREVIEW_TYPE_ZOOM_FREE);
    }

    /**
     * Minimum zoom switches to double, and every other state, including no zoom bit at all,
     * returns to minimum. If several bits were set, minimum is checked first.
     */
    public void zoomImagePreviewOnDoubleTap() {
        if (isImagePreviewZoomMin()) {
            setImagePreviewToZoomDouble();
        } else if (isImagePreviewZoomDouble()) {
            setImagePreviewToZoomMin();
        } else if (isImagePreviewFullScreen()) {
            setImagePreviewToZoomMin();
        } else if (isImagePreviewZoomFree() ) {
            setImagePreviewToZoomMin();
        } else {
            // Default in caso di errori di stato
            setImagePreviewToZoomMin();
        }
    }

    /**
     * Doubles the layout size from the ImageView's measured size; for example, 300x200 becomes
     * 600x400. It needs the view already measured (otherwise the size becomes 0) and attached with
     * non-null layout params. Zoom bits are cleared first, so only one zoom flag remains.
     */
    private void setImagePreviewToZoomDouble() {
        resetImagePreviewTypeWithoutResetPosition();
        setImagePreviewType(IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE);

        ViewGroup.LayoutParams lp = getLayoutParams();

        lp.width = this.m_Image.getMeasuredWidth() * 2;
        lp.height = this.m_Image.getMeasuredHeight() * 2;

        m_Image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.setLayoutParams(lp);

        if (this._zoomListener != null) {
            this._zoomListener.zoomChanged(-1, IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE);
        }
    }
    /**
     * Returns to filling the parent, and CENTER_INSIDE only scales the bitmap down to fit and
     * never enlarges it.
     */
    public void setImagePreviewToZoomMin() {
        resetImagePreviewTypeWithoutResetPosition();
        setImagePreviewType(IMAGE_PREVIEW_TYPE_ZOOM_MIN);

        ViewGroup.LayoutParams lp = getLayoutParams();

        lp.width = LayoutParams.FILL_PARENT;
        lp.height = LayoutParams.FILL_PARENT;

        m_Image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.setLayoutParams(lp);

        if (this._zoomListener != null) {
            this._zoomListener.zoomChanged(-1, IMAGE_PREVIEW_TYPE_ZOOM_MIN);
        }
    }
    /**
     * Masking with 7 keeps bits 1, 2 and 4; for example, 16|2 = 18 becomes 2.
     */
    private void resetImagePreviewTypeWithoutResetPosition() {
        // Mantiene solo i bit di posizione, azzera quelli di zoom
        m_ImagePreviewType = m_ImagePreviewType & 7;
    }
    /**
     * ORs the flag in, so callers must clear the zoom bits first to avoid two zoom flags at once.
     */
    private void setImagePreviewType(int type) {
        m_ImagePreviewType = m_ImagePreviewType | type;
    }

    private View getCanvas() {
        return null;
    }

    /**
     * Reapplies the shared colours; call it again after changing COLOR_BACKGROUND.
     */
    public void updateColors() {
		m_TitleBar.setBackgroundColor(COLOR_BACKGROUND);
		border.setBorderColors( new MColor[]{MColor.BLACK, MColor.WHITE} );
	}
	
	/**
	 * Fixed pixel size used as the drag threshold in touch handling and as the unit for
	 * getMinBoundsWidth.
	 */
	public int getButtonWidth() {
	 	int nshCourseEnvironment = 42;
	 	return nshCourseEnvironment;
	}
	public int getButtonHeight() {
		int nsvCourseEnvironment = 42;
	 	return nsvCourseEnvironment;
	}
	/**
	 * Fixed screen size, used only by getMinBoundsWidthNew and getMinBoundsHeightNew.
	 */
	private int getScreenWidth() {
		return 640;
	}
	private int getScreenHeight() {
		return 480;
	}
	/**
	 * Fixed limit that the real view size is compared against in the isXxxGreaterThanScreen
	 * checks.
	 */
	private int getScreenWidthMinusButtons() {
	 	return 42;
	}
	private int getScreenHeightMinusButtons() {
	 	return 42;
	}	
	
	/**
	 * Width/height ratio and its inverse, recomputed in updateAfterCreateImage.
	 */
	private float m_ImageFormFactor;
    private float m_ImageFormFactorInverse;

    /**
     * True only when both dimensions exceed their limits; for example, a real size of 100x30 gives
     * false because 30 ≤ 42.
     */
    public boolean isDimGreaterThanScreen() {
        boolean answer = false;
        if ( getRealWidth() > getScreenWidthMinusButtons() && getRealHeight() > getScreenHeightMinusButtons() ) {
            answer = true;
        }
        return answer;
    }
    public boolean isWidthGreaterThanScreen() {
        boolean answer = false;
        if ( getRealWidth() > getScreenWidthMinusButtons()) {
            answer = true;
        }
        return answer;
    }
    public boolean isHeightGreaterThanScreen() {
        boolean answer = false;
        if ( getRealHeight() > getScreenHeightMinusButtons() ) {
            answer = true;
        }
        return answer;
    }
	
	/**
	 * Recycles the current bitmap, so no caller may keep using it. It then installs a 1x1 RGB_565
	 * pixel of COLOR_BACKGROUND and resets all file metadata, so a failed load leaves a blank
	 * image with no file info.
	 */
	private void createDefaultImage() {
	    int numPixels = 1;
	    int width = 1;
	    int height = 1;
        if (m_Bitmap != null) {
    		m_Bitmap.recycle();
        }
		int [] colors = new int[numPixels];
		colors[0] = COLOR_BACKGROUND; // create an empty bitmap for the background
		m_Bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565); // create display bitmap
		m_BitmapFilePath = null;
        m_ImageSampleSize = 1;
        m_BitmapFileGraphicFormat = null;
        m_ExifOrientation = 0;
        m_ExifMetadata = null;
        m_IsBitmapRotated = false;
	}
	
	/**
	 * Draws the drawable at its intrinsic size onto an ARGB bitmap. Bitmap.createBitmap rejects
	 * zero or negative sizes, so the drawable needs positive intrinsic dimensions. File metadata
	 * is cleared because the image does not come from a file.
	 */
	public void setDrawable(Drawable d)
	{
	    int numPixels = 1;
		int [] colors  = new int[numPixels];
		colors[0] = COLOR_BACKGROUND;

		m_Bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d. getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(m_Bitmap);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);

		m_BitmapFilePath = null;
        m_ImageSampleSize = 1;
        m_BitmapFileGraphicFormat = null;
        m_ExifOrientation = 0;
        m_ExifMetadata = null;
        m_IsBitmapRotated = false;

        this.m_Image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        updateAfterCreateImage();
	}
	
	public void setTitle(String title) {
        this.m_Title.setText(title);
    }
    public String getTitle() {
        return this.m_Title.getText().toString();
    }

    /**
     * Zoom is computed by getZoom from the bitmap and view sizes. The file name, size and type
     * lines appear only when a non-empty path is set, and the file size is read from disk at call
     * time.
     */
    public String getInfo() {
        String info = "";
        
        info += "Dimensione immagine: "+ m_Bitmap.getWidth() +" x "+ m_Bitmap.getHeight();
        info += "\nDimensione finestra: "+ getRealWidth() +" x "+ getRealHeight();
        int zoom = getZoom(m_Bitmap.getWidth(), m_Bitmap.getHeight(), getRealWidth(), getRealHeight());
        info += "\nZoom: "+ zoom +"%";
        info += "\nRapporto file/bitmap: "+ m_ImageSampleSize +":1";
        // Rotazione: riportare l'orientamento ExifMetadata, valore di orientamento effettivo
        if (m_ExifOrientation != -1) {
            float rotationForView = getRotationForView();
            info += "\nOrientamento file: "+ m_ExifOrientation +" ("+ (int)rotationForView +"\ufffd)";
            float rotationForBitmap = m_IsBitmapRotated ? rotationForView : 0;
            info += "\nOrientamento bitmap: "+ (int)rotationForBitmap +"\ufffd";
        }
        if (m_BitmapFilePath!=null && !m_BitmapFilePath.equals("")) {
            info += "\n\nNome file: "+ new File(m_BitmapFilePath).getName();
            info += "\nDimensione file: "+ new File(m_BitmapFilePath).length() +" byte";

            info += "\nTipo file: "+ this.m_BitmapFileGraphicFormat;
        }

	    return info;
	}
	
	public int getBitmapWidth() {
    	return m_Bitmap.getWidth();		
	}
	public int getBitmapHeight() {
    	return m_Bitmap.getHeight();
	}

    /**
     * Percentage of the window over the image along the image's longer side, using height when the
     * sides are equal. For example, a 2000x1000 image in a 500x400 window gives 500/2000 = 25%.
     */
    private int getZoom(int imageWidth, int imageHeight, int windowWidth, int windowHeight) {
        int fitXZoom = (int)(((float)windowWidth / (float)imageWidth) * 100);
        int fitYZoom = (int)(((float)windowHeight / (float)imageHeight) * 100);

        int zoom = (imageWidth > imageHeight) ? fitXZoom : fitYZoom;

        return zoom;
    }



    /**
     * Zoom type stored by setZoom.
     */
    private int m_ZoomType;

    public void setZoom(int tipoZoom) {
        this.m_ZoomType = tipoZoom;
    }
    /**
     * Multiplies the bitmap size by zoom as a plain factor, not a percentage, so 2 doubles it.
     */
    public int getMaxWidthByZoom(int zoom) {
        return this.m_Bitmap.getWidth() * zoom;
    }
    public int getMaxHeightByZoom(int zoom) {
        return this.m_Bitmap.getHeight() * zoom;
    }

    /**
     * Blocking flag that is only stored here and returned by isBlocking.
     */
    public void setBlocking(boolean b) {
        this.m_IsBlocking  = b;
    }
    public boolean isBlocking() {
        return this.m_IsBlocking;

    }

	/**
	 * Frees the loaded bitmap by swapping in the default one and refreshes the view.
	 */
	public void releaseResources() {
        createDefaultImage();
        updateAfterCreateImage();
	}
	/**
	 * With resolution ≤ 0 the sample size keeps the pixel count under the limit. Otherwise the
	 * longer side divided by resolution, lowered to an even number, is used: 4000x3000 with 1000
	 * gives 4, and with 1200 gives 3, then 2. A quotient of 0 can occur, and BitmapFactory treats
	 * values below 1 as 1.
	 */
	public void loadImageFromFileWithSubsampling(String path, int resolution) {
        createDefaultImage();

      	Bitmap imageBitmap = null;		
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();

        if (path!=null && path.length()>0) {

	        // A bounds-only decode fills outWidth and outHeight without allocating pixels;
	        // outWidth -1 means the file could not be read, which leaves the default image in
	        // place.
	        bfOptions.inJustDecodeBounds = true;
            imageBitmap = BitmapFactory.decodeFile(path, bfOptions); // path

            if (bfOptions.outWidth == -1) {
                long size = new File(path).length();
            } else {

                int imageWidth = bfOptions.outWidth;
                int imageHeight = bfOptions.outHeight;

                bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                // Dimensione massima (in pixel) della bitmap decodificata
                long maxValue;
                // The config was set to RGB_565 just above, so this branch is the one taken,
                // giving 10*1024*1024 = 10,485,760 pixels.
                if (bfOptions.inPreferredConfig == Bitmap.Config.RGB_565) {
                    maxValue = (long)(10 * 1024 * 1024);
                } else {
                    maxValue = (long)(5 * 1024 * 1024);
                }

                int sampleSize;

                if (resolution<=0) {
                    // Ottimizzazione con dimensione massima fissa
                    sampleSize = getSampleSizeOpt(imageWidth, imageHeight, (int)(maxValue), true);
                } else {
                    // Il resolution impone la dimensioni dell'immagine come lato più lungo
                    int maxDim = Math.max(imageWidth, imageHeight);
                    sampleSize = maxDim / resolution;
                    // Forzatura valore dispari a pari
                    if (sampleSize % 2 == 1) sampleSize = sampleSize - 1;
                }


                // Fresh options, so inJustDecodeBounds from the size probe is not carried into the
                // real decode.
                bfOptions = new BitmapFactory.Options();
                bfOptions.inSampleSize = sampleSize;
                bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                imageBitmap = loadImageFromFile(path, bfOptions);
            }
        }

        if (imageBitmap !=null) {
            m_Bitmap = imageBitmap;
            m_BitmapFilePath = path;
            // Records the sample size actually used, which loadImageFromFile may have doubled
            // after OutOfMemoryError; outMimeType from the full decode drives the rotation check.
            m_ImageSampleSize = bfOptions.inSampleSize;
            m_BitmapFileGraphicFormat = bfOptions.outMimeType;

            // EXIF is read only for image/jpeg. If an IOException occurs, the bitmap stays
            // unrotated and the orientation stays 0, as set by createDefaultImage.
            if (isGraphicFormatWithRotation()) {
                try {
                    ExifInterface exifInterface = new ExifInterface(m_BitmapFilePath);
                    m_ExifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    m_ExifMetadata = exifInterface;
                    float rotation = getRotationForView();
                    if (rotation != 0) {
                        m_Bitmap = rotateBitmap(m_Bitmap, rotation);
                    }
                } catch (IOException e) {
                }
            }
        }

        // Runs after success and failure alike, so the view shows either the new bitmap or the
        // default one.
        updateAfterCreateImage();
	}

    /**
     * Rotates through a Matrix. Each OutOfMemoryError doubles scale, appends postScale(1/scale)
     * and retries, and the final scale multiplies m_ImageSampleSize. The source is recycled only
     * when createBitmap returned a different bitmap.
     */
    private Bitmap rotateBitmap(Bitmap imageBitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        Bitmap destImageBitmap = null;
        boolean filter = false;
        int scale = 1;
        boolean exit;

        do {
            exit = true;
            try {
                destImageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, m_Bitmap.getWidth(), m_Bitmap.getHeight(), matrix, filter);
                m_IsBitmapRotated = true;
                m_ImageSampleSize *= scale;
            } catch (OutOfMemoryError ex) {
                long size = new File(m_BitmapFilePath).length();
                // Memoria insufficiente: si riprova dimezzando la scala
                exit = false;
                scale = scale * 2;
                float progY = 1.0F / scale;
                matrix.postScale(progY, progY);
            }
        } while (exit == false);

        if (destImageBitmap != imageBitmap) imageBitmap.recycle();
        return destImageBitmap;
    }

    /**
     * For example, 800x600 is marked horizontal, with ratios 1.333 and 0.75; a square image also
     * counts as horizontal.
     */
    private void updateAfterCreateImage() {
		this.m_Image.setImageBitmap(m_Bitmap);

        if (m_Bitmap.getWidth() >= m_Bitmap.getHeight()) {
            m_IsHorizontalImage = true;
        } else {
            m_IsHorizontalImage = false;
        }

		m_ImageFormFactor = ((float)m_Bitmap.getWidth())/((float)m_Bitmap.getHeight());
		m_ImageFormFactorInverse = ((float)m_Bitmap.getHeight())/((float)m_Bitmap.getWidth());

        border.setBackgroundColor(MColor.BLACK.getRGB());
        int backgroundColor = COLOR_BACKGROUND;
        this.m_Image.setBackgroundColor(backgroundColor);
	}

    /**
     * Finds the first sample size, doubling or stepping by one, at which width*height/sampleSize
     * drops below the limit. For example, 4000x3000 = 12,000,000 fails at 1 and gives 6,000,000 at
     * 2, which passes. The loop ends only once the quotient is below the limit, so the limit must
     * be positive.
     */
    public int getSampleSizeOpt(int imageWidth, int imageHeight, int maxSignaturesCount, boolean onlyExpByTwo) {
        int sampleSize = 1;

        for(;true;) {
            boolean condition = ( imageWidth * imageHeight / sampleSize < maxSignaturesCount );
            if (condition) break;

            if (onlyExpByTwo) sampleSize = sampleSize * 2;
            else sampleSize = sampleSize + 1;
        }
        return sampleSize;
    }
    /**
     * Each OutOfMemoryError doubles inSampleSize (0 or 1 becomes 2) and retries, while any other
     * Throwable stops and returns null. The caller's options object is changed in place, which is
     * how the final sample size reaches m_ImageSampleSize.
     */
    public Bitmap loadImageFromFile(String path, BitmapFactory.Options bfOptions) {
        Bitmap imageBitmap = null;
        boolean exit = false;
        do {
            try {
                imageBitmap = BitmapFactory.decodeFile(path, bfOptions); // path
                exit = true;
            } catch (OutOfMemoryError ex) {
                long size = new File(path).length();
                // Memoria insufficiente: si riprova con un sottocampionamento doppio
                bfOptions.inSampleSize = Math.max(1, bfOptions.inSampleSize) * 2;
                exit = false;
            } catch (Throwable th) {
                long size = new File(path).length();
                exit = true;
            }
        } while (exit == false);
        return imageBitmap;
    }

    /**
     * Only left and top padding are subtracted.
     */
    public int getRealWidth(int width) {
        return width - this.getPaddingLeft();
    }
    public int getRealHeight(int height) {
        return height -this.getPaddingTop();
    }
    public int getRealWidth() {
        return this.getWidth()-this.getPaddingLeft();
    }
    public int getRealHeight() {
         return this.getHeight()-this.getPaddingTop();
    }
    /**
     * Restores the scale type captured in the constructor.
     */
    public void setImageZoom(float widthRatio, float heightRatio) {
        this.m_Image.setScaleType(this.m_defaultScaleType);
    }
    private boolean isGraphicFormatWithRotation() {
        // TODO: Verificare case maiuscolo e minuscolo content type e image/jpg
        return (m_BitmapFileGraphicFormat != null && m_BitmapFileGraphicFormat.equals("image/jpeg"));
    }
    /**
     * Maps the three EXIF rotation tags to degrees; every other value, including flips, normal and
     * -1, gives 0, as do formats other than JPEG.
     */
    private float getRotationForView() {
        float rotation = 0;
        if (isGraphicFormatWithRotation()) {
            switch (m_ExifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }
        return rotation;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Formats the text as "width x height x sampleSize".
     */
    private String getImageDimensionToString() {
        return (m_Bitmap.getWidth()+
                " x "+ m_Bitmap.getHeight()+
                " x "+ m_ImageSampleSize);
    }

    public String getImageFilePath() {
        return this.m_BitmapFilePath;
    }

    public boolean isVisible() {
        return (this.getVisibility() == VISIBLE);
    }
    /**
     * Hiding uses INVISIBLE, which keeps the layout space, and isInsideBounds then rejects every
     * touch.
     */
    public void setVisible(boolean b) {
        if (b) this.setVisibility(VISIBLE);
        else this.setVisibility(INVISIBLE);

    }


    /**
     * The rectangle starts at the left/top padding, clamped to 0, and extends by the full view
     * size; for example, padding 10 with width 200 accepts x from 10 to 210.
     */
    public boolean isInsideBounds(float x, float y) {
        if (isVisible()) {
            RectF rectf = new RectF();
            rectf.left = (this.getPaddingLeft());
            rectf.top = (this.getPaddingTop());
            // Correzione
            if (rectf.left < 0) rectf.left = 0;
            if (rectf.top < 0 ) rectf.top = 0;
            rectf.right = (rectf.left + this. getWidth());
            rectf.bottom = (rectf.top + this.getHeight());
            return rectf.contains(x, y);
        } else {
            return false;
        }
    }


    /**
     * A quarter of the fixed screen size, so 160 wide and 120 high.
     */
    public int getMinBoundsWidthNew() {
        return (getScreenWidth() / 4);
    }
    public int getMinBoundsHeightNew() {
        return (getScreenHeight() / 4);
    }



    /**
     * Three button sizes, so 126.
     */
    public int getMinBoundsWidth() {
        return 3 * getButtonWidth();
    }
    public int getMinBoundsHeight() {
        return 3 * getButtonHeight();
    }

    /**
     * Holds a single listener that replaces any previous one; passing null stops notifications.
     */
    public void setZoomListener(ZoomListener zoomListener) {
        this._zoomListener = zoomListener;
    }

}
