/*
 * Builds a minus/plus stepper that edits the quantity of one cart row and keeps the row's text,
 * the cart map and the cart total in step. The constructor inflates and prepares the layout.
 * setTextView, setCart and setRowId supply the shown text, the cart and the row key, which the
 * click handlers and the article checks read, so they are needed before addEventi's buttons are
 * used. Each click parses the shown text, moves it by one step, writes it back and updates the
 * cart, then asks the cart event whether to keep the change and undoes the step if it is refused.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brileria.passmobile.R;
import net.brileria.passmobile.gui.WListComponentView.Cart;
import net.brileria.passmobile.gui.WListComponentView.CartOutputLayout;
import net.brileria.passmobile.gui.WListComponentView.SprixCartValue;

public class StepperQuantitaCarrello {
    private View mstepper;
    private TextView mtextQuantita;
    /**
     * Shared by every instance: a step that would land below stepMinValue or above stepMaxValue is
     * ignored, leaving the text and the cart untouched.
     */
    static int stepMinValue = -10000;
    static int stepMaxValue = 10000;
    static int stepValue = 1;
    private Cart mCart;
    private CartOutputLayout mCartOutputLayout;
    private long mrowid;

    public StepperQuantitaCarrello(Context context) {

        // Inflated with a null parent, so the root's XML layout params only take effect once the
        // stepper is added to a container.
        mstepper = LayoutInflater.from(context).inflate(R.layout.stepper_dimensione, null);

        // The layout's own text area is hidden because the quantity is shown in the TextView
        // passed to setTextView.
        View view = mstepper.findViewById(R.id.viewTextStepper);
        view.setVisibility(View.GONE);

        LinearLayout layout = mstepper.findViewById(R.id.linearLayoutStepper);
        layout.setBackgroundResource(0);

        ImageView image = mstepper.findViewById(R.id.menoDimensione);
        image.setFocusable(false);

        ImageView image1 = mstepper.findViewById(R.id.piuDimensione);
        image1.setFocusable(false);
    }

    View getStepper() {
        return mstepper;
    }

    void setTextView(TextView textQuantita) {
        this.mtextQuantita = textQuantita;
    }

    /**
     * Showing depends on visualizza, while hiding is applied unconditionally.
     */
    void setVisibility(int visible) {
        if (visible == View.VISIBLE) {
            if (visualizza()) {
                this.mstepper.setVisibility(visible);
            }
        } else {
            this.mstepper.setVisibility(visible);
        }
    }

    /**
     * True only when all four article checks are false; when it returns false it also hides a
     * visible stepper, so calling it has a side effect.
     */
    boolean visualizza() {

        boolean visibile = false;

        if (!isATaglie() && !isPesoNetto() && !isColli() && !isACorpo()) {
            visibile = true;
        }

        if (!visibile) {
            if (mstepper.getVisibility() == View.VISIBLE) {
                mstepper.setVisibility(View.GONE);
            }
        }
        return visibile;
    }

    boolean isACorpo() {

        SprixCartValue elemCartWithArticolo = mCart.getArticoloFromMap(mrowid);
        return elemCartWithArticolo.articolo.isACorpo();
    }

    boolean isATaglie() {

        SprixCartValue elemCartWithArticolo = mCart.getArticoloFromMap(mrowid);
        return elemCartWithArticolo.articolo.isATaglie();
    }

    boolean isPesoNetto() {

        SprixCartValue elemCartWithArticolo = mCart.getArticoloFromMap(mrowid);
        return elemCartWithArticolo.articolo.isAPesoNetto();
    }

    /**
     * Counts as colli when the default from getColliQtaDefault(false) has more than zero colli.
     */
    boolean isColli() {

        SprixCartValue elemCartWithArticolo = mCart.getArticoloFromMap(mrowid);
        return (elemCartWithArticolo.articolo.getColliQtaDefault(false).colli > 0);
    }

    /**
     * Whole values lose the fraction and the dot becomes a comma: 3.0 gives "3", 2.5 gives "2,5".
     */
    String getQuantitaStringa(double quantita) {

        String qta;

        if (quantita % 1 == 0) qta = "" + (int) quantita;
        else qta = "" + quantita;
        return qta.replace('.', ',');
    }

    void setCart(Cart cart, CartOutputLayout cartout) {
        mCart = cart;
        mCartOutputLayout = cartout;
    }

    void setRowId(long rowid) {
        mrowid = rowid;
    }

    /**
     * Does nothing until setCart has supplied both objects; otherwise it stores the row quantity
     * and then refreshes the total text from the cart.
     */
    private void updateCartOutputAction(double quantita) {

        if (mCart != null && mCartOutputLayout != null) {
            mCart.updateQuantitaArticoloInMapList(mrowid, quantita);

            String qtaString = mCart.getQuantitaTotaleString();
            mCartOutputLayout.setText(qtaString, true, true, 0);
        }
    }

    /**
     * Reverses the display format by dropping dot separators and turning the comma into a dot:
     * "1.234,5" becomes "1234.5".
     */
    private String formatTextString(String text) {
        return text.replace(".", "").replace(',', '.');
    }

    void addEventi() {
        final ImageView meno = mstepper.findViewById(R.id.menoDimensione);
        meno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Double valore = Double.parseDouble(formatTextString(mtextQuantita.getText().toString()));
                // Rounding to three decimals removes binary drift: 1.1 - 1 is 0.10000000000000009,
                // which Math.round(100.00000000000009) / 1000.0 turns into 0.1.
                valore = Math.round(Double.valueOf(valore - stepValue) * 1000) / 1000.0;

                // The negated test accepts the bound itself: -10000 is kept, -10001 is ignored.
                if (!(valore < stepMinValue)) {

                    mtextQuantita.setText(getQuantitaStringa(valore));

                    updateCartOutputAction(valore);

                    // If the cart event for this row's cart entry refuses the change, the step is
                    // undone and the cart is updated again with the restored value.
                    if (mCart != null && !mCart.callCartQtaSprixEvent(mCart.getArticoloFromListRowId(mrowid))) {
                        //Ripristinare il valore precedente
                        valore = Math.round(Double.valueOf(valore + stepValue) * 1000) / 1000.0;
                        mtextQuantita.setText(getQuantitaStringa(valore));

                        updateCartOutputAction(valore);
                    }
                }
            }
        });

        final ImageView piu = mstepper.findViewById(R.id.piuDimensione);
        piu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Double valore = Double.parseDouble(formatTextString(mtextQuantita.getText().toString()));
                valore = Math.round(Double.valueOf(valore + stepValue) * 1000) / 1000.0;

                // Mirrors the minus handler: 10000 is accepted, 10001 is ignored.
                if (!(valore > stepMaxValue)) {

                    mtextQuantita.setText(getQuantitaStringa(valore));

                    updateCartOutputAction(valore);

                    // On refusal the step is undone by subtracting it and the cart is updated
                    // again.
                    if (mCart != null && !mCart.callCartQtaSprixEvent(mCart.getArticoloFromListRowId(mrowid))) {
                        //Ripristinare il valore precedente
                        valore = Math.round(Double.valueOf(valore - stepValue) * 1000) / 1000.0;
                        mtextQuantita.setText(getQuantitaStringa(valore));

                        updateCartOutputAction(valore);
                    }
                }
            }
        });
    }
}
