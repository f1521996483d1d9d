/*
 * Builds and manages the Android view for one output field: a LinearLayout holding a caption
 * TextView and either a single-line value TextView or an ImageView. It is set up either from
 * runtime values (the handle/parameter/struct path, which finds the parent WFormView, uses its
 * form layout and registers the handle with it) or directly against a given ViewGroup. Text value
 * and caption are changed through the MxRuntime.Prop pair setProp/getProp, which turn property
 * names into numeric ids and pass them to the private set/getProp. Images load from a file path in
 * RGB_565, retrying with a doubled sample size on out-of-memory and rotating by the JPEG EXIF
 * orientation; a shared static placeholder bitmap stands in for missing files. init must run
 * before show, set, setImage or the width helpers, since they all use the views it creates.
 */
package net.brileria.passmobile.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.icone.ManagerIcone;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

/**
 * @ingroup gui
 * @brief Oggetto visuale corrispondente al campo output di livello alto
 * 
 * */

public class OutputView implements MxRuntime.Prop{
	
	private String LOG_TAG="PM_OUTPUTVIEW";

	/// @name Tipi di output
	/// @{
	private final int TESTO = 1;
	/**
	 * Codes returned by typeToInt for "TEXT" and "IMAGE"; any other string gives 0, which init
	 * rejects with a RuntimeException unless row-image mode is on.
	 */
	private final int IMMAGINE = 2;
	/// @}
	
	private String userOutputId;
	/**
	 * Runtime handle of this output; -1 on the direct path. It is registered with the parent form
	 * and used in error messages.
	 */
	private int _handleId;
	private int _parentId;
	private ViewGroup _parentLayout;
	private Form parentForm;
	private String _parentZone;
	
	//proprietà dell'oggetto presenti a runtime 1872-1874
	private String _type;
	/**
	 * Both property setters write here, so it holds whichever string was last passed to id 1874 or
	 * id 1872.
	 */
	private String _value;

	//output di alto livello
	private LinearLayout outputLayout;
	
	//gli actionObject servono per quanto riguarda la gestione delle immagini che possono scatenare
	//un'azione se cliccate, in caso contrario sono null
	private ActionObject actionObject;
	
	/**
	 * A TextView or an ImageView, created by createTesto or createImmagine depending on the type
	 * and on row-image mode.
	 */
	private View outputObject;
	private View labelView;
	private ProprietaLista mproprietaLista;
	
	/**
	 * Read at measure time by the measureChildWithMargins override in outputLayout, so changing it
	 * after init still takes effect on the next layout pass.
	 */
	private boolean _limitWidthToParent;
	/**
	 * Only read while init builds the container's layout params, so useMatchParent must be called
	 * before init.
	 */
	private boolean _useMatchParent;
	
	/**
	 * Row-image mode; init forces it to false whenever GlobalSettings.isCampoImmagineInLista is
	 * false.
	 */
	private boolean misCampoImmagine;
		
	/**
	 * Character count last given to setNumCar; resetNumCar puts it back to 0.
	 */
	private int numCar;

	/**
	 * init sets this to "TOP" before any layout choice, so the container stacks vertically with
	 * the label above the value.
	 */
	private String labelPosition;

	public final static int OUTPUT_HEIGHT_DP = 60;
	/**
	 * Despite the names, these values become the container's margins, not padding; all are 0 dp.
	 */
	private final static int OUTPUT_PADDING_LEFT_DP = 0;
	private final static int OUTPUT_PADDING_TOP_DP = 0;
	private final static int OUTPUT_PADDING_RIGHT_DP = 0;
	private final static int OUTPUT_PADDING_BOTTOM_DP = 0;
	public final static int OUTPUT_LABEL_TEXT_APPEARANCE = android.R.style.TextAppearance_Small;
	public final static int OUTPUT_VALUE_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;

	private Bitmap m_Bitmap = null;			// immagine corrente
	private String m_BitmapFilePath = null;	// percorso del file dell'immagine corrente
	/**
	 * Copied from the decode options after a successful load and multiplied by any extra factor
	 * rotateBitmap needed; createDefaultImage resets it to 1.
	 */
	private int m_ImageSampleSize;			// fattore di subsampling rispetto al file
	private String m_BitmapFileGraphicFormat = null;
	private int m_ExifOrientation;			// attributo dopo decodeFile
	private ExifInterface m_ExifMetadata;	// metadati EXIF dopo decodeFile
	/**
	 * Set to true by rotateBitmap and reset to false by createDefaultImage.
	 */
	private boolean m_IsBitmapRotated;		// indica se l'immagine è stata ruotata


	/// Immagine mostrata quando l'immagine non viene trovata
    private static Bitmap _imageNotFound = null;
    /**
     * Static and shared by every instance. _imageNotFound is drawn once, at the side of the first
     * image view created, while each createImmagine call overwrites this side, so the two can
     * differ.
     */
    private static int _imageNotFoundDim = 0;
    
    /// Immagine di default
    private static Bitmap _defaultImage = null;
    
    
    /**
     * Only resets state; no view exists until one of the init overloads runs.
     */
    public OutputView(){
    	m_Bitmap = null;
    	m_BitmapFilePath = null;
    	m_BitmapFileGraphicFormat = null;
    	_limitWidthToParent = false;
    	_useMatchParent = false;
    	misCampoImmagine = false;
    }
    
    /**
     * Makes the container fill its parent's width; it affects only an init that runs after this
     * call.
     */
    public void useMatchParent(){
    	_useMatchParent = true;
    }
    
    public boolean isCampoRigaImmagine(){
    	return misCampoImmagine;
    }
    
    /**
     * Direct setup for list rows. When row-image mode survives the global check, init ignores the
     * "TEXT" type and builds an ImageView showing the placeholder.
     */
    public void init(ViewGroup parent, boolean isCampoImmagine){
    	this.misCampoImmagine = isCampoImmagine;
    	if(GlobalSettings.isCampoImmagineInLista == false){
    		this.misCampoImmagine = false;
    	}
    	init(parent, "TEXT");
    }
    
    /**
     * Direct setup with handle -1 and empty parameter and struct lists. sprixType must be "TEXT"
     * or "IMAGE" unless row-image mode is on, otherwise init throws.
     */
    public void init(ViewGroup parent, String sprixType){
		_parentLayout = parent;
    	init(-1, new MxRuntime.ValParList(), new MxRuntime.ValVarStructList(), false, sprixType);
    }

	/**
	 * Runtime setup: the first parameter is the user id, and the struct values give type, parent,
	 * value and zone.
	 */
	public void init(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues){
		init(handleId, parValues, structValues, true, null);
	}
	
	public void setProprietaLista(ProprietaLista prop){
		this.mproprietaLista = prop;
	}
	
	/**
	 * Builds the container, caption and value view. On the runtime path it also checks the parent
	 * and pushes the initial value and caption.
	 */
	private void init(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues, boolean isSprix, String sprixType){
		if(isSprix){
			// The user id is also the caption shown when the caption property is null or empty.
			userOutputId= parValues.getString(0);
			_handleId = handleId;

			// Struct values are read by fixed property ids; the parent id arrives as a double and
			// is truncated to int.
			_type=structValues.getString(1872);
			_parentId=(int) structValues.getDouble(1873);
			_value=structValues.getString(1874);
			_parentZone = structValues.getString(1932);
			// The id must resolve to a WFormView, otherwise a RuntimeException stops construction
			// before any view is made.
			parentForm = (Form)MxRuntime.getRuntime().getObjectById(_parentId);
			if(parentForm  == null || !(parentForm instanceof Form)) throw new RuntimeException("Parent non esistente o non valido: " + _parentId);
			if(parentForm instanceof WFormView == false) throw new RuntimeException("Parent non esistente o non valido: " + _parentId);
			
			_parentLayout = ((WFormView)parentForm).getFormLayout();
			if(_parentLayout  == null || !(_parentLayout instanceof ViewGroup)) throw new RuntimeException("Parent layout non esistente o non valido. Form id: " + _parentId);
		}else{
			// On the direct path only the type is set; parentForm and _parentZone stay null.
			_type = sprixType;
		}
				
		labelPosition = "TOP";
				
		// Container with a measuring hook: when the width limit is on, a child with a fixed
		// positive width measured wider than the inner width is clamped and measured again.
		// Example: spec 300 px, no padding, child width 400 measured at 400 becomes 300 and is
		// remeasured.
		outputLayout = new LinearLayout(_parentLayout.getContext()){


			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
			@Override
			protected void measureChildWithMargins(View child,
					int parentWidthMeasureSpec, int widthUsed,
					int parentHeightMeasureSpec, int heightUsed) {
				super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
						parentHeightMeasureSpec, heightUsed);
				
				// Inner width available to children, the spec size minus the container's
				// horizontal padding.
				int widthSize = View.MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingRight() - getPaddingLeft();
				int widthMode = View.MeasureSpec.getMode(parentWidthMeasureSpec);
			
				// se richiesto, il figlio non puo' essere piu' largo del contenitore
				if(_limitWidthToParent == true 
						&& widthSize > 0
						&& child.getLayoutParams() != null
						&& child.getLayoutParams().width > 0
						&& child.getMeasuredWidth() > widthSize){
					
					// Writing into the child's own layout params makes the clamp persist on later
					// passes, not just this one.
					child.getLayoutParams().width = widthSize;
					
					// Remeasure so the measured width reflects the clamped width.
					super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
							parentHeightMeasureSpec, heightUsed);
				}		
		}  
 		};
 		
 		//rappresenta il contenitore dell'oggetto che rappresenta l'output
 		LinearLayout.LayoutParams outputLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 		if(_useMatchParent){
 			outputLayoutLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
 		}
 		
		// dp values are turned into pixels for the current display density.
		int outputLayoutLeftPaddingPx = GlobalUtils.dp2px(_parentLayout.getContext(), OUTPUT_PADDING_LEFT_DP);
		int outputLayoutTopPaddingPx = GlobalUtils.dp2px(_parentLayout.getContext(), OUTPUT_PADDING_TOP_DP);
		int outputLayoutRightPaddingPx = GlobalUtils.dp2px(_parentLayout.getContext(), OUTPUT_PADDING_RIGHT_DP);
		int outputLayoutBottomPaddingPx = GlobalUtils.dp2px(_parentLayout.getContext(), OUTPUT_PADDING_BOTTOM_DP);
		outputLayoutLP.setMargins(outputLayoutLeftPaddingPx, 
						outputLayoutTopPaddingPx, 
						outputLayoutRightPaddingPx, 
						outputLayoutBottomPaddingPx);
		
		outputLayout.setLayoutParams(outputLayoutLP);
		/*SE LA LABEL STA ACCANTO (LEFT), IL LAYOUT E' ORIZZONTALE*/
		if(labelPosition.equals("LEFT")||labelPosition.equals("RIGHT")){
			outputLayout.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			outputLayout.setOrientation(LinearLayout.VERTICAL);	
		}	
		// Debug colouring; the block at the end of init replaces this red with yellow.
		if (GlobalSettings.colorDebugGuiMode) {outputLayout.setBackgroundColor(Color.RED);}
		
		
		//etichetta dell'output
		labelView = new TextView(_parentLayout.getContext());
		if(labelPosition.equals("LEFT")||labelPosition.equals("RIGHT")){
			LinearLayout.LayoutParams labellp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			labelView.setLayoutParams(labellp);
		}else{
			LinearLayout.LayoutParams labellp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(_useMatchParent){
			}
			labelView.setLayoutParams(labellp);
		}	
		
		
		((TextView)labelView).setEllipsize(TextUtils.TruncateAt.END); //la label puo essere sovradimensionata, in quel caso i testi vengono limitati da dei ...
	    
		((TextView) labelView).setTextAppearance(_parentLayout.getContext(), OUTPUT_LABEL_TEXT_APPEARANCE);

		
		
		/*CREO L'OUTPUT IN BASE AL TIPO*/
		int intType = typeToInt(_type);
		// Row-image mode always builds an ImageView with isSprix false, so no property is pushed
		// and no handle is registered with a form.
		if(misCampoImmagine == false){
			switch(intType){
			case TESTO: //o NUMERICO
				createTesto(isSprix);	
				break;
			case IMMAGINE:
				createImmagine(isSprix);
				break;
			default :
				// Reached for any type other than "TEXT" or "IMAGE".
				throw new RuntimeException("Tipo di output sconosciuto");
			}
		} else {
			createImmagine(false);
		}
		
		
		// Label and value are added to the container only on the direct path or when a parent zone
		// exists; otherwise the container stays empty.
		if(_parentZone != null ||  isSprix == false){ 
			/*SE LA LABEL STA AL LATO(LEFT) O SOPRA(TOP), VIENE PRIMA L'ETICHETTA, POI L'OGGETTO*/
			if(labelPosition.equals("LEFT")||labelPosition.equals("TOP")){
				// Label first for LEFT or TOP placement, value first otherwise.
				outputLayout.addView(labelView);
				outputLayout.addView(outputObject);
			}else{
				outputLayout.addView(outputObject);
				outputLayout.addView(labelView);
			}
			
			// Only text values get "..." truncation; image views are left alone.
			if(outputObject instanceof TextView) {
				((TextView) outputObject).setEllipsize(TextUtils.TruncateAt.END); //elimina i testi che sono in sovrannumero inserendo  "..." 
			}
		}
		// In debug mode these colours replace the earlier red and tint the label and value views
		// as well.
		if (GlobalSettings.colorDebugGuiMode == true) {
			outputLayout.setBackgroundColor(Color.YELLOW); //giallo
			labelView.setBackgroundColor(Color.BLUE); //blu
			outputObject.setBackgroundColor(Color.CYAN);
		}
		
	}
	

	
	/**
	 * Safe to call after init, because the flag is only read during measurement.
	 */
	public void limitWidthToParent(){
		this._limitWidthToParent = true;
	}
	
	/***********************************************************************
	 * createTesto: 
	 * @param isSprix
	 *****************************************************************/	
	private void createTesto(boolean isSprix){
		
		/*CREO LA TEXTVIEW CHE CONTERRA' IL VALORE*/
		outputObject = new TextView(_parentLayout.getContext()) {

			@Override
			public int getLineHeight() {
					return super.getLineHeight();
			}
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {	
				
				int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
				int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		LinearLayout.LayoutParams lp;
		// With the label beside the value, the value takes a minimum width and weight 1 to fill
		// the remaining space; stacked, it matches the container width.
		if(labelPosition.equals("LEFT")||labelPosition.equals("RIGHT")){
			lp = new LinearLayout.LayoutParams(GlobalSettings.LAYOUT_INPUT_MIN_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight=1;
		} else {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	
		// The value view is single-line in the value text appearance; truncation is added later by
		// init.
		outputObject.setLayoutParams(lp);
		
		((TextView) outputObject)
				.setTextAppearance(_parentLayout.getContext(), OUTPUT_VALUE_TEXT_APPEARANCE);
		((TextView) outputObject).setSingleLine();

		/*SE C'E' UNA WFORMVIEW POSSO IMPOSTARE LE PROPRIETA'*/
		if(isSprix){
			set(1874,_value);
			set(1872,userOutputId);
		}
		// Registers the handle as a child of the parent form. init has already rejected a missing
		// form on this path, so the exception here covers a missing value view.
		if(isSprix){
			if(outputObject != null && parentForm != null ){
				((WFormView)parentForm).addHandleIdToChildrenIdList(_handleId);
			}else{
				throw new RuntimeException("Impossibile aggiungere il testo alla lista dei figli del form. Input id: " + _handleId + " - Form id: " + _parentId);
			}
		}
	}
	/**
	 * Decodes only the bounds of the launcher icon, so no pixels are allocated, then multiplies
	 * the width by the list multiplier when it exceeds 1. Example: a 48 px icon with multiplier 3
	 * gives 144.
	 */
	public int getImageWidth(){
		int imageWidth;
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(GuiHandler.getInstance().getInnerAppActivity().getResources(), R.mipmap.ic_launcher, opt);
	    imageWidth = opt.outWidth;
	    if(mproprietaLista != null && mproprietaLista.getMoltiplicatore() > 1){
	    	imageWidth = imageWidth * mproprietaLista.getMoltiplicatore();
	    }
		return imageWidth;
	}
	
	private void createImmagine(boolean isSprix){

		/*CREO L'IMAGEVIEW CHE CONTERRA' L'IMMAGINE*/
		outputObject = new ImageView(_parentLayout.getContext()) {

			// Logs any drawing exception with its stack trace and then rethrows it.
			@Override
			protected void onDraw(Canvas canvas) {
				try{
					super.onDraw(canvas);
				} catch(Exception e){
					Log.e(LOG_TAG, Log.getStackTraceString(e));
					throw e;
				}
			}

		};
		
		
		
		// Outside row-image mode the caption is hidden, and only the image shows.
		if(misCampoImmagine == false){
			labelView.setVisibility(View.GONE);
		}
		// la dimensione di base e' quella dell'icona dell'applicazione
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decode: the icon's pixel size sets the base side of the square image view.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(GuiHandler.getInstance().getInnerAppActivity().getResources(), R.mipmap.ic_launcher, opt);
		int imageWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		int imageDim = imageWidth;
		int width = imageDim;
		int height = width;
		// Same scaling as getImageWidth: width and height are multiplied only when the multiplier
		// exceeds 1.
		if(mproprietaLista != null && mproprietaLista.getMoltiplicatore() > 1){
			width = width * mproprietaLista.getMoltiplicatore();
			height = height * mproprietaLista.getMoltiplicatore();
		}
		
		/* nel campo immagine di riga rapporto il componente all'altezza del testo */
		if(misCampoImmagine == true){
			// In row-image mode the side equals the text size, in pixels, of the value appearance.
			// A throwaway TextView is created only to measure it, and this overrides the
			// multiplier.
			TextView inpAppo = new TextView(GuiHandler.getInstance().getInnerAppActivity());
			inpAppo.setTextAppearance(GuiHandler.getInstance().getInnerAppActivity(), OUTPUT_VALUE_TEXT_APPEARANCE);
			width = (int)inpAppo.getTextSize();
			height = width;
			imageDim = width;
		}
		
		// Square layout params with weight 1.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.weight=1;
		outputObject.setLayoutParams(lp);
		
		//ATTENZIONE : QUI MI CREO DINAMICAMENTE l'IMMAGINE DI IMAGE NOT FOUND UNICA PER TUTTI  
		
		   createImageNotFound(imageDim);
		   // The shared side is used as the target size by later loads and by
		   // setAllineamentoImmagineRiga.
		   _imageNotFoundDim = imageDim;
		   // Row images show the placeholder until setImage supplies an icon.
		   if(misCampoImmagine == true){
			   ((ImageView) outputObject).setImageBitmap(_imageNotFound);
		   }
	}
	/**
	 * Centres the image under the caption with a left margin of half the caption length minus half
	 * the image side, clamped at 0. Example: caption 120 px and side 40 give 60 - 20 = 40. Needs
	 * LinearLayout params on the value view, so call it after init.
	 */
	public void setAllineamentoImmagineRiga(){
		int paddingLeft =  GlobalUtils.calcolaLunghezzaLabel((TextView)labelView) / 2 - this._imageNotFoundDim / 2;
		if(paddingLeft < 0){
			paddingLeft = 0;
		}
		((LinearLayout.LayoutParams)outputObject.getLayoutParams()).setMargins(
				paddingLeft, 
				0, 
				0, 
				0);
	}
	/**
	 * In row-image mode the path goes to ManagerIcone, and the placeholder is shown when it
	 * returns false. Otherwise an ImageView gets the decoded file only if the path is an existing
	 * regular file. A TextView value is left unchanged.
	 */
	public void setImage(String filePath){
		
		String renderPath = filePath;
		
		if(misCampoImmagine == true){

			if(ManagerIcone.getInstance().setDrawable(filePath, _parentLayout.getContext(), (ImageView) outputObject) == false)	{	
				((ImageView) outputObject).setImageBitmap(_imageNotFound);
			}
			
		}
		else if(outputObject instanceof ImageView){
			File imgFile = new  File(renderPath);
			boolean fileImageExists = false;
			if(imgFile!=null){
				if(imgFile.exists() && imgFile.isFile()){
					fileImageExists = true;
				}
			}
			if(fileImageExists==false){
				((ImageView) outputObject).setImageBitmap(_imageNotFound);
			} else {
				// Decodes the file and replaces the placeholder.
				loadImageFromFileWithSubsampling(renderPath, _imageNotFoundDim);
			}
		}
	}
	
	/**
	 * Recycles the current bitmap, then uses _defaultImage when set, or else a solid RGB_565
	 * square of _imageNotFoundDim side (at least 1) filled with the not-found colour.
	 */
	private void createDefaultImage(){

		if (m_Bitmap != null)
			m_Bitmap.recycle();
		
		if (_defaultImage == null) {
	        // creo Bitmap del colore di immagine non trovata
	        int wMin = _imageNotFoundDim;
	        int hMin = _imageNotFoundDim;
	        if (wMin <= 0) wMin = 1;
	        if (hMin <= 0) hMin = 1;
	        int[] colore = new int[_imageNotFoundDim * _imageNotFoundDim];
	        Arrays.fill(colore, GuiHandler.COLOR_IMAGE_NOT_FOUND);
	        m_Bitmap = Bitmap.createBitmap(colore, wMin, hMin, Bitmap.Config.RGB_565); 
		
		} else {
			m_Bitmap = _defaultImage;
		}
		
        // File-derived state is cleared so it describes the placeholder rather than a file.
        m_BitmapFilePath = null;
        m_ImageSampleSize = 1;
        m_BitmapFileGraphicFormat = null;
        m_ExifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        m_ExifMetadata = null;
        m_IsBitmapRotated = false;
	}
	

	/*
	 * Percorso privato per caricare l'immagine da file
	 * filePath : percorso completo del file immagine
	 * dimBitmap : dimensione di riferimento dell'immagine in pixel
	 */
	private void loadImageFromFileWithSubsampling(String filePath, int dimBitmap) {

        // Starting from the default means any failure below still leaves a bitmap for
        // updateAfterCreateImage to show.
        createDefaultImage();
        
        Bitmap imageCaricata = null;
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();

        if (filePath != null && filePath.length() > 0) {
            // A bounds-only decode checks whether the file is decodable; outWidth stays -1 when it
            // is not, and the default is kept.
            bfOptions.inJustDecodeBounds = true;
            imageCaricata = BitmapFactory.decodeFile(filePath, bfOptions);
            if (bfOptions.outWidth != -1) {
                int outWidth = bfOptions.outWidth;
                int outHeight = bfOptions.outHeight;

                // formato di output RGB565 (2 Byte/pixel)
                bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                if (bfOptions.inPreferredConfig == Bitmap.Config.RGB_565) {
                }
                // Fresh options switch bounds-only mode off for the real decode, at 2 bytes per
                // pixel in RGB_565.
                bfOptions = new BitmapFactory.Options();
                bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                imageCaricata = loadImageFromFile(filePath, bfOptions);
            } else {
            	long fileSize = new File(filePath).length();
            }
        }

        // se il caricamento e' riuscito sostituisco il bitmap di default
        if (imageCaricata != null) {
            // Success: record the path, the final sample size and the decoded mime type.
            m_Bitmap = imageCaricata;
            m_BitmapFilePath = filePath;
            // loadImageFromFile may have raised this on its retries. Example: 0 becomes max(0,1)*2
            // = 2 after one out-of-memory error.
            m_ImageSampleSize = bfOptions.inSampleSize;
            m_BitmapFileGraphicFormat = bfOptions.outMimeType;
            // Only JPEG files are checked for EXIF orientation, and an IOException while reading
            // them leaves the image unrotated.
            if (isGraphicFormatWithRotation(m_BitmapFileGraphicFormat)) {
            	// cerco e applico la rotazione indicata dall'attributo "Orientation" presente nei metadati EXIF
        		try {
                	ExifInterface exif = new ExifInterface(m_BitmapFilePath);
                	// A missing tag gives -1, which getRotationForView maps to no rotation.
                	int attribute  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                	m_ExifOrientation = attribute;
                	m_ExifMetadata = exif;
                	float rotation = getRotationForView(m_ExifOrientation);
                	if (rotation != 0) {
                    	m_Bitmap = rotateBitmap(m_Bitmap, rotation);
                	}
        		} catch (IOException e) {
        		}
            }
        }

        // Runs for both outcomes, showing the loaded bitmap or the placeholder.
        updateAfterCreateImage();
     }
	
	/**
	 * Retries decodeFile until it returns or fails with something other than out-of-memory. Each
	 * OutOfMemoryError doubles inSampleSize (0 or 1, then 2, 4, 8...). Any other Throwable ends
	 * the loop with null. The caller's options are changed in place, so it can read the final
	 * sample size.
	 */
	public Bitmap loadImageFromFile(String filePath, BitmapFactory.Options bfOptions) {
        Bitmap bitmap = null;
        
        boolean readOk = false;
        while (!readOk) {
	        try {
	        	bitmap = BitmapFactory.decodeFile(filePath, bfOptions);
	        	readOk = true;
	        } catch (OutOfMemoryError e) {
	        	long fileSize = new File(filePath).length();
	        	// memoria insufficiente: riprovo con un subsampling doppio
	        	bfOptions.inSampleSize = Math.max(bfOptions.inSampleSize, 1) * 2;
	        } catch (Throwable e) {
	        	long fileSize = new File(filePath).length();
	        	readOk = true; // esci in caso di altre eccezioni
	        }
        }
        return bitmap;
	}
	
	
	/**
	 * Calcola il sampleSize necessario perche' i pixel totali (w0 * h0 / sampleSize)
	 * scendano sotto maxDimensionSizeRequired
	 * @param w0 : larghezza dell'immagine in pixel
	 * @param h0 : altezza dell'immagine in pixel
	 * @param maxDimensionSizeRequired : dimensione massima desiderata
	 * @param onlyEven: Indica se il sampling è una potenza di 2 oppure no 
	 * @return Ritorna il sampleSize
	 */
	private int getSampleSizeOpt(int w0, int h0, int maxDimensionSizeRequired, boolean onlyEven) {
		// Grows the factor by doubling (1, 2, 4...) or by one (1, 2, 3...) until w0*h0/sampleSize
		// drops below the limit. Example: 4000x3000 = 12,000,000 with limit 3,000,000, doubling:
		// 12M, 6M, 3M (not below), 1.5M, so it returns 8.
		float sampleSize = 1;
		boolean cont = true;

		while (cont && !(w0 * h0 / sampleSize < maxDimensionSizeRequired)) {
			if (onlyEven) {
				sampleSize = sampleSize * 2;
			} else {
				sampleSize = sampleSize + 1;
			}
		}

		return (int) sampleSize;
	}

	

	/*
	* Indica se il formato grafico (mime type) puo' contenere la rotazione EXIF (solo JPEG)
	*/
	private static boolean isGraphicFormatWithRotation(String formatoGrafico) {
	 	// Exact, case-sensitive match; a null mime type means no rotation.
	 	if (formatoGrafico == null) return false;
	 	return formatoGrafico.equals("image/jpeg");
	}
		
	/*
	 * Determina la rotazione EXIF  dell'immagine (0, 90, 180, 270)
	 * filePath : percorso completo del file immagine
	 */
	public static float getImageFileRotation(String filePath) {
		// Decodes only the bounds to learn the mime type, then reads the EXIF orientation for JPEG
		// files. It returns 0 for a missing, undecodable or non-JPEG file, or for any exception.
		float rotation = 0;

		File file = new File(filePath);
		if (file != null && file.exists()) {
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inJustDecodeBounds = true;
			Bitmap imageCaricata = BitmapFactory.decodeFile(filePath, bfOptions);
			if (bfOptions.outWidth != -1) {
				String formatoGrafico = bfOptions.outMimeType;
				if (formatoGrafico != null) {
					 if (formatoGrafico.equals("image/jpeg")) {
						try {
							ExifInterface exif = new ExifInterface(filePath);
							int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
							rotation = getRotationForView(orientation);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return rotation;
	}
	
	/**
	 * Maps only the three rotate constants to clockwise degrees; flips, transposes, undefined and
	 * -1 all give 0.
	 */
	private static float getRotationForView(int orientation) {
		float rotation = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90; // in senso orario
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270; // -90
				break;
		}
		return rotation;
	  }
	
	/**
	 * Ruota il bitmap; se la memoria non basta riduce la scala e riprova.
	 * Se viene creato un nuovo bitmap, ricicla m_Bitmap.
	 * @param originale
	 * @param rotate
	 * @return il bitmap ruotato
	 */
	private Bitmap rotateBitmap(Bitmap originale, float rotate) {
		// Rotates by a matrix. Each OutOfMemoryError adds another downscale to the matrix and
		// retries, and the doubling counter is folded into m_ImageSampleSize. Example: one failure
		// makes the counter 2, so a sample size of 2 becomes 4.
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		Bitmap ruotata = null;
		int inSampleTrac = 1;
		boolean success = false;
		while (!success) {
			try {
				ruotata = Bitmap.createBitmap(originale, 0, 0, m_Bitmap.getWidth(), m_Bitmap.getHeight(), matrix, false);
				success = true;  
			}
			catch (OutOfMemoryError e) {
				long fileSize = new File(m_BitmapFilePath).length();
				inSampleTrac *= 2;
				float scale = 1/(float)inSampleTrac;
				matrix.postScale(scale, scale);
			}
		}
		m_IsBitmapRotated = true;

		m_ImageSampleSize *= inSampleTrac;
	 	
	 	// Bitmap.createBitmap can hand back the source itself; recycling only when a new object
	 	// came back keeps the returned bitmap usable.
	 	if (ruotata != originale) {
	 		// e' stato creato un nuovo bitmap: ricicla il vecchio
	 		m_Bitmap.recycle();
	 	}

	 	return ruotata;
	}
	
	/*
	* Chiamata dopo la modifica del bitmap
	*/
	private void updateAfterCreateImage() {
		((ImageView) outputObject).setImageBitmap(m_Bitmap);
	}
	
	/**
	 * Builds the shared placeholder only on the first call: a transparent dim x dim ARGB_8888
	 * canvas with the default drawable drawn over it. Later calls reuse it whatever dim they pass.
	 */
	private void createImageNotFound(int dim){
    	Paint p = null;
		Canvas c = null;
			if (_imageNotFound == null) {
				p = new Paint();
				p.setColor(Color.TRANSPARENT);
				p.setStyle(Paint.Style.FILL);
				_imageNotFound = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

				c = new Canvas(_imageNotFound);
				c.drawPaint(p);

				p.setColor(Color.WHITE);
				// recupero drawable
				Drawable d = GlobalUtils.getDefaultDrawable();

				// The drawable is rendered at the full placeholder size, then drawn at the origin.
				Bitmap icon = getBitmap(d, dim, dim, Bitmap.Config.ARGB_8888);
				
				c.drawBitmap(icon, 0, 0, p);
			}
	}

	/**
	 * Sets the drawable's bounds to the whole new bitmap so it scales to width x height when
	 * drawn.
	 */
	private Bitmap getBitmap(Drawable vectorDrawable, int width, int height, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(width,
				height,
				config);
		Canvas canvas = new Canvas(bitmap);
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorDrawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Metodi di Prop per settare l'output
	 */

	private void set(int propId, Object object) {
		set(propId, 0, 0, 0, object);
	}

	/**
	 * Id 1874 sets the value text and id 1872 sets the caption, falling back to the user id when
	 * null or empty; other ids are ignored. Both accept only TEXT outputs and throw for any other
	 * type.
	 */
	private void set(int propId, int propInd1, int propInd2, int propInd3, Object Object) {
		if(propId == 1874) {
			int intType = typeToInt(_type);

			switch(intType){
				case TESTO:
					_value=(String)Object;
					// A null value leaves the previously shown text in place.
					if(_value!=null){
						((TextView) outputObject).setText(_value);
					}
					break;
				default :
					throw new RuntimeException("Eccezione tipo non gestito, set " + _type);
			}
		}else if(propId == 1872) {
			int intType = typeToInt(this._type);
			switch(intType) {
				case TESTO:
					_value=(String)Object;
					if(_value==null || _value.isEmpty()){
						((TextView) labelView).setText(userOutputId);
					}else{
						((TextView) labelView).setText(_value);
					}
					break;
				default :
					throw new RuntimeException("Eccezione tipo non gestito, set " + _type);
			}
		}else {
			return;
		}
	}


	/**
	 * The native lookup returns -1 for an unknown name, which is rejected before any change is
	 * made.
	 */
	@Override
	public void setProp(String propName, int propInd1, int propInd2, int propInd3, Object propValue) {

		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if(propId==-1)
			throw new RuntimeException("Variabile di struttura non valida: " + propName);

		set(propId, propInd1, propInd2, propInd3, propValue);
	}

	/**
	 * Unknown names throw, the same as in setProp.
	 */
	@Override
	public Object getProp(String propName, int propInd1, int propInd2,
			int propInd3) {
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if(propId==-1)
			throw new RuntimeException("Variabile di struttura non valida: " + propName);

		return getProp(propId, propInd1, propInd2, propInd3);
	}

	private Object get(int _handleidlong) {
		return getProp(_handleidlong, 0, 0, 0);
	}


	/**
	 * Only id 1874 on a TEXT output returns a value, the text currently shown; other ids and types
	 * return null.
	 */
	private Object getProp(int _handleidlong, int propInd1, int propInd2, int propInd3) {
		if(_handleidlong == 1874) {
			int intType = typeToInt(_type);
			/*con lo switch differenzio il get per ogni tipo*/
			switch(intType){

			case TESTO:
				
				return ((TextView) outputObject).getText().toString();

			}
		}
		return null;

	}

	/**
	 * Attaches the container to the parent layout; Android's addView throws IllegalStateException
	 * if the container already has a parent, so a second call fails.
	 */
	public void show(){
		if(_parentLayout == null || outputLayout == null) throw new RuntimeException("Impossibile visualizzare inputView. handleid: " + _handleId);
		_parentLayout.addView(outputLayout);
	}

	
	public void destroy(){
	}
	
	
	/** 
	 * definisco i metodi get/set delle variabili
	 */
	private String get_type() {return _type;}

	private void set_type(String _type) {this._type = _type;}

	private int get_parentId() {return _parentId;}

	private void set_parentId(int _parentId) {	this._parentId = _parentId;	}

	private String get_value() {	return _value;}

	private void set_value(String _value) {	this._value = _value;}

	/*converte il type in intero per lo switch*/
	private int typeToInt(String type){
		// Exact, case-sensitive comparison; a null type raises NullPointerException.
		if(type.equals("TEXT")){
			return TESTO;
		}
		else if(type.equals("IMAGE")){
			return IMMAGINE;
		}
		else return 0;
	}


	public LinearLayout getOutputLayout() {
		return outputLayout;
	}
	
	public View getLabelView() {
		return labelView;
	}
	public View getOutputObject() {
		return outputObject;
	}


	public String getUserOutputId() {
		return userOutputId;
	}


	public ActionObject getActionObject() {
		return actionObject;
	}
	public String get_parentZone() {
		return _parentZone;
	}

	
	public int getNumCar(){
		return numCar;
	}
	
	
	/**
	 * Stores the count and the width-limit flag; only a text value gets its width fixed, and image
	 * outputs keep their size.
	 */
	public void setNumCar(int numCar, boolean limitWidthToParent){
		this._limitWidthToParent = limitWidthToParent;
		this.numCar = numCar;
		if(outputObject instanceof TextView) {
			setNumCar((TextView) outputObject, numCar);
        }

		else if(outputObject instanceof ImageView){

		}
	}
	
	/**
	 * Returns the layout-param width, which may be WRAP_CONTENT or MATCH_PARENT rather than
	 * pixels; requires a text value because of the cast.
	 */
	public int getOutputObjectWidth(){
		return ((TextView) outputObject).getLayoutParams().width;
	}

	public void setOutputObjectHeight(int height){
		outputObject.getLayoutParams().height = height;
	}
	
	
	/**
	 * "M" is the reference character, so the width fits numCar wide characters.
	 */
	public static void setNumCar(TextView tv, int numCar){
		setNumCar(tv,numCar, "M");
	}	
	
	
	/**
	 * Width is the reference-character width times numCar, plus horizontal padding; weight 0 stops
	 * LinearLayout from stretching it. Example: "M" 20 px, numCar 10, padding 8 + 8 gives 216.
	 */
	public static void setNumCar(TextView tv, int numCar, String charReference){
		TextPaint textPaint = null;
		if(tv != null){
			textPaint = tv.getPaint();
		}
		int singleChar = (int)textPaint.measureText(charReference);
		int desideredWidth = singleChar * numCar;
		tv.getLayoutParams().width = desideredWidth;
		int widthWithoutPadding = tv.getLayoutParams().width;
		if(tv.getPaddingLeft() > 0 || tv.getPaddingRight() > 0){
			tv.getLayoutParams().width	= 
					tv.getPaddingLeft() + widthWithoutPadding + tv.getPaddingRight();
		}
		if(tv.getLayoutParams() instanceof LinearLayout.LayoutParams){
			((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = 0;
		}
	}	
	
	/**
	 * Puts a text value back to WRAP_CONTENT; its weight stays 0 from any earlier setNumCar.
	 */
	public void resetNumCar(){
		_limitWidthToParent = false;
		this.numCar = 0;
		if(outputObject instanceof TextView) {
			((TextView) outputObject).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		else if(outputObject instanceof ImageView){
			
		}
	}
	

}
