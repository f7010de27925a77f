package classes;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its file holds the line height, then each character with its advance width;
 * glyph i is images[i], set by whoever loads the glyph pack. Characters it lacks are skipped.
 */
public final class Font {
  public Image[] images;
  public short lineHeight;
  private final String chars;
  private final byte[] widths;
  /** Draws every letter as its capital, for a font that holds capitals only. */
  private final boolean upperCase;

  public Font(String path, boolean upperCase) {
    this.upperCase = upperCase;
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      lineHeight = in.readByte();
      widths = new byte[in.readShort()];
      StringBuffer read = new StringBuffer();
      for (int i = 0; i < widths.length; i++) {
        read.append(in.readChar());
        widths[i] = in.readByte();
      }
      chars = read.toString();
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(path + ": " + e);
    }
  }

  private int glyph(char c) {
    return chars.indexOf(upperCase ? Character.toUpperCase(c) : c);
  }

  public final void drawString(Graphics g, int x, int y, String s) {
    for (int i = 0; i < s.length(); i++) {
      int glyph = glyph(s.charAt(i));
      if (glyph >= 0) {
        g.drawImage(images[glyph], x, y, 0);
        x += widths[glyph];
      }
    }
  }

  public final int stringWidth(String s) {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      int glyph = glyph(s.charAt(i));
      if (glyph >= 0) {
        width += widths[glyph];
      }
    }
    return width;
  }
}
