package classes;

/**
 * A grid of tile images of the stage's backImages, drawn from (originX, originY).
 */
final class TileLayer {
  final Stage stage;
  boolean visible = true;
  short originX, originY;
  final short columnCount, rowCount;
  /**
   * Origin and tile size may change after construction; the counts and the cells array may not be
   * replaced.
   */
  short tileWidth, tileHeight;
  /**
   * Each cell picks an image of the stage's backImages.
   */
  final byte[][] cells;

  TileLayer(Stage stage, short originX, short originY, short cols, short rows, short tileW, short tileH, byte[][] cells) {
    this.stage = stage;
    this.originX = originX;
    this.originY = originY;
    this.columnCount = cols;
    this.rowCount = rows;
    this.tileWidth = tileW;
    this.tileHeight = tileH;
    this.cells = cells;
  }
}
