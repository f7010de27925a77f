package classes;

/**
 * The combo bonus. It drifts away from where it appeared (kind 1 the lower half: up; 2 the upper
 * left: left; 3 the upper right: right) and removes itself when its animation ends.
 */
final class Enemy extends Sprite {
  public byte kind = 0;

  Enemy(byte type, short x, short y, byte depth, short slot) {
    super(Game.instance.level, type, x, y, depth, slot);
    setState((byte) 0);
  }

  protected final byte getSpeedX(byte s) {
    // Read only by setState, so a kind set after it takes effect at the next setState.
    return kind == 2 ? (byte) -2 : kind == 3 ? (byte) 2 : 0;
  }

  protected final byte getSpeedY(byte s) {
    return kind == 1 ? (byte) -2 : 0;
  }

  protected final void update() {
    if (dead) {
      // Removed on the tick after its animation ends.
      stage.removeActor(this);
    }
  }

  public final Sprite spawnClone(short x, short y) {
    Enemy clone = new Enemy(type, x, y, depth, (short) 0);
    stage.addActor(clone);
    return clone;
  }
}
