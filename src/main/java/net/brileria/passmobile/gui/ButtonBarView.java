/*
 * Builds a horizontal footer bar of ButtonViews, optionally wrapped in a HorizontalScrollView.
 * Buttons are placed between a left and a right transparent spacer and separated by spacers of the
 * same kind. All spacers share one set of weighted layout params, so free space is split evenly.
 * An invisible placeholder button with an icon holds the bar's height while it is empty. The first
 * addButtonView hides the placeholder, and removeAllButtonViews shows it again.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.brileria.passmobile.R;

public class ButtonBarView {

    private final static String LOG_TAG = "ButtonBar";

    private Context _context;

    private ButtonView _tempButton;
    private LinearLayout.LayoutParams _spaceLayoutParams;
    private int _spaceColor;
    private boolean _isScrollable;
    private LinearLayout _leftButtonBar;
    private ViewGroup _layout;
    private ArrayList<ButtonView> _buttonViews = new ArrayList<>();
    private ArrayList<View> _innerSpaces = new ArrayList<View>();

    public ButtonBarView(Context context, boolean isScrollable){

        _context = context;

        //ScrollView orizzontale
        HorizontalScrollView hsc = new HorizontalScrollView(_context);
        // A width of 1 with weight 1 lets the weight decide the width inside a horizontal parent.
        // The same params size the bar when it is not scrollable.
        LinearLayout.LayoutParams hscLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        hscLayoutParams.weight = 1;
        hsc.setLayoutParams(hscLayoutParams);
        hsc.setFillViewport(true);

        _isScrollable = isScrollable;
        boolean addLeftAndRightSpace = true;

        //Bottone temporaneo (solo per visualizzare l'altezza corretta)
        ButtonView tempButton = new ButtonView(_context);
        tempButton.setText("T");
        Drawable buttonIcon = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable(R.drawable.ic_menu_black_24dp);
        tempButton.setDrawable(buttonIcon);
        // INVISIBLE rather than GONE, so the placeholder still takes up height in the empty bar.
        tempButton.setVisibility(View.INVISIBLE);
        _tempButton = tempButton;

        //Layout per separazione button
        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        spaceLayoutParams.weight = 1;
        // The spacer margin scales with the placeholder's minimum height. For example, a minimum
        // height of 48 gives a margin of 2 on each side.
        int margin = _tempButton.getMinHeight() / 16 - 1;
        spaceLayoutParams.setMargins(margin, 0, margin, 0);
        _spaceLayoutParams = spaceLayoutParams;
        _spaceColor = Color.TRANSPARENT;

        //Spazi tra bottoni e bordi
        View leftSpace = new View(_context);
        leftSpace.setLayoutParams(_spaceLayoutParams);
        leftSpace.setBackgroundColor(_spaceColor);
        View rightSpace = new View(_context);
        rightSpace.setLayoutParams(_spaceLayoutParams);
        rightSpace.setBackgroundColor(_spaceColor);

        //Inizializzazione button bar
        LinearLayout leftButtonBar = new LinearLayout(_context);
        leftButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        _leftButtonBar = leftButtonBar;
        //Parametri
        if(_isScrollable) {
            // When scrolling, the bar fills the scroll view's width, and fillViewport stretches it
            // when the content is narrower.
            ViewGroup.LayoutParams lbbLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _leftButtonBar.setLayoutParams(lbbLayoutParams);
        } else {
            _leftButtonBar.setLayoutParams(hscLayoutParams);
        }
        //Spaziatura ai bordi
        if(addLeftAndRightSpace) {
            _leftButtonBar.addView(leftSpace);
        }
        //Bottone temporaneo
        _leftButtonBar.addView(_tempButton.getLayout());
        if(addLeftAndRightSpace) {
            _leftButtonBar.addView(rightSpace);
        }

        //Colore button bar
        _leftButtonBar.setBackgroundColor(GuiHandler.COLOR_FORM_FOOTER_BUTTON_BAR);

        if(_isScrollable) {
            hsc.addView(_leftButtonBar);
            _layout = hsc;
        } else {
            _layout = _leftButtonBar;
        }

    }

    public ViewGroup getLayout(){
        return _layout;
    }

    /**
     * The children are always left spacer, placeholder, buttons with their spacers, then right
     * spacer, so count-1 is the slot before the right spacer. The first button goes to index 2.
     * The second adds a spacer before the right spacer and then itself after that spacer. For
     * example, [L,T,B1,R] becomes [L,T,B1,S,B2,R].
     */
    public void addButtonView(ButtonView buttonView){

        int indexToAdd;

        if(_buttonViews.size() == 0) {
            _tempButton.setVisibility(View.GONE);
            indexToAdd = _leftButtonBar.getChildCount() - 1;
        }
        else {
            //Spacer
            View innerSpace = new View(_context);
            innerSpace.setLayoutParams(_spaceLayoutParams);
            innerSpace.setBackgroundColor(_spaceColor);

            indexToAdd = _leftButtonBar.getChildCount() - 1;
            _leftButtonBar.addView(innerSpace, indexToAdd);
            indexToAdd = _leftButtonBar.getChildCount() - 1;

            _innerSpaces.add(innerSpace);
        }

        _leftButtonBar.addView(buttonView.getLayout(), indexToAdd);
        _buttonViews.add(buttonView);
    }

    /**
     * Removes only the buttons and the spacers between them. The edge spacers and the placeholder
     * stay, so later additions find the same child layout.
     */
    public void removeAllButtonViews(){
        for(int i = 0; i < _buttonViews.size(); i++) {
            _leftButtonBar.removeView(_buttonViews.get(i).getLayout());
        }
        _buttonViews.clear();

        for(int i = 0; i < _innerSpaces.size(); i++) {
            _leftButtonBar.removeView(_innerSpaces.get(i));
        }
        _innerSpaces.clear();

        _tempButton.setVisibility(View.INVISIBLE);
    }

}
