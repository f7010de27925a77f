package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A stage's overlay or dialog controller: the stage activates it once loaded, hands it the keys and
 * a tick each frame, draws it, and its sprites send it their events.
 */
interface GameScreen {
  /**
   * Called once, after the stage has loaded.
   */
  void activate();

  void handleKey(KeyEvent keys);

  void tick(KeyEvent keys);

  void render(Graphics g);

  /** An open dialog is drawn below the stage's deep actors, a closed one above them. */
  boolean isOpen();

  /**
   * Sprites send their codes here, e.g. 99 from a finished one-shot item and 22 from a mode
   * chooser spark.
   */
  void onEvent(byte event, Sprite source, Object data);
}
