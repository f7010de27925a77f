/*
 * Checks StringEncoder on its own. encode writes Cyrillic text in Latin letters and leaves Latin
 * letters and digits as they are. wrapText breaks text at spaces to fit a pixel width measured
 * with the game's font.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest {
  @Test
  public void encodeWritesCyrillicInLatinLetters() {
    assertEquals("Privet, mir!", StringEncoder.encode("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!").toString());
    assertEquals("Schuka Yozh", StringEncoder.encode("\u0429\u0443\u043a\u0430 \u0401\u0436").toString());
    assertEquals("obyom", StringEncoder.encode("\u043e\u0431\u044a\u0451\u043c").toString());
    assertEquals("Latin stays as it is 123", StringEncoder.encode("Latin stays as it is 123").toString());
  }

  @Test
  public void wrapTextKeepsLinesWithinTheWidth() {
    Font font = new Font("/font.ffp", false);
    // With this font, "aaa bbb" fits a width of 56 but not 55, so one pixel moves the break.
    assertArrayEquals(new String[] {"aaa bbb", "ccc"}, StringEncoder.wrapText("aaa bbb ccc", 56, font));
    assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, StringEncoder.wrapText("aaa bbb ccc", 55, font));
    assertArrayEquals("a longer word keeps a line alone", new String[] {"abcdefghij", "k"},
        StringEncoder.wrapText("abcdefghij k", 40, font));
    assertArrayEquals(new String[] {""}, StringEncoder.wrapText("", 40, font));
  }
}
