package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on a stage. Its animations come from the stage's tile set whose id is the sprite's type:
 * each animation (a state) is a run of frames, each shown for a number of ticks and drawn as clips
 * of the stage's frame images.
 */
public abstract class Sprite {
  protected final Stage stage;
  public short x, y;
  public byte dx, dy;
  public short width, height;
  public byte type;
  public byte depth;
  public short slot;
  public byte state;
  public int frameIndex;
  private int ticksInFrame;
  public boolean visible = true;
  public boolean inactive, keepAlive, frozen;
  /** True once the current animation has played through, until the next setState. */
  public boolean dead;
  /** A static sprite is no longer animated. */
  public boolean isStatic;
  public byte offsetX, offsetY;
  public boolean moveRequested;

  /**
   * Sets no animation; each subclass calls setState itself.
   */
  Sprite(Stage stage, byte type, short x, short y, byte depth, short slot) {
    this.stage = stage;
    this.type = type;
    this.x = x;
    this.y = y;
    this.depth = depth;
    this.slot = slot;
  }

  /** Restarts animation s; its size becomes the sprite's, and the hooks give its motion. */
  public void setState(byte s) {
    state = s;
    frameIndex = 0;
    ticksInFrame = 0;
    dead = false;
    width = frameWidth(s);
    height = frameHeight(s);
    // Speeds come from the subclass hooks, fixed until the next setState.
    dx = getSpeedX(s);
    dy = getSpeedY(s);
  }

  public final short frameWidth(byte s) {
    // type must be the id of a tile set the stage has loaded, and s one of its animations.
    return stage.tileSets[type].widths[s];
  }

  public final short frameHeight(byte s) {
    return stage.tileSets[type].heights[s];
  }

  /** Horizontal speed in state s. */
  protected byte getSpeedX(byte s) {
    return 0;
  }

  /** Vertical speed in state s. */
  protected byte getSpeedY(byte s) {
    return 0;
  }

  protected abstract void update();

  /** A copy of this sprite at (x, y), added to the stage. */
  public abstract Sprite spawnClone(short x, short y);

  /** Steps the frames; each byte of the tile set's frameTicks is a frame's length in ticks. */
  protected void advance() {
    // A static sprite never sets dead.
    if (isStatic) {
      return;
    }
    byte[] ticks = stage.tileSets[type].frameTicks[state];
    // frameTicks {2, 3} shows frame 0 two ticks and frame 1 three; the fifth call wraps to frame 0
    // and sets dead.
    if (++ticksInFrame >= ticks[frameIndex]) {
      ticksInFrame = 0;
      if (++frameIndex >= ticks.length) {
        frameIndex = 0;
        // The animation loops on, but dead stays true until the next setState.
        dead = true;
      }
    }
  }

  public void paint(Graphics g) {
    TileSet tileSet = stage.tileSets[type];
    Image[] images = tileSet.alternate ? stage.altImages : stage.frameImages;
    // Each clip is 4 bytes: the image id's high and low byte, then its dx and dy.
    byte[] clips = tileSet.frameClips[state][frameIndex];
    for (int i = 0; i < clips.length; i += 4) {
      // The two bytes form the id: 1 and 4 give 260.
      Image image = images[(short) ((clips[i] << 8) | (clips[i + 1] & 0xFF))];
      // Drawn with top-left anchor, shifted by the sprite's offsets.
      g.drawImage(image, x + offsetX + clips[i + 2], y + offsetY + clips[i + 3], 0);
    }
  }
}
