package classes;

/**
 * A spark: it removes itself when its animation ends. A mode chooser spark (31) then gives the
 * overlay event 22, the energy of its burst back; a play spark (29) sends nothing, since Board
 * counts event 22 for cleared pieces only.
 */
final class Tile extends Sprite {
  Tile(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    setState((byte) 0);
  }

  protected final void update() {
    if (dead) {
      // Removed before the event, so the overlay sees the spark gone.
      stage.removeActor(this);
      // Only the mode chooser spark gives energy back.
      if (type == 31) {
        stage.topOverlay.onEvent((byte) 22, this, null);
      }
    }
  }

  public final Sprite spawnClone(short x, short y) {
    Tile clone = new Tile(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
