/*
 * Builds a section divider: a rounded strip in the form divider color holding a bold black label
 * that fills the row and is centered. The strip sits in an outer vertical layout that adds space
 * above and below it, and getLayout returns that outer layout for the caller to add.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brileria.passmobile.global.GlobalUtils;

public class DividerView {
	
	private TextView _textView;
	private Context _context; 
	private ViewGroup _layout;
	
	public DividerView(Context context) {
		_context = context;
		LinearLayout linearLayoutOuter = new LinearLayout(_context);
		linearLayoutOuter.setOrientation(LinearLayout.VERTICAL);
		LinearLayout linearLayout = new LinearLayout(_context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView textView = new TextView(_context); 
		textView.setText(""); 
		LinearLayout.LayoutParams textViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the label take the row's whole width, so its centered gravity centers the
		// text across the strip.
		textViewLP.weight=1;
		textView.setLayoutParams(textViewLP);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		linearLayout.addView(textView);
		int color = GuiHandler.COLOR_FORM_DIVIDER;
		linearLayout.setBackgroundColor(color);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		int radius = GlobalUtils.dp2px(_context, 4);
        shape.setCornerRadius(radius);
		// Replaces the plain background color set above with a drawable of the same color and
		// rounded corners.
		linearLayout.setBackground(shape);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		// A throwaway EditText supplies the platform's default text padding
		EditText et = new EditText(_context);
		// Example: if the EditText's left padding is 12 px, the strip gets 24 px above it and 12
		// px below it.
		linearLayoutOuter.setPadding(0, et.getPaddingLeft() * 2, 0, et.getPaddingLeft());
		linearLayout.setPadding(et.getPaddingLeft(), et.getPaddingLeft(), et.getPaddingLeft(), et.getPaddingLeft());
		linearLayoutOuter.addView(linearLayout);
		_layout = linearLayoutOuter;
		_textView = textView; 
		
	}

	public void setText(String text){
		_textView.setText(text);
	}
	
	
	
	public ViewGroup getLayout() {
		return _layout;
	}

}
