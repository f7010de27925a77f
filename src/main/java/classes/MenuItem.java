package classes;

/**
 * An item of the level or mode chooser. Its states are 0 (locked or open), 2 (open or done) and 4
 * (level completed); the animation after each is the same item highlighted.
 */
final class MenuItem extends Sprite {
  MenuItem(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    setState((byte) 0);
  }

  public final void setSelected(boolean selected) {
    // Bit 0 is the highlight: state 2 selected becomes 3, deselected 2; setState restarts the
    // animation either way.
    setState((byte) (selected ? state | 1 : state & ~1));
  }

  protected final void update() {
  }

  public final Sprite spawnClone(short x, short y) {
    MenuItem clone = new MenuItem(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
