package classes;

/**
 * Looks for a move: two neighbouring pieces, neither a block, whose swap makes a line of three of
 * one colour (2..7; the wild piece 8 stands for any, the specials for none). The board hears event
 * 103 with {x1, y1, x2, y2}, or with null when no swap makes a line.
 */
final class AutoSolver {
  private final Board board;
  private final ActorSprite[][] pieces;

  AutoSolver(Board board, ActorSprite[][] pieces) {
    this.board = board;
    this.pieces = pieces;
  }

  final void solve() {
    // Trial swaps work on this copy, so the pieces never move while searching.
    byte[][] types = new byte[8][8];
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        types[x][y] = pieces[x][y] == null ? 0 : pieces[x][y].type;
      }
    }
    for (byte x = 0; x < 8; x++) {
      for (byte y = 0; y < 8; y++) {
        // Each pair once: the neighbour to the right, then the one below.
        for (int d = 0; d < 2; d++) {
          // d = 0 pairs (x, y) with (x + 1, y), d = 1 with (x, y + 1); each pair is tried once.
          byte nx = (byte) (x + 1 - d);
          byte ny = (byte) (y + d);
          // Empty cells (0) and type 24 take no part in a swap, on either side.
          if (nx > 7 || ny > 7 || types[x][y] == 0 || types[x][y] == 24 || types[nx][ny] == 0 || types[nx][ny] == 24) {
            continue;
          }
          swap(types, x, y, nx, ny);
          boolean line = lineAt(types, x, y) || lineAt(types, nx, ny);
          // Swap back before the next pair so every trial starts from the real board.
          swap(types, x, y, nx, ny);
          if (line) {
            board.onEvent((byte) 103, null, new byte[] {x, y, nx, ny});
            return;
          }
        }
      }
    }
    board.onEvent((byte) 103, null, null);
  }

  private static void swap(byte[][] types, int x1, int y1, int x2, int y2) {
    byte type = types[x1][y1];
    types[x1][y1] = types[x2][y2];
    types[x2][y2] = type;
  }

  private static boolean lineAt(byte[][] types, int x, int y) {
    // A wild piece at (x, y) joins a run of any colour.
    for (byte colour = 2; colour <= 7; colour++) {
      // Both runs count the start cell, so a sum above 3 means three in a line: 2 right plus 2
      // left is 3 cells.
      if (run(types, x, y, 1, 0, colour) + run(types, x, y, -1, 0, colour) > 3
          || run(types, x, y, 0, 1, colour) + run(types, x, y, 0, -1, colour) > 3) {
        return true;
      }
    }
    return false;
  }

  /** The cells from (x, y) on, in one direction, that hold the colour or the wild piece. */
  private static int run(byte[][] types, int x, int y, int dx, int dy, byte colour) {
    int n = 0;
    while (x >= 0 && x < 8 && y >= 0 && y < 8 && (types[x][y] == colour || types[x][y] == 8)) {
      n++;
      x += dx;
      y += dy;
    }
    return n;
  }
}
