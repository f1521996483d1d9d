/*
 * Wraps an Android Button in a wrap-content LinearLayout, so callers place getLayout() while text,
 * icon, enabled state and click action go to the inner button. Touches and programmatic calls both
 * end in performClickRunnable, which runs the runnable stored last.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A footer button: icon and text in the footer button colour. A click, or performClickRunnable,
 * runs the runnable set with setOnClickRunnable. A disabled button is drawn half transparent and
 * ignores clicks.
 */
public class ButtonView {

    private Button _button;
    private ViewGroup _layout;
    private Runnable _clickRunnable;

    public ButtonView(Context context) {
        _button = new Button(context);
        _button.setAllCaps(false);
        // The footer colour is applied as a tint over the button's default background drawable
        // instead of replacing that drawable.
        _button.setBackgroundTintList(ColorStateList.valueOf(GuiHandler.COLOR_FORM_BUTTON));
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing the touch through performClickRunnable keeps touches and code-triggered
                // clicks on one path; with no runnable set, both do nothing.
                performClickRunnable();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(_button);
        _layout = layout;
    }

    public ViewGroup getLayout() {
        return _layout;
    }

    /**
     * In px.
     */
    public int getMinHeight() {
        return _button.getMinHeight();
    }

    public void setText(String text) {
        _button.setText(text);
    }

    public String getText() {
        return _button.getText().toString();
    }

    /**
     * The icon goes left of the text; null removes it.
     */
    public void setDrawable(Drawable drawable) {
        _button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setVisibility(int visibility) {
        // Visibility is set on the wrapper, so GONE takes the whole button slot out of its
        // parent's layout.
        _layout.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        _button.setEnabled(enabled);
        _button.setAlpha(enabled ? 1f : 0.5f);
    }

    public boolean isEnabled() {
        return _button.isEnabled();
    }

    public void setOnClickRunnable(Runnable clickRunnable) {
        _clickRunnable = clickRunnable;
    }

    public void performClickRunnable() {
        if (_clickRunnable != null) {
            _clickRunnable.run();
        }
    }
}
