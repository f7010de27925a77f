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

  /** The boolean, false from both callers, changes nothing here. */
  public Font(String path, boolean unused) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      // The file starts with the line height byte, then the character count as a short.
      lineHeight = in.readByte();
      widths = new byte[in.readShort()];
      StringBuffer read = new StringBuffer();
      for (int i = 0; i < widths.length; i++) {
        // Each entry is a two-byte char, then its advance width byte.
        read.append(in.readChar());
        widths[i] = in.readByte();
      }
      chars = read.toString();
      in.close();
    } catch (IOException e) {
      // Read errors surface as unchecked, naming the path.
      throw new RuntimeException(path + ": " + e);
    }
  }

  public final void drawString(Graphics g, int x, int y, String s) {
    for (int i = 0; i < s.length(); i++) {
      // A character missing from the font draws nothing and takes no width.
      int glyph = chars.indexOf(s.charAt(i));
      if (glyph >= 0) {
        // images must be set before any drawing; glyph i draws images[i].
        g.drawImage(images[glyph], x, y, 0);
        x += widths[glyph];
      }
    }
  }

  public final int stringWidth(String s) {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      int glyph = chars.indexOf(s.charAt(i));
      if (glyph >= 0) {
        width += widths[glyph];
      }
    }
    return width;
  }
}
