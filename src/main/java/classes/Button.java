package classes;

/**
 * A sprite of the dialog data: arrows, panel bars, option markers, the menu cursor and the title
 * pictures.
 */
final class Button extends Sprite {
  public boolean enabled;
  private boolean flashing = false;

  Button(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    // State 0 is the resting look the flash returns to.
    setState((byte) 0);
  }

  /** The press flash: plays animation s once, then returns to state 0. */
  public final void setFrame(byte s) {
    setState(s);
    flashing = true;
  }

  protected final void update() {
    // dead is set once the flash animation has played through.
    if (flashing && dead) {
      flashing = false;
      setState((byte) 0);
    }
  }

  public final Sprite spawnClone(short x, short y) {
    // A clone takes slot 0, not this button's slot.
    Button clone = new Button(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
