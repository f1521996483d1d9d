/*
 * Vertical LinearLayout that draws a border of nested one-pixel rectangle outlines around its
 * children. setBorderWidth sets both the number of rings and an equal padding, so the children sit
 * inside the rings. setBorderColors gives each ring its colour, from the outside in.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

public class MBorder extends LinearLayout {

  private int borderWidth;
  private MColor[] colors;

  public MBorder(Context ctx) {
    super(ctx);

    setOrientation(LinearLayout.VERTICAL);
    // A layout skips onDraw unless told otherwise, and the rings are drawn there.
    setWillNotDraw(false);
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;

    setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
  }

  public void setBorderColors(MColor colors[]) {
    this.colors = colors;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Paint paint = new Paint();
    // Ring i is inset by i pixels, and rings without a matching colour are not drawn; for example,
    // width 3 with 2 colours leaves the innermost ring blank.
    for (int i = 0; i < borderWidth; ++i) {
      if (colors != null && i < colors.length) {
        paint.setColor(colors[i].getRGB());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0 + i, 0 + i, this.getWidth() - 1 - i, this.getHeight() - 1 - i, paint);
      }
    }
  }
}
