package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;

/** The rules that play rests on, run on the real board with planted pieces. */
public class RulesTest {
  /**
   * One board is shared by the tests; plant() reuses it while the mode matches, and tests that
   * leave it set it to null.
   */
  private static Board board;

  private static ActorSprite[][] pieces() {
    return (ActorSprite[][]) Phone.field(board, "pieces");
  }

  /**
   * A fresh board of the mode with the rows planted over the pattern (which holds no move), and no
   * score yet, so that no test wins the level on the way.
   */
  private static ActorSprite[][] plant(int mode, String... rows) {
    // plant() checks only the mode, not the level, so a board from another level must be set to
    // null first.
    if (board == null || Game.instance.gameType != mode) {
      board = Phone.play(1, mode);
    }
    synchronized (Game.instance) {
      // Resetting the score keeps planted lines from winning the mode.
      Phone.set(board, "score", 0);
      return copy(Phone.paint(board, rows));
    }
  }

  private static ActorSprite[][] copy(ActorSprite[][] pieces) {
    ActorSprite[][] copy = new ActorSprite[8][];
    for (int x = 0; x < 8; x++) {
      // This copies each column array but not the sprites, so old[x][y].type still reads the
      // sprite's current type.
      copy[x] = pieces[x].clone();
    }
    return copy;
  }

  /** Selects the piece at (x, y) and swaps it with the arrow key, then waits for the turn. */
  private static void swap(int x, int y, int key) {
    Phone.cursorTo(board, x, y);
    Phone.press(Phone.FIRE, key);
    Phone.turnDone(board);
  }

  /**
   * Identity is compared because a cleared piece is replaced by a new sprite.
   */
  private static boolean onBoard(ActorSprite sprite) {
    for (ActorSprite[] column : pieces()) {
      for (ActorSprite piece : column) {
        if (piece == sprite) {
          return true;
        }
      }
    }
    return false;
  }

  private static void assertCleared(ActorSprite[][] old, int x0, int y0, int x1, int y1) {
    for (int x = x0; x <= x1; x++) {
      for (int y = y0; y <= y1; y++) {
        assertTrue("(" + x + ", " + y + ") is cleared", !onBoard(old[x][y]));
      }
    }
  }

  @Test
  public void wildPieceMatchesAnyColour() {
    // 8 is wild: moving the 2 up makes 2 8 2 in row 0. The second plant makes 3 3 8 with the wild
    // piece moved in.
    ActorSprite[][] old = plant(1, "28......", "..2.....");
    swap(2, 1, Phone.UP);
    assertCleared(old, 0, 0, 1, 0);
    assertCleared(old, 2, 1, 2, 1);
    // The piece that was swapped down to (2, 1) is outside the line and stays.
    assertSame(old[2][0], pieces()[2][1]);
    old = plant(1, "33......", "..8.....");
    swap(2, 1, Phone.UP);
    assertCleared(old, 0, 0, 1, 0);
    assertCleared(old, 2, 1, 2, 1);
    assertSame(old[2][0], pieces()[2][1]);
  }

  @Test
  public void theCursorSkipsFixedBlocks() {
    // A level-3 board; it is set to null at the end because plant() would take it for a level-1
    // board.
    board = Phone.play(3, 1);
    assertEquals("the cursor starts beside the blocks at (3, 3) and (4, 4)", (byte) 2, Phone.field(board, "cursorX"));
    assertEquals((byte) 2, Phone.field(board, "cursorY"));
    Phone.press(Phone.RIGHT, Phone.DOWN);
    assertEquals((byte) 3, Phone.field(board, "cursorX"));
    assertEquals("down jumps over the block", (byte) 4, Phone.field(board, "cursorY"));
    assertEquals(24, pieces()[3][3].type);
    board = null;
  }

  @Test
  public void aCascadeGivesTheComboBonus() {
    // Row 1 clears, the 7 above falls, and column 0 then holds three 7s.
    plant(1, "7", "33", "7.3", "7");
    Phone.cursorTo(board, 2, 2);
    Phone.press(Phone.FIRE, Phone.UP);
    // Actor 34 appears with the combo bonus.
    Phone.waitFor("the combo bonus", () -> Game.instance.level.findActor((byte) 34) != null);
    Phone.turnDone(board);
    assertTrue("two lines in one turn score twice", (Integer) Phone.field(board, "score") >= 2 * 18);
  }

  @Test
  public void piecesFallAndNewOnesDropFromAbove() {
    ActorSprite[][] old = plant(1, ".", ".", ".", ".", ".", "3", "3", "93");
    for (int y = 0; y < 8; y++) {
      // Column 0 reads 2 4 6 2 4 3 3 9 from top to bottom, so only rows 5 to 7 can form a line
      // once the 3 from (1, 7) moves in.
      old[0][y].type = (byte) (y < 5 ? 2 + (2 * y) % 6 : y == 7 ? 9 : 3);
    }
    Map<ActorSprite, Integer> firstSeen = new IdentityHashMap<>();
    Phone.cursorTo(board, 1, 7);
    Phone.press(Phone.FIRE);
    // The key is pressed by hand because press() would sleep 200 ms and miss the start of the
    // fall.
    Game.mainCanvas.keyPressed(Phone.LEFT);
    Phone.sleep(70);
    Game.mainCanvas.keyReleased(Phone.LEFT);
    long end = System.currentTimeMillis() + 5000;
    // Every 10 ms, record the first y of each piece in column 0, for at most 5 s.
    while (System.currentTimeMillis() < end && !(Boolean) Phone.field(board, "inputEnabled")) {
      synchronized (Game.instance) {
        for (ActorSprite piece : pieces()[0]) {
          if (piece != null) {
            firstSeen.putIfAbsent(piece, (int) piece.y);
          }
        }
      }
      Phone.sleep(10);
    }
    Phone.turnDone(board);
    for (int y = 0; y < 5; y++) {
      assertSame("the piece falls three rows", old[0][y], pieces()[0][y + 3]);
    }
    for (int y = 0; y < 3; y++) {
      int start = firstSeen.get(pieces()[0][y]);
      // The board's top is y 19 and a row is 25, so three rows above is 19 - 75 = -56.
      assertTrue("a new piece falls from at most three rows above the board: " + start, start >= 19 - 3 * 25);
    }
    assertTrue("the top one starts above the board", firstSeen.get(pieces()[0][0]) < 19);
  }

  @Test
  public void specialsDoWhatTheySay() {
    ActorSprite[][] old = plant(1, ".", ".", ".", "...a....");
    // Each special sits at (3, 3) and is swapped right to (4, 3); the cleared area is measured
    // around (4, 3).
    swap(3, 3, Phone.RIGHT);
    assertCleared(old, 0, 3, 7, 3);
    assertSame(old[0][7], pieces()[0][7]);

    old = plant(1, ".", ".", ".", "...b....");
    swap(3, 3, Phone.RIGHT);
    assertCleared(old, 4, 0, 4, 2);
    assertCleared(old, 4, 4, 4, 7);
    assertCleared(old, 3, 3, 3, 3);

    old = plant(1, ".", ".", ".", "...c....");
    swap(3, 3, Phone.RIGHT);
    assertCleared(old, 0, 3, 7, 3);
    assertCleared(old, 4, 0, 4, 2);
    assertCleared(old, 4, 4, 4, 7);

    old = plant(1, ".", ".", ".", "...d....");
    swap(3, 3, Phone.RIGHT);
    // Here a 3×3 square around (4, 3) is cleared, x 3 to 5 and y 2 to 4; the next plant clears a
    // 5×5 square.
    assertCleared(old, 3, 2, 5, 4);
    assertSame(old[0][7], pieces()[0][7]);

    old = plant(1, ".", ".", ".", "...e....");
    swap(3, 3, Phone.RIGHT);
    assertCleared(old, 2, 1, 6, 5);
    assertSame(old[0][7], pieces()[0][7]);

    old = plant(1, ".", ".", ".", "...f....");
    // This is the colour the special is swapped with.
    byte colour = old[4][3].type;
    swap(3, 3, Phone.RIGHT);
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        assertTrue("every piece of the colour is cleared", old[x][y].type != colour || !onBoard(old[x][y]));
      }
    }

    old = plant(1, ".", ".", ".", "...h....");
    swap(3, 3, Phone.RIGHT);
    assertSame("column 3 and column 4 change places", old[3][7], pieces()[4][7]);
    assertSame(old[4][7], pieces()[3][7]);

    old = plant(1, ".", ".", ".", "...g....");
    // This swap goes down instead, so the special works on rows 3 and 4.
    swap(3, 3, Phone.DOWN);
    assertSame("row 3 and row 4 change places", old[0][3], pieces()[0][4]);
    assertSame(old[0][4], pieces()[0][3]);

    old = plant(1, ".", ".", ".", "...9....");
    synchronized (Game.instance) {
      Phone.set(board, "timeLeft", 100);
    }
    Phone.cursorTo(board, 3, 3);
    // The time piece acts on FIRE alone, with no swap.
    Phone.press(Phone.FIRE);
    Phone.turnDone(board);
    assertTrue("the time piece refills a quarter of the bar", (Integer) Phone.field(board, "timeLeft") > 700);
    assertCleared(old, 3, 3, 3, 3);

    old = plant(1, ".", ".", ".", "...i....");
    Phone.cursorTo(board, 3, 3);
    Phone.press(Phone.FIRE);
    Phone.turnDone(board);
    // Because the copy shares sprites, this reads the rotated piece's new type, one of the six
    // colours 2 to 7.
    assertTrue("the rotating piece turns into a colour", old[3][3].type >= 2 && old[3][3].type <= 7);
    assertNotSame("the outer ring turns", old[0][7], pieces()[0][7]);
  }

  @Test
  public void hintThenNoMovePageThenReshuffle() {
    // A 4 at (1, 1) beside the pattern's 4 at (0, 1): the 4 at (2, 0) moving down makes the only
    // line, hence the hint {2, 0, 2, 1}.
    plant(1, ".", ".4");
    synchronized (Game.instance) {
      Phone.set(board, "typePresent", new boolean[19]);
      // A countdown of 1 brings the hint on the next count.
      Phone.set(board, "hintCountdown", (byte) 1);
    }
    Phone.waitFor("the hint", () -> Phone.field(board, "hintPositions") != null);
    assertArrayEquals(new byte[] {2, 0, 2, 1}, (byte[]) Phone.field(board, "hintPositions"));
    assertEquals("the hinted pieces light up", 1, pieces()[2][0].state);
    // With no rows planted, the pattern alone has no move, so the count ends on the no-move page.
    ActorSprite[][] old = plant(1);
    synchronized (Game.instance) {
      // The hint is cleared so the countdown runs again.
      Phone.set(board, "hintPositions", null);
      Phone.set(board, "timeLeft", 100);
      Phone.set(board, "hintCountdown", (byte) 1);
    }
    ScoreScreen page = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the no-move page", () -> ((Number) Phone.field(page, "state")).intValue() == 11
        && !(Boolean) Phone.field(page, "inputLocked"));
    // options[8] records that the page was shown.
    assertEquals("the page shows once", 1, Game.options[8]);
    Phone.press(Phone.FIRE);
    Phone.turnDone(board);
    assertTrue("the reshuffle adds time", (Integer) Phone.field(board, "timeLeft") > 400);
    // The reshuffle replaces every old piece.
    assertCleared(old, 0, 0, 7, 7);
  }

  /** Waits for the win page and closes it: the mode chooser follows, or the picture of a new level. */
  private static void won() {
    ScoreScreen page = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the win page", () -> ((Number) Phone.field(page, "state")).intValue() == 8
        && !(Boolean) Phone.field(page, "inputLocked"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the next screen", () -> Phone.screen() == 6 || Phone.screen() == 7);
    // The next mode needs a board of its own.
    board = null;
  }

  @Test
  public void eachModeCountsTowardsItsGoal() {
    plant(1);
    synchronized (Game.instance) {
      Phone.set(board, "score", Phone.field(board, "targetScore"));
    }
    won();

    plant(2, "33......", "..3.....");
    swap(2, 1, Phone.UP);
    byte[][] layer = Game.instance.level.getLayerData();
    // The layer is indexed [y][x]; these are cells 0 and 2 of the line cleared in row 0.
    assertEquals("cleared cells are painted", 6, layer[0][0]);
    assertEquals(6, layer[0][2]);
    assertTrue((Integer) Phone.field(board, "filledCells") >= 3);
    synchronized (Game.instance) {
      Phone.set(board, "filledCells", Phone.field(board, "totalCells"));
    }
    won();

    plant(3);
    byte goal = (Byte) Phone.field(board, "goalType");
    // The third piece is the next colour, wrapping 7 to 2, so row 0 forms no line until the goal
    // piece from (2, 1) moves up.
    plant(3, "" + goal + goal + (goal == 7 ? 2 : goal + 1) + ".....", ".." + goal + ".....");
    swap(2, 1, Phone.UP);
    assertTrue("cleared pieces of the colour count", (Integer) Phone.field(board, "goalProgress") >= 3);
    synchronized (Game.instance) {
      Phone.set(board, "goalProgress", (int) (Byte) Phone.field(board, "goalTarget"));
    }
    won();

    ActorSprite[][] planted = plant(4);
    byte[][] cells = (byte[][]) Phone.field(board, "cellMap");
    int target = 0;
    while (cells[target / 8][target % 8] != 111) {
      target++;
    }
    // A line of 5s through the target cell the board placed, the last 5 moved in from a neighbouring row.
    int tx = target % 8, ty = target / 8, x = Math.min(tx, 5), from = ty < 7 ? ty + 1 : ty - 1;
    synchronized (Game.instance) {
      // Writing under the lock keeps a tick from seeing the board half-set.
      planted[x][ty].type = planted[x + 1][ty].type = planted[x + 2][from].type = 5;
    }
    swap(x + 2, from, from > ty ? Phone.UP : Phone.DOWN);
    ActorSprite block = pieces()[tx][ty];
    assertEquals("a cleared target cell turns into a block", 24, block.type);
    assertTrue((Integer) Phone.field(board, "placedCount") >= 1);
    // Wait until the new block has settled before forcing the goal.
    Phone.waitFor("the block to settle", () -> block.isStatic);
    synchronized (Game.instance) {
      // Setting the count to the limit ends mode 4 as won.
      Phone.set(board, "placedCount", (int) (Byte) Phone.field(board, "goalLimit"));
    }
    won();
  }
}
