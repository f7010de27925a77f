package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A row of a text panel: one actor or one string.
 */
final class PanelRow {
  // An element: either a Sprite actor or a text string
  private Sprite element = null;
  private String text = null;
  private Font textRenderer = null;

  // X offset for text rendering
  private short startX;

  /**
   * Creates a new element entry. If id equals token 0x81 (-127)
   * a text string is expected; otherwise the id is treated as an
   * index into the stage's actorsById.
   */
  public PanelRow(Stage stage, byte id, String str, Font font) {
    if (id == -127) {
      text = str;
      textRenderer = font;
    } else {
      // id must index an actor present in actorsById.
      element = stage.actorsById[id];
      // Center the actor horizontally on the 320 pixel wide screen
      element.x = (short) (320 - element.width >> 1);
    }
    // Used for text rows only; actors keep their centred x.
    startX = 10;
  }

  /**
   * Draws the element at the given vertical position.
   */
  protected final void draw(Graphics g, short y) {
    if (text != null) {
      // Draw as text
      textRenderer.drawString(g, startX, y, text);
    } else {
      // Draw as actor
      element.y = y;
      element.paint(g);
    }
  }
}
