package classes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. A thread ticks the current screen at a steady rate and repaints it, and
 * the key state lives here: pressed[i] is true while key i is down, and pressCount[i] is 0 on the
 * first tick the key is seen down and grows while it is held. Index 1 is the left soft key, 2 the
 * right one.
 */
public final class KeyEvent extends Canvas implements Runnable {
  private static final int UP = 3, DOWN = 4, LEFT = 5, RIGHT = 6, FIRE = 7;
  /** Milliseconds per tick, about 16 ticks a second. */
  private static final int TICK = 60;

  public final boolean[] pressed = new boolean[8];
  public final int[] pressCount = new int[8];
  // held is the key's state now; hit records a fresh press since the last tick, so that a press
  // shorter than a tick still counts once, and a press after a release that no tick saw starts anew.
  private final boolean[] held = new boolean[8];
  private final boolean[] hit = new boolean[8];
  private Screen screen = null;

  KeyEvent() {
    setFullScreenMode(true);
    // The tick thread starts with the canvas and never stops.
    new Thread(this).start();
  }

  /** Drives the given screen from the next tick on; null stops driving. */
  public final void setScreen(Screen screen) {
    this.screen = screen;
  }

  public final void run() {
    while (true) {
      long start = System.currentTimeMillis();
      // A local copy, so a setScreen from another thread cannot change the screen mid-tick.
      Screen current = screen;
      if (current != null) {
        // The key callbacks hold this lock too, so a tick never sees half a key change.
        synchronized (this) {
          // Index 0 collects every unmapped key and is never reported.
          for (int i = 1; i < 8; i++) {
            if (held[i] || hit[i]) {
              // A held key counts 0, 1, 2, ... per tick; a release and fresh press between ticks
              // set hit and restart it at 0.
              pressCount[i] = pressed[i] && !hit[i] ? pressCount[i] + 1 : 0;
              pressed[i] = true;
            } else {
              pressed[i] = false;
              pressCount[i] = 0;
            }
            hit[i] = false;
          }
        }
        current.update(this);
        repaint();
        // Painting finishes before the tick sleeps, so update and render never overlap.
        serviceRepaints();
      }
      try {
        // Sleeps what is left of the 60 ms: 45 ms of work sleeps 15, 70 ms sleeps the minimum 10.
        Thread.sleep(Math.max(10, TICK - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  protected final void paint(Graphics g) {
    Screen current = screen;
    if (current != null) {
      current.render(g);
    }
  }

  protected final synchronized void keyPressed(int keyCode) {
    int i = keyIndex(keyCode);
    // Only a press of a key not already held marks a hit, so repeats while held do not restart the
    // count.
    hit[i] |= !held[i];
    held[i] = true;
  }

  protected final synchronized void keyReleased(int keyCode) {
    held[keyIndex(keyCode)] = false;
  }

  /** A key released while another screen is shown never reaches the canvas: forget the held keys. */
  protected final synchronized void hideNotify() {
    // hit is kept, so a press seen before hiding still counts once.
    for (int i = 0; i < 8; i++) {
      held[i] = false;
    }
  }

  /** The soft keys by their codes, the rest by game action; 0 for any other key. */
  private int keyIndex(int keyCode) {
    if (keyCode == -6) {
      return 1;
    }
    if (keyCode == -7) {
      return 2;
    }
    switch (getGameAction(keyCode)) {
      case Canvas.UP:
        return UP;
      case Canvas.DOWN:
        return DOWN;
      case Canvas.LEFT:
        return LEFT;
      case Canvas.RIGHT:
        return RIGHT;
      case Canvas.FIRE:
        return FIRE;
      default:
        return 0;
    }
  }

  public final boolean isUp() {
    return pressed[UP];
  }

  public final boolean isDown() {
    return pressed[DOWN];
  }

  public final boolean isLeft() {
    return pressed[LEFT];
  }

  public final boolean isRight() {
    return pressed[RIGHT];
  }

  public final boolean isFire() {
    return pressed[FIRE];
  }

  public final int upPressCount() {
    return pressCount[UP];
  }

  public final int downPressCount() {
    return pressCount[DOWN];
  }

  public final int leftPressCount() {
    return pressCount[LEFT];
  }

  public final int rightPressCount() {
    return pressCount[RIGHT];
  }

  public final int firePressCount() {
    return pressCount[FIRE];
  }
}
