/*
 * Plays real boards by pressing keys. It covers a swap that makes no line and one that does, the
 * pause menu, mode targets on level 6, winning modes through to the end text, and time running
 * out. Board fields are changed by reflection while the game's monitor is held, so no tick sees a
 * change half made. Tests run in name order, so winningModesOpensLevelsAndPictures, which records
 * wins, runs last.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In name order: the progress test comes last, since the intro pages show only before any win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @Test
  public void swapClearsALineAndRefills() {
    Board board = Phone.play(1, 1);
    assertEquals("the mode's intro page shows first", 4, Phone.intro);
    ActorSprite[][] pieces;
    // Painting under the monitor keeps the tick thread from moving or matching pieces in the
    // middle of the change.
    synchronized (Game.instance) {
      // Row 0 gets 2 2 4, and the 2 below the 4 can move up into the line.
      pieces = Phone.paint(board, ".24.....", "..2.....");
    }
    // These objects are kept to test identity: a swap that goes back leaves them in place, while a
    // cleared line replaces them.
    ActorSprite left = pieces[0][0], upper = pieces[3][0], lower = pieces[3][1];
    // The pattern 2 + (x + 2y) % 6 gives (3,0) type 5 and (3,1) type 7, so after this swap row 0
    // reads 2 2 4 7 and no line forms.
    Phone.cursorTo(board, 3, 1);
    Phone.press(Phone.FIRE, Phone.UP);
    Phone.turnDone(board);
    assertEquals("a swap that makes no line changes nothing", 0, Phone.field(board, "score"));
    pieces = (ActorSprite[][]) Phone.field(board, "pieces");
    assertSame("the swap goes back", upper, pieces[3][0]);
    assertSame(lower, pieces[3][1]);
    // Swapping (2,1) up puts its 2 where the 4 was, so row 0 reads 2 2 2 and those three clear.
    Phone.cursorTo(board, 2, 1);
    Phone.press(Phone.FIRE, Phone.UP);
    Phone.turnDone(board);
    assertTrue("the line scores", (Integer) Phone.field(board, "score") >= 9);
    pieces = (ActorSprite[][]) Phone.field(board, "pieces");
    assertNotSame("the line is cleared and refilled", left, pieces[0][0]);
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        // A landed piece sits at 19 + 25 per row + 2, for example row 3 at 96; a piece still
        // falling fails this.
        assertEquals("every piece has landed on its cell", 19 + y * 25 + 2, pieces[x][y].y);
      }
    }
  }

  /** Opens the pause menu with a soft key and waits until it can be used. */
  private static OptionMenu pause(int softKey) {
    Phone.press(softKey);
    ScoreScreen menu = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the pause menu", () -> ((Number) Phone.field(menu, "state")).intValue() == 1
        && !(Boolean) Phone.field(menu, "inputLocked"));
    return (OptionMenu) Phone.field(menu, "selector");
  }

  private static void pick(OptionMenu menu, int item) {
    while (menu.selectedIndex != item) {
      Phone.press(Phone.DOWN);
      Phone.waitFor("the menu to stop", () -> !(Boolean) Phone.field(Phone.dialog(), "inputLocked"));
    }
    Phone.press(Phone.FIRE);
  }

  @Test
  public void pauseMenu() {
    Board board = Phone.play(1, 2);
    OptionMenu menu = pause(Phone.RIGHT_SOFT);
    assertEquals("the menu opens on Resume", 0, menu.selectedIndex);
    // timeLeft is read while paused and must not have moved half a second later.
    int time = (Integer) Phone.field(board, "timeLeft");
    Phone.sleep(500);
    assertEquals("time stands still while paused", time, Phone.field(board, "timeLeft"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("play again", () -> !Game.instance.level.dialogActive);
    // Item 1 restarts the board: a new Board replaces the overlay, still in mode 2.
    pick(pause(Phone.LEFT_SOFT), 1);
    Phone.waitFor("a new board", () -> Phone.overlay() != board);
    Board restarted = Phone.board();
    assertEquals(2, Game.instance.gameType);
    // Item 2 returns to the mode chooser, where fire starts a board again; item 3 then leads to
    // the main menu.
    pick(pause(Phone.RIGHT_SOFT), 2);
    Phone.waitForScreen(6);
    Phone.press(Phone.FIRE);
    Phone.board();
    pick(pause(Phone.RIGHT_SOFT), 3);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
  }

  /** Reaches the goal of the board's mode at once, as the last cleared piece would. */
  private static void reachGoal(Board board) {
    // Setting the field under the monitor lets the next tick see the goal already met.
    synchronized (Game.instance) {
      Phone.set(board, "goalReached", (byte) 1);
    }
  }

  @Test
  public void targetsAvoidFixedBlocks() {
    Phone.start();
    byte levelsDone = Game.options[3];
    // Level 6 has four fixed blocks; the progress test later starts from the levels done before.
    Phone.modeChooser(6);
    // modeChooser(6) raised options[3] to at least 5; restoring it keeps the progress test's
    // starting point.
    Game.options[3] = levelsDone;
    // Three lefts reach mode 1, as in Phone.play, and three rights then give mode 4.
    Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    // With this seed the first draws of mode 4's targets fall on a fixed block.
    ((java.util.Random) Phone.field(ImageUtil.class, "random")).setSeed(1);
    Phone.press(Phone.FIRE);
    Board board = Phone.board();
    assertEquals(4, Game.instance.gameType);
    // cellMap is indexed [y][x], while pieces is indexed [x][y].
    byte[][] cells = (byte[][]) Phone.field(board, "cellMap");
    ActorSprite[][] pieces = (ActorSprite[][]) Phone.field(board, "pieces");
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        assertTrue("no target on a fixed block", pieces[x][y].type != 24 || cells[y][x] != 111);
      }
    }
  }

  /** Closes the win page and waits for the screen that follows. */
  private static void closeWinPage() {
    ScoreScreen page = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the win page", () -> ((Number) Phone.field(page, "state")).intValue() == 8
        && !(Boolean) Phone.field(page, "inputLocked"));
    Phone.press(Phone.FIRE);
  }

  @Test
  public void winningModesOpensLevelsAndPictures() {
    // Winning mode 1 of level 1 stores 1 in options[4].
    reachGoal(Phone.play(1, 1));
    closeWinPage();
    Phone.waitForScreen(6);
    assertEquals("the won mode is kept", 1, Game.options[4]);
    assertEquals("and marked", 2, Game.instance.level.actorSlots[1].state);
    // options[4] to options[7] hold modes 1 to 4 of the current level, so with modes 1 to 3 won,
    // winning mode 4 finishes level 1.
    Game.options[5] = Game.options[6] = 1;
    reachGoal(Phone.play(1, 4));
    closeWinPage();
    Phone.waitFor("the picture", () -> Phone.screen() == 7 && Game.instance.gameType == 1);
    assertEquals("level 1 is done", 1, Game.options[3]);
    assertEquals("the next level starts with no mode won", 0, Game.options[4]);
    Phone.waitForScreen(7);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(5);
    assertEquals("level 2 is open", 3, Game.instance.level.actorSlots[2].state);
    // With five levels done and modes 1, 2 and 4 won, winning mode 3 of level 6 finishes the game
    // and shows picture 6.
    Game.options[3] = 5;
    Game.options[4] = Game.options[5] = Game.options[7] = 1;
    reachGoal(Phone.play(6, 3));
    closeWinPage();
    Phone.waitFor("the last picture", () -> Phone.screen() == 7 && Game.instance.gameType == 6);
    Phone.waitForScreen(7);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the end text", () -> Phone.menuState() == 6);
    // The end text fits the view: when its scroll ends, or up stops it, paging starts at its top.
    TextPanel panel = (TextPanel) Phone.field(Phone.dialog(), "textPanel");
    assertTrue(panel.items.length <= 8);
    Phone.waitFor("paging", () -> ((Number) Phone.field(panel, "phase")).intValue() == 2);
    assertEquals((short) 0, Phone.field(panel, "firstIndex"));
    GameScreen old = Phone.dialog();
    // Setting endTextPending and calling showMenu under the monitor builds the end text again, so
    // that it can be caught while it scrolls.
    synchronized (Game.instance) {
      Game.endTextPending = true;
      Game.instance.showMenu();
    }
    Phone.waitFor("the end text again", () -> Phone.dialog() != old && Phone.menuState() == 6);
    TextPanel again = (TextPanel) Phone.field(Phone.dialog(), "textPanel");
    Phone.waitFor("the scroll", () -> {
      synchronized (Game.instance) {
        // Held still, so that up reaches the scroll.
        boolean scrolling = ((Number) Phone.field(again, "phase")).intValue() == 5;
        if (scrolling) {
          Phone.set(again, "scrollSpeed", (byte) 0);
        }
        return scrolling;
      }
    });
    Phone.press(Phone.UP);
    assertEquals((short) 0, Phone.field(again, "firstIndex"));
  }

  @Test
  public void timeUpShowsItsPageThenTheMenuWithoutResume() {
    Board board = Phone.play(1, 3);
    synchronized (Game.instance) {
      // A timeLeft of 1 makes the time run out almost at once, instead of after the mode's full
      // time.
      Phone.set(board, "timeLeft", 1);
    }
    ScoreScreen page = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the time-up page", () -> ((Number) Phone.field(page, "state")).intValue() == 9
        && !(Boolean) Phone.field(page, "inputLocked"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the menu", () -> ((Number) Phone.field(page, "state")).intValue() == 1);
    OptionMenu menu = (OptionMenu) Phone.field(page, "selector");
    assertTrue(!menu.enabledItems[0]);
    assertEquals("the menu opens on Restart", 1, menu.selectedIndex);
  }
}
