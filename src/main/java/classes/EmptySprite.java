package classes;

/**
 * The free-slot placeholder: never drawn, never updated, and of no type.
 */
final class EmptySprite extends Sprite {
  EmptySprite(Stage stage) {
    super(stage, (byte) -1, (short) 0, (short) 0, (byte) 0, (short) 0);
    visible = false;
    // Inactive and kept alive, so the slot stays taken until reused.
    inactive = true;
    keepAlive = true;
  }

  protected final void update() {
  }

  public final Sprite spawnClone(short x, short y) {
    // Clones nothing and adds nothing to the stage.
    return this;
  }
}
