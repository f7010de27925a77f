package classes;

/**
 * A spark: it removes itself when its animation ends and sends no event.
 */
final class Tile extends Sprite {
  Tile(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    setState((byte) 0);
  }

  protected final void update() {
    if (dead) {
      stage.removeActor(this);
    }
  }

  public final Sprite spawnClone(short x, short y) {
    Tile clone = new Tile(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
