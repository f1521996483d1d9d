/*
 * Slide-out action strip for one row of a list, built as a horizontal LinearLayout whose buttons
 * depend on the constructor flags. With cart input enabled it holds arrow, duplicate and delete.
 * With showType 3 it holds one add button labelled with the input's value. Otherwise it holds
 * arrow and add. openButton widens the strip to mDimensioneMax and shows the labels, closeButton
 * shrinks it back to mDimensioneMin, and both shift the row layout by the same amount. AddEventi
 * wires the cart buttons to the cart using the row position kept in mposition. eseguiClick copies
 * the row's values into the runtime and fires the input's click.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalUtils;

/**
 * Row position of this strip. It is read by the click listeners at click time, so updatePosition
 * changes their target without re-registering them.
 */
public class AddButtonLayout extends LinearLayout {

    private int mposition;
    private WListComponentView.Cart mCart;
    private WListComponentView mWlist;

    private Button addButton;
    private Button arrowButton;
    private Button deleteButton;
    private Button duplicateButton;
    /**
     * Tracks whether openButton or closeButton ran last. The row translation depends on
     * alternating them.
     */
    private boolean misButtonOpen;
    private ViewGroup _layout;
    private int mDimensioneMax;
    private int mDimensioneMin;
    private int mwidthScreen;
    private int mshowtype;
    private Context _context;
    ArrayList<OutputView> mcampiTextView;
    private LinearLayout mcampoImageView;
    private View mcartView;
    private WInputView.NumericKeypad mnumPad;
    private boolean misCartInputEnabled;
    private WInputView mButtonInput;
    private ViewGroup mlayoutWithCartInput;
    private String deleteString="Elimina";
    private String duplicateString="Duplica";

    /**
     * Buttons start with empty text, except the showType 3 add button. Labels appear only in
     * openButton, so a closed strip shows just the arrow.
     */
    public AddButtonLayout(Context context, WInputView buttonInput, int showType, boolean isCartInputEnabled, WInputView.NumericKeypad numPad){
        super(context);
        _context=context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        mshowtype=showType;
        misCartInputEnabled=isCartInputEnabled;
        mnumPad=numPad;
        if(misCartInputEnabled){

            arrowButton= new Button(context);
            arrowButton.setText("<");
            arrowButton.setBackgroundColor(Color.LTGRAY);
            this.addView(arrowButton);

            duplicateButton = new Button(context);
            duplicateButton.setText("");
            duplicateButton.setBackgroundColor(Color.GRAY);
            duplicateButton.setTextColor(Color.WHITE);
            this.addView(duplicateButton);

            deleteButton = new Button(context);
            deleteButton.setText("");
            deleteButton.setBackgroundColor(Color.RED);
            deleteButton.setTextColor(Color.WHITE);
            this.addView(deleteButton);
        }
        else if (mshowtype == 3) {
            addButton = new Button(context);
            addButton.setText(buttonInput.getSprixValue());
            addButton.setBackgroundColor(Color.GRAY);
            addButton.setTextColor(Color.WHITE);
            this.addView(addButton);
        } else {
            arrowButton= new Button(context);
            arrowButton.setText("<");
            arrowButton.setBackgroundColor(Color.LTGRAY);
            this.addView(arrowButton);
            addButton = new Button(context);
            addButton.setText("");
            addButton.setBackgroundColor(Color.GRAY);
            addButton.setTextColor(Color.WHITE);
            this.addView(addButton);
        }
        misButtonOpen = false;
        _layout=this;
        mButtonInput=buttonInput;

        // Open width is 150 dp for the cart layout, which holds two action buttons, and 100 dp
        // otherwise. Closed width is 10 dp.
        if(misCartInputEnabled){
            mDimensioneMax= GlobalUtils.dp2px(_context,150);
        } else {
            mDimensioneMax= GlobalUtils.dp2px(_context,100);
        }
        mDimensioneMin= GlobalUtils.dp2px(_context,10);
        // The context must be an Activity, because of the cast used to read the display metrics.
        // Only the screen width is kept.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        mwidthScreen = dm.widthPixels;
    }
    /**
     * Screen width minus one closed strip width on each side. For example, a 1080 px screen with
     * mDimensioneMin of 30 px gives 1020.
     */
    public int getDimensionMinRelative(){
        return mwidthScreen-mDimensioneMin*2;
    }
    public int getDimensionMin(){
        return mDimensioneMin;
    }
    public void updatePosition(int position){
        /*
        il metodo update position fa si che la cella composita abbia al suo interno un
        campo che indica la posizione della cella nella ListView,la quale verra'
        passata come apram al click della deleteButton o della duplicateButton in AddEventi
         */
        mposition=position;
    }
    /**
     * Only the cart layout creates deleteButton and duplicateButton, so call this only when cart
     * input is enabled. The listeners read mCart, mposition and mWlist when clicked, not when
     * registered.
     */
    public void AddEventi(WListComponentView.Cart Cart, int position, WListComponentView Wlist){
        mCart=Cart;
        mposition=position;
        mWlist = Wlist;
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the article at the current row, drops the list's touch listener and
                // closes the numeric keypad if one was given.
                mCart.removeArticoloFromList(mposition);
                mWlist.getListView().setOnTouchListener(null);
                if(mnumPad!=null){
                    mnumPad.closeKeyboard();
                }
            }
        });

        duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy is appended at the end of the cart list, so the editing position
                // becomes size-1. For example, a cart of 3 holds 4 after the append, and row 3 is
                // edited.
                mCart.appendArticoloInList(mposition);
                mWlist.resetActionButtons();
                mWlist.getListView().setOnTouchListener(null);
                mWlist.setEditingPosition(mCart.getCartList().size()-1,true);
                WListComponentView.SprixCartValue cv = mCart.getArticoloFromList(mCart.getCartList().size()-1);
                WInputView.StrutturaArticolo.Articolo articolo = mCart.getArticoloFromMap(cv.rowid).articolo;
                mWlist.setShowAutoOnGetView();
            }
        });

    }

    public void setCampoImageView(LinearLayout campoImageView){
        mcampoImageView=campoImageView;
    }

    public void setCampiTextView(ArrayList<OutputView> campiTextView){
        mcampiTextView=campiTextView;
    }
    public void setCartView(View cart){
        mcartView=cart;
    }
    public void setlayoutWithCartInput(ViewGroup layout){
        mlayoutWithCartInput=layout;
    }

    public void eseguiClick(WListComponentView.Riga valori, SQLiteCursor cursor, String _rowIdColumnNameAlias, WListComponentView.ArcExtAdapter arcExtAdapter, int _handleId, int _numField, WListComponentView.CustomAdapter arrayAdapter, int position){
        // Does nothing in cart mode. There the strip only carries delete and duplicate, which
        // AddEventi handles.
        if(!misCartInputEnabled){
            long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
            int columnIndex = -1;
            long numeroDiRiga=-1;
            WListComponentView.Riga valoriCampi = valori;
            boolean isCursorLoadRecordByRowIDCalled=false;
            // Writes the row number into the runtime under id 1889 and each field under id 1888
            // with a 1-based index. The row number comes from one of three sources. With a cursor
            // and arcExtAdapter it is position+1, after the record is loaded by its row id. With a
            // cursor and arrayAdapter it is the row-id column's value. Without a cursor it is
            // position+1. If the alias column is missing, nothing is written, but the click still
            // fires.
            if(cursor != null) {
                columnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
                if(columnIndex != -1) {
                    GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Load - Column index " + _rowIdColumnNameAlias + ": " + columnIndex);
                    // The cursor must sit on the clicked row before its row-id column is read.
                    cursor.moveToPosition(position);
                    //gestione delle altre view (campi di testo)
                    if(arcExtAdapter != null) {
                        MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId , cursor.getLong(columnIndex));
                        isCursorLoadRecordByRowIDCalled=true;
                        numeroDiRiga = position+1;
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRiga);
                        // valoriCampi must hold at least _numField values, or get(i) throws. Field
                        // i goes to index i+1, so position 0 with two fields writes row 1 and
                        // cells 1 and 2.
                        for(int i=0; i < _numField; i++){
                            //popolo ad una ad una le celle di sprix con la stringa recuperata dai rispettivi campi di testo
                            MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i+1, 0, 0, valoriCampi.getCampiRiga().get(i));
                        }
                    }
                    else if(arrayAdapter != null) {
                        numeroDiRiga = cursor.getLong(columnIndex);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRiga);
                        for(int i=0; i < _numField; i++){
                            //popolo ad una ad una le celle di sprix con la stringa recuperata dai rispettivi campi di testo
                            MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i+1, 0, 0, valoriCampi.getCampiRiga().get(i));
                        }
                    }
                }
            }
            else{
                numeroDiRiga = position+1;
                MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRiga);
                for(int i=0; i < _numField; i++){
                    //popolo ad una ad una le celle di sprix con la stringa recuperata dai rispettivi campi di testo
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i+1, 0, 0, valoriCampi.getCampiRiga().get(i));
                }
            }

            //risalgo all'InnerAppActivity per togliere il focus ai campi
            if(GuiHandler.getInstance().getInnerAppActivity() != null) {
                GuiHandler.getInstance().getInnerAppActivity().clearFocus();
            }

            // The click runs after the values are written and before the record is freed, so its
            // handler sees the loaded row.
            mButtonInput.eseguiClickButton();

            // Frees the record only when this call loaded it, which happens in the arcExtAdapter
            // branch.
            if(isCursorLoadRecordByRowIDCalled) {
                GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", "Free - Column index " + _rowIdColumnNameAlias + ": " + columnIndex);
                MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId );
            }
            // The showType 3 strip has no arrow and stays open, so it is not collapsed after the
            // click.
            if (mshowtype!=3)
                this.closeButton();
        }
    }
    public boolean isButtonOpen(){
        return misButtonOpen;
    }

    public void openButton() {
        if(misCartInputEnabled){
            deleteButton.setText(deleteString);
            duplicateButton.setText(duplicateString);
        }else{
            // The label is read again from the input on each open, so changes to its value show
            // up.
            addButton.setText(mButtonInput.getSprixValue());
        }
        misButtonOpen=true;
        if(mlayoutWithCartInput!=null){
            // Shifts the row left by the open width, measured from its current x. closeButton adds
            // the same amount back, so unbalanced calls leave the row offset.
            mlayoutWithCartInput.setTranslationX(mlayoutWithCartInput.getX()-mDimensioneMax);
        }
        if(misCartInputEnabled){
            // In cart mode the strip sits in a RelativeLayout and is pinned to the right edge.
            // Delete and duplicate split the width left after the arrow. For example, 150 dp open
            // and 10 dp closed gives 70 dp each.
            RelativeLayout.LayoutParams buttLP = new RelativeLayout.LayoutParams(mDimensioneMax, ViewGroup.LayoutParams.MATCH_PARENT);
            buttLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            _layout.setLayoutParams(new RelativeLayout.LayoutParams(buttLP));

            deleteButton.setLayoutParams(new LayoutParams((mDimensioneMax-mDimensioneMin)/2, LayoutParams.MATCH_PARENT));
            duplicateButton.setLayoutParams(new LayoutParams((mDimensioneMax-mDimensioneMin)/2, LayoutParams.MATCH_PARENT));
        } else {
            _layout.setLayoutParams(new LinearLayout.LayoutParams(mDimensioneMax, LayoutParams.MATCH_PARENT));
            // Without cart input the add button takes the open width minus the arrow's 10 dp, and
            // the strip uses LinearLayout parameters.
            addButton.setLayoutParams(new LinearLayout.LayoutParams(mDimensioneMax-mDimensioneMin, LayoutParams.MATCH_PARENT));
        }
    }
    public void closeButton() {
        if(misCartInputEnabled){
            deleteButton.setText("");
            duplicateButton.setText("");
        } else {
            addButton.setText("");
        }
            misButtonOpen=false;
        // Collapsing sets the action buttons to zero width, so only the arrow remains, at
        // mDimensioneMin. The layout-param type matches the parent each mode is placed in.
        if(misCartInputEnabled){
            deleteButton.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));
            duplicateButton.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams buttLP = new RelativeLayout.LayoutParams(mDimensioneMin, ViewGroup.LayoutParams.MATCH_PARENT);
            buttLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            _layout.setLayoutParams(new RelativeLayout.LayoutParams(buttLP));
        }else{
            addButton.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));
            _layout.setLayoutParams(new LayoutParams(mDimensioneMin, LayoutParams.MATCH_PARENT));
        }

        if(mlayoutWithCartInput!=null){
            mlayoutWithCartInput.setTranslationX(mlayoutWithCartInput.getX()+mDimensioneMax);
        }


    }
    /**
     * Touches only the buttons each variant created. showType 3 has no arrow, and only the cart
     * layout has delete and duplicate.
     */
    public void setButtonFocusable(boolean isFocusable){
        if(misCartInputEnabled){
            deleteButton.setFocusable(isFocusable);
            duplicateButton.setFocusable(isFocusable);
            arrowButton.setFocusable(isFocusable);
        } else {
            if (mshowtype == 3) {
                addButton.setFocusable(isFocusable);
            } else {
                addButton.setFocusable(isFocusable);
                arrowButton.setFocusable(isFocusable);
            }
        }
    }
    public void setButtonClickable(boolean isClickable){
        if(misCartInputEnabled){
            deleteButton.setClickable(isClickable);
            duplicateButton.setClickable(isClickable);
            arrowButton.setClickable(isClickable);
        } else {
            if (mshowtype == 3) {
                addButton.setClickable(isClickable);
            } else {
                addButton.setClickable(isClickable);
                arrowButton.setClickable(isClickable);
            }
        }
    }
    /**
     * Puts the cart layout into its closed state. The strip and the arrow get mDimensioneMin, and
     * delete and duplicate get zero width.
     */
    public void setLayoutPar(RelativeLayout.LayoutParams par){
        LinearLayout.LayoutParams buttLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        deleteButton.setLayoutParams(new LinearLayout.LayoutParams(buttLP));
        duplicateButton.setLayoutParams(new LinearLayout.LayoutParams(buttLP));
        arrowButton.setLayoutParams(buttLP);

        _layout.setLayoutParams(par);
        _layout.getLayoutParams().width=mDimensioneMin;
        deleteButton.getLayoutParams().width=0;
        duplicateButton.getLayoutParams().width=0;
        arrowButton.getLayoutParams().width=mDimensioneMin;
    }
    /**
     * Delete, duplicate and add receive copies of par, because their widths are then set to 0 and
     * a shared object would also collapse the strip. The arrow and the strip share par, which is
     * safe because both get mDimensioneMin. In showType 3 the add button and the strip share par
     * with its width unchanged.
     */
    public void setLayoutPar(LinearLayout.LayoutParams par){
        if (misCartInputEnabled){
            deleteButton.setLayoutParams(new LinearLayout.LayoutParams(par));
            duplicateButton.setLayoutParams(new LinearLayout.LayoutParams(par));
            arrowButton.setLayoutParams(par);

            _layout.setLayoutParams(par);
            _layout.getLayoutParams().width=mDimensioneMin;
            deleteButton.getLayoutParams().width=0;
            duplicateButton.getLayoutParams().width=0;
            arrowButton.getLayoutParams().width=mDimensioneMin;
        } else {
            if (mshowtype == 3) {
                addButton.setLayoutParams(par);

                _layout.setLayoutParams(par);
            }
            else {
                addButton.setLayoutParams(new LinearLayout.LayoutParams(par));
                arrowButton.setLayoutParams(par);

                _layout.setLayoutParams(par);
                _layout.getLayoutParams().width=mDimensioneMin;
                addButton.getLayoutParams().width=0;
                arrowButton.getLayoutParams().width=mDimensioneMin;
            }
        }
    }


    public View getView(){
        return _layout;
    }



}
