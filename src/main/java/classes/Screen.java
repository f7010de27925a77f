package classes;

import javax.microedition.lcdui.Graphics;

/**
 * What the canvas drives: one update per tick, then a render.
 */
public interface Screen {
  /**
   * Called on the canvas thread once per tick, before render.
   */
  void update(KeyEvent keys);

  void render(Graphics g);
}
