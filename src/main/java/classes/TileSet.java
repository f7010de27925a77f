package classes;

/**
 * The animations of one sprite type, as Stage.loadTiles reads them: per animation its width and
 * height, each frame's length in ticks and each frame's packed clips.
 */
final class TileSet {
  final short id;
  /** Loaded with the dialog data, so its images are the stage's altImages. */
  final boolean alternate;
  final short[] widths;
  final short[] heights;
  final byte[][] frameTicks;
  final byte[][][] frameClips;

  TileSet(Stage stage, short id, byte animCount, boolean alternate) {
    this.id = id;
    this.alternate = alternate;
    // Sized by animCount, so a state must be below it.
    widths = new short[animCount];
    heights = new short[animCount];
    // Left null until loadTiles fills each animation.
    frameTicks = new byte[animCount][];
    frameClips = new byte[animCount][][];
  }
}
