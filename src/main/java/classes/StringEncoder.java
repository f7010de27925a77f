package classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Text: the string table and text files (plain UTF-8, one string or paragraph a line), wrapping
 * to a width, and the transliteration that lets a message fit the 7-bit SMS alphabet.
 */
final class StringEncoder {
  /** The Latin spelling of each Cyrillic letter from U+0430 (a) to U+044F (ya). */
  private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l",
      "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu",
      "ya"};

  /** The lines of a text resource. */
  private static Vector readLines(String path) throws IOException {
    InputStream in = StringEncoder.class.getResourceAsStream(path);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // Reads until read stops returning bytes.
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    // Decoded as UTF-8 in one go, so a character split across buffers stays whole.
    String text = new String(bytes.toByteArray(), "UTF-8");
    Vector lines = new Vector();
    int start = 0;
    // Split at '\n' only; a '\r' before it stays in the line. A final newline adds no empty line.
    for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
      lines.addElement(text.substring(start, end));
    }
    if (start < text.length()) {
      lines.addElement(text.substring(start));
    }
    return lines;
  }

  /** String table number table of the file; tables are separated by an empty line. */
  static String[] loadStrings(String path, int table) throws IOException {
    Vector lines = readLines(path);
    Vector strings = new Vector();
    int current = 0;
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      // Each empty line moves to the next table: table 1 is the lines after the first empty one,
      // and two empty lines skip a number.
      if (line.length() == 0) {
        current++;
      } else if (current == table) {
        strings.addElement(line);
      }
    }
    String[] result = new String[strings.size()];
    strings.copyInto(result);
    return result;
  }

  /** A text file wrapped to the 300 pixels of a text panel's row; each line is a paragraph. */
  static String[] loadText(String path, Font font) throws IOException {
    Vector lines = readLines(path);
    Vector rows = new Vector();
    for (int i = 0; i < lines.size(); i++) {
      // 300 is the text row width in pixels.
      String[] wrapped = wrapText((String) lines.elementAt(i), 300, font);
      for (int j = 0; j < wrapped.length; j++) {
        rows.addElement(wrapped[j]);
      }
    }
    String[] result = new String[rows.size()];
    rows.copyInto(result);
    return result;
  }

  /** The text cut at spaces into lines no wider than width; a longer word keeps a line alone. */
  static String[] wrapText(String text, int width, Font font) {
    Vector rows = new Vector();
    String row = "";
    int start = 0;
    // <= takes the word after a trailing space, an empty one; empty text gives one empty row.
    while (start <= text.length()) {
      int end = text.indexOf(' ', start);
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      String joined = row.length() == 0 ? word : row + " " + word;
      // A row that is still empty takes the word whatever its width, so a long word is never
      // split.
      if (row.length() > 0 && font.stringWidth(joined) > width) {
        rows.addElement(row);
        row = word;
      } else {
        row = joined;
      }
      start = end + 1;
    }
    // The last row is always added, even if empty.
    rows.addElement(row);
    String[] result = new String[rows.size()];
    rows.copyInto(result);
    return result;
  }

  /** The text with every Cyrillic letter written in Latin ones. */
  static StringBuffer encode(String text) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= '\u0430' && c <= '\u044f') {
        // Letters whose Latin is empty write nothing.
        out.append(LATIN[c - '\u0430']);
      } else if (c >= '\u0410' && c <= '\u042f') {
        // Capitals sit 0x20 below the small letters and share the table; only the first Latin
        // letter is raised, so Ж gives "Zh".
        String latin = LATIN[c - '\u0410'];
        if (latin.length() > 0) {
          out.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
        }
      } else if (c == '\u0451' || c == '\u0401') {
        // Ё and ё lie outside both ranges and need their own case.
        out.append(c == '\u0451' ? "yo" : "Yo");
      } else {
        out.append(c);
      }
    }
    return out;
  }

  /** True when v is in lo .. hi, both included. */
  static boolean inRange(short v, short lo, short hi) {
    return v >= lo && v <= hi;
  }
}
