package classes;

/**
 * The board cursor, the goal panels and the one-shot effects.
 */
final class Item extends Sprite {
  /** A one-shot item removes itself when its animation ends and tells the overlay event 99. */
  public boolean oneShot = false;

  Item(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    setState((byte) 0);
  }

  protected final void update() {
    // dead is set once the effect's animation has played through.
    if (oneShot && dead) {
      stage.removeActor(this);
      // The item is removed before the overlay hears of it.
      stage.topOverlay.onEvent((byte) 99, this, null);
    }
  }

  public final Sprite spawnClone(short x, short y) {
    Item clone = new Item(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
