package net.brileria.passmobile.gui;

import android.graphics.Color;

/**
 * An opaque RGB colour; getRGB() gives the packed int that Paint and setBackgroundColor take.
 */
public class MColor {

  public static final MColor BLACK = new MColor(0, 0, 0);
  public static final MColor WHITE = new MColor(255, 255, 255);

  private int rgb;

  public MColor(int r, int g, int b) {
    rgb = Color.rgb(r, g, b);
  }

  public int getRGB() {
    return rgb;
  }
}
