package net.brileria.passmobile.gui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalUtils;

public class WListComponentView
        implements MxRuntime.Prop {

    private static Context context;

    /** Pulsante che cambia la direzione di ordinamento (crescente/decrescente) */
    public static class DirOrderButton
            extends AppCompatImageButton {
        
        /**
         * Called by every state change, so the icon always matches isAsc.
         */
        private void update() {
            if (this.isAsc) {
                // Set image
                this.setImageResource( net.brileria.passmobile.R.drawable.ic_order_az);
            } else {
                // Set image
                this.setImageResource( net.brileria.passmobile.R.drawable.ic_order_za_ad);
            }
        }
        
        private boolean isAsc;
        
        /**
         * A new button always starts ascending, with the matching icon already set.
         */
        public DirOrderButton(Context context) {
            super(context);
    
            this.setAsc();
        }
    
        public void setAsc() {
            this.isAsc = true;
    
            this.update();
        }
    
        public void setDesc() {
            this.isAsc = false;
    
            this.update();
        }
        
        public void toggle() {
            this.isAsc = !this.isAsc;
            
            this.update();
        }
    
        public boolean isAsc() {
            return this.isAsc;
        }
    
        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
        }
    }
    
    public static class CartOutputLayout extends LinearLayout {
        
        private Context _context;
        private ViewGroup _layout;
        private StepperQuantitaCarrello _stepperquantita;
        
        boolean _useHighLightColor=false;
        int _highLightColor=-1;
        
        private ImageButton _imageButton, _oldImageButton;
        private TextView _textView, _oldTextView;
        boolean _showIcon=false, _showOldIcon=false;
        
        public CartOutputLayout(Context context) {
            super(context);
            this._context = context;
            Button b = new Button(context);
            b.setText("Carrello");
            this.setOrientation(VERTICAL);
            LinearLayout layoutImage = new LinearLayout(context);
            layoutImage.setOrientation(HORIZONTAL);
            ImageButton imageButton = new ImageButton(context);
            Drawable drawable = WInputView.getDrawableFromIcoName( "12" );
            imageButton.setImageDrawable(drawable);
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            ImageButton ib = new ImageButton(context);
            Drawable drawable2 = WInputView.getDrawableFromIcoName( "12" );
            ib.setImageDrawable(drawable2);
            ib.setBackgroundColor(Color.TRANSPARENT);
            TextView oldText = new TextView(context);
            LinearLayout.LayoutParams oldTextLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Le seguenti due linee rendono la TextView centrata in layoutImage
            oldTextLP.gravity = Gravity.CENTER;
            oldText.setLayoutParams(oldTextLP);
            TextView t = new TextView(context);
            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Le seguenti due linee rendono la TextView centrata in layoutImage
            textLP.gravity = Gravity.CENTER;
            t.setLayoutParams(textLP);
            
            // Left to right: old text, icon, current text. The fields below refer to these views,
            // not to the unattached imageButton.
            layoutImage.addView(oldText);
            layoutImage.addView(ib);
            layoutImage.addView(t);
            
            final StepperQuantitaCarrello stepperQuantita = new StepperQuantitaCarrello(context);
            LinearLayout layoutStepp = new LinearLayout(context);
            layoutStepp.addView(stepperQuantita.getStepper());
            
            this.addView(layoutImage);
            this.addView(layoutStepp);
            
            // This is the default action for the icon only, until setOnClickRunnable installs its
            // own listener.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = "Carrello";
                    String message = "Premuto pulsante Carrello";
                    GuiHandler.getInstance().vimsgMobileJava( 1L, title, message, null );
                }
            };
            
            ib.setOnClickListener(clickListener);
            
            this._layout = this;
            this._oldTextView = oldText;
            this._oldImageButton = imageButton;
            this._imageButton = ib;
            this._textView = t;
            this._stepperquantita = stepperQuantita;
            // The stepper starts hidden. Only setText can make it visible.
            this._stepperquantita.setVisibility(INVISIBLE);
            // The stepper is linked to the same TextView used by setText and setNumCar, so both
            // work on one text.
            this._stepperquantita.setTextView(_textView);
            this._stepperquantita.addEventi();
            
            GlobalUtils.cambiaDimensioneTestoTextView(_textView, android.R.style.TextAppearance_Medium, Float.parseFloat("1.5"));
        }
        
        public void setCart(Cart cart, CartOutputLayout cartoutputTotale) {
            _stepperquantita.setCart(cart, cartoutputTotale);
        }
        
        void setRowId(long rowid) {
            _stepperquantita.setRowId(rowid);
        }
        
        /**
         * This replaces the default message listener on the icon and also makes the text
         * clickable. A null runnable leaves both listeners unchanged.
         */
        public void setOnClickRunnable(final Runnable clickRunnable) {
            if(clickRunnable!=null) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        clickRunnable.run();
                    }
                };
                this._imageButton.setOnClickListener(clickListener);
                this._textView.setOnClickListener(clickListener);
            }
        }
        
        private View getView() {
            return _layout;
        }
        
        public void setImageButtonFocusable(boolean focusable) {
            this._imageButton.setFocusable(false);
            this._oldImageButton.setFocusable(false);
        }
        public void setImageButtonClickable(boolean clickable) {
            this._imageButton.setClickable(clickable);
            this._oldImageButton.setClickable(false);
        }
        
        /** Specifica un'eccezione al funzionamento di default: usa un colore specifico per l'icona/testo */
        public void setHighLightColor() {
            int highLightColor = getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
            this._textView.setTextColor(highLightColor);
            this._useHighLightColor=true;
            this._highLightColor = getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
        }
        
        public void setOldText(String oldText, boolean showOldText, boolean showOldIcon) {
            this._showOldIcon=showOldIcon;
            this._oldTextView.setText(oldText);
            if(showOldText) this._oldTextView.setVisibility(VISIBLE);
            else this._oldTextView.setVisibility(INVISIBLE);
            // The current and old icon are the same button (_imageButton). Whichever of setOldText
            // or setText runs last decides its colour. For example, setText(..., true, ...) then
            // setOldText(..., true) leaves the icon unfiltered.
            if(showOldIcon) {
                this._imageButton.setVisibility(VISIBLE);
                setImageButtonColor(false);
            }
            else {
                if (_showIcon) {
                    setImageButtonColor(true);
                } else {
                    this._imageButton.setVisibility(INVISIBLE);
                }
            }
        }
        
        /**
         * This has an effect only after setHighLightColor. Without it the icon keeps whatever
         * colour filter it already had.
         */
        private void setImageButtonColor(boolean highLightColor) {
            if(this._useHighLightColor) {
                if(highLightColor) this._imageButton.setColorFilter(_highLightColor);
                else this._imageButton.clearColorFilter();
            }
        }
        
        public void setNumCar(int numCar) {
            OutputView.setNumCar(_textView, numCar, "0");
        }
        
        public CharSequence getText() {
            return this._textView.getText();
        }
        
        /**
         * This only ever hides the stepper and never shows it. For example, colli 0,
         * numeroArticoli 1 and isacorpo false leave it as it is, while numeroArticoli 2 hides it.
         */
        public void checkStepperVisibility(double colli, int numeroArticoli, boolean isacorpo) {
            if((colli > 0) || (numeroArticoli > 1) || isacorpo)
                this._stepperquantita.setVisibility(INVISIBLE);
        }
        
        public void setText(String text, boolean showText, boolean showIcon, double colli) {
            this._showIcon = showIcon;
            this._textView.setText(text);
            if(showText) this._textView.setVisibility(VISIBLE);
            else this._textView.setVisibility(INVISIBLE);
            if(showIcon) {
                this._imageButton.setVisibility(VISIBLE);
                if(_useHighLightColor) this._stepperquantita.setVisibility(VISIBLE);
                setImageButtonColor(true);
            }
            else {
                // The icon is shared with setOldText. It stays visible while the old icon is
                // wanted, reverting to its plain colour, and is hidden only when neither flag asks
                // for it.
                if (_showOldIcon) {
                    setImageButtonColor(false);
                } else {
                    this._imageButton.setVisibility(INVISIBLE);
                    this._stepperquantita.setVisibility(INVISIBLE);
                }
            }
            // A positive colli always hides the stepper, overriding the VISIBLE set above. So the
            // stepper shows only when showIcon is true, highlight mode is on and colli is 0 or
            // less.
            if(colli > 0) this._stepperquantita.setVisibility(INVISIBLE);
        }
    }
}
