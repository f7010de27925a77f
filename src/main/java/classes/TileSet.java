package classes;

/**
 * The animations of one sprite type, as Stage.loadTiles reads them: per animation its width
 * (offsetX) and height (offsetY), each frame's length in ticks (imageIndexes) and each frame's
 * packed clips (frameData).
 */
final class TileSet {
  final short id;
  /** Loaded with the dialog data, so its images are the stage's altImages. */
  final boolean alternate;
  final short[] offsetX;
  final short[] offsetY;
  final byte[][] imageIndexes;
  final byte[][][] frameData;

  TileSet(Stage stage, short id, byte animCount, boolean alternate) {
    this.id = id;
    this.alternate = alternate;
    offsetX = new short[animCount];
    offsetY = new short[animCount];
    imageIndexes = new byte[animCount][];
    frameData = new byte[animCount][][];
  }
}
