package net.brileria.passmobile.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays its children out left to right and starts a new line when the next child doesn't fit in
 * the width left. A NewLine child always starts a new line. Children's margins are kept.
 */
public class FlowLayout extends ViewGroup {

    private int _addWidth = 0;
    private int _contentWidth;
    private ArrayList<View> _leftChildren = new ArrayList<>();

    public FlowLayout(Context context) {
        super(context);
    }

    /**
     * Width added to what the children take when the layout sizes itself.
     */
    public void setAddWidth(int addWidth) {
        _addWidth = addWidth;
    }

    /**
     * The first child of each line, as of the last layout.
     */
    public ArrayList<View> getLeftChildren() {
        return _leftChildren;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }

        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = placeChildren(maxWidth, false) + getPaddingTop() + getPaddingBottom();
        int width = _contentWidth + getPaddingLeft() + getPaddingRight() + _addWidth;

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren(r - l, true);
    }

    /**
     * Walks the children in order, breaking lines within maxWidth, and lays them out when asked.
     * Returns the height of the lines; _contentWidth gets the widest line.
     */
    private int placeChildren(int maxWidth, boolean layout) {
        int lineWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        _contentWidth = 0;
        if (layout) {
            _leftChildren.clear();
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof NewLine) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
                continue;
            }

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;

            // A child wider than the whole line still gets a line of its own.
            if (x > 0 && x + childWidth > lineWidth) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }

            if (layout) {
                if (x == 0) {
                    _leftChildren.add(child);
                }
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }

            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            _contentWidth = Math.max(_contentWidth, x);
        }

        return y + lineHeight;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Takes no room; the child after it starts a new line.
     */
    public static class NewLine extends View {

        public NewLine(Context context) {
            super(context);
        }
    }
}
