package classes;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.Almaznik;

/**
 * The game as its users run it, started once per test JVM: the real MIDlet in MicroEmulator's
 * headless host (RMS in memory unless phone.rms says file), with keys pressed into its canvas and
 * state read back.
 */
final class Phone {
  /**
   * These are negative key codes as the canvas receives them; press() maps them to KeyEvent's
   * pressed indexes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static {
    // phone.rms=file keeps the record stores in files under user.home, for a test that starts twice.
    Headless.main(new String[] {"--rms", System.getProperty("phone.rms", "memory"), "--appclassloader", "system",
        "--propertiesjad", "game.jad", "game.Almaznik"});
  }

  private Phone() {
  }

  /** Starts the game if no test has yet. */
  static void start() {
    // The first use of Phone runs the static block that starts the MIDlet; this method only waits
    // for Game.instance.
    waitFor("the game", () -> Game.instance != null);
  }

  /** Through the title and the sound question (sound off) to the main menu, or back to a new one. */
  static OptionMenu mainMenu() {
    start();
    if (Game.instance.firstRun) {
      // The title has states 3 and 4; FIRE is pressed only at 3, and a later state needs no press.
      waitFor("the title", () -> menuState() >= 3);
      if (menuState() == 3) {
        press(FIRE);
      }
      waitFor("the sound question", () -> menuState() == 5 && idle());
      press(FIRE);
    } else {
      GameScreen old = dialog();
      // Under the game's lock, showMenu cannot run in the middle of a tick.
      synchronized (Game.instance) {
        Game.instance.showMenu();
      }
      // Wait for a new dialog object, so that the old menu's state 0 cannot satisfy the next wait.
      waitFor("a new main menu", () -> dialog() != old);
    }
    waitFor("the main menu", () -> menuState() == 0 && idle());
    return (OptionMenu) field(dialog(), "mainMenu");
  }

  /** No menu or panel of the main menu screen is moving. */
  static boolean idle() {
    return !(Boolean) field(dialog(), "paused");
  }

  /** Scrolls the current menu of the main menu screen to the label, then fires. */
  static void choose(String label) {
    OptionMenu menu = (OptionMenu) field(dialog(), "currentMenu");
    // There are at most itemCount presses, so a missing label ends in the error below instead of a
    // loop.
    for (int i = 0; i < menu.itemCount && !label.equals(menu.labels[menu.selectedIndex]); i++) {
      press(DOWN);
      // Wait for the scroll to stop before the label is compared again.
      waitFor("the menu to stop", Phone::idle);
    }
    if (!label.equals(menu.labels[menu.selectedIndex])) {
      throw new AssertionError(label + " is not in the menu");
    }
    press(FIRE);
  }

  /** From a new main menu through the level chooser to the mode chooser of the level. */
  static void modeChooser(int level) {
    // Raise the levels done to at least level - 1 so that the level is open (level 3 needs 2);
    // progress is never lowered.
    Game.options[3] = (byte) Math.max(Game.options[3], level - 1);
    OptionMenu menu = mainMenu();
    // A won mode turns New game off; either item leads to the level chooser.
    choose(menu.enabledItems[2] ? "New game" : "Select level");
    waitForScreen(5);
    // The chooser opens on level options[3] + 1. With 2 levels done and level 1 wanted, it opens
    // on 3 and takes two LEFTs.
    for (int i = Game.options[3] + 1; i > level; i--) {
      press(LEFT);
    }
    press(FIRE);
    waitForScreen(6);
  }

  /** From a new main menu through the level and mode choosers into play; closes the intro page. */
  static Board play(int level, int mode) {
    modeChooser(level);
    // Three LEFTs reach mode 1 from wherever the chooser opens, then RIGHT is pressed mode - 1
    // times.
    press(LEFT, LEFT, LEFT);
    for (int i = 1; i < mode; i++) {
      press(RIGHT);
    }
    press(FIRE);
    return board();
  }

  /** The page state of the intro page the last board() closed (4..7 the modes, 10 endless), or -1. */
  static int intro;

  /** The board once its first turn can start, with any intro page closed. */
  static Board board() {
    waitForScreen(4);
    Board board = (Board) overlay();
    waitFor("the first frame", () -> !(Boolean) field(board, "firstFrame"));
    intro = -1;
    // Intro pages show only before any win; record the page's state, then close it.
    if (Game.instance.level.dialogActive) {
      // FIRE is ignored while the page is input-locked.
      waitFor("the intro page", () -> !(Boolean) field(dialog(), "inputLocked"));
      intro = ((Number) field(dialog(), "state")).intValue();
      press(FIRE);
    }
    waitFor("the turn", () -> !Game.instance.level.dialogActive && (Boolean) field(board, "inputEnabled"));
    return board;
  }

  /**
   * Sets every piece of the board to the type of the pattern, which holds no line and no move, then
   * the planted rows over it; the hint waits as long as it can.
   */
  static ActorSprite[][] paint(Board board, String... rows) {
    set(board, "hintCountdown", Byte.MAX_VALUE);
    ActorSprite[][] pieces = (ActorSprite[][]) field(board, "pieces");
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        // Type 24 cells are kept, since blocks are part of the level.
        if (pieces[x][y].type != 24) {
          // Row 0 becomes 2 3 4 5 6 7 2 3 and row 1 becomes 4 5 6 7 2 3 4 5: neighbours differ by
          // 1 across and 2 down, so no three ever match.
          pieces[x][y].type = (byte) (2 + (x + 2 * y) % 6);
        }
      }
    }
    for (int y = 0; y < rows.length; y++) {
      for (int x = 0; x < 8; x++) {
        // Short rows are padded with '.', which leaves the pattern as it is.
        char c = x < rows[y].length() ? rows[y].charAt(x) : '.';
        if (c != '.') {
          // A base-36 digit gives the type: '2' to '9' mean 2 to 9, and 'a' to 'i' mean 10 to 18.
          pieces[x][y].type = (byte) Integer.parseInt(String.valueOf(c), 36);
        }
      }
    }
    return pieces;
  }

  static void set(Object owner, String name, Object value) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(owner, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Moves the board cursor from where it is to (x, y) with the arrow keys. */
  static void cursorTo(Board board, int x, int y) {
    // There are at most 16 presses per axis, so a cursor that cannot reach the cell ends in the
    // error below; the cursor can jump over blocks.
    for (int i = 0; i < 16 && ((Number) field(board, "cursorX")).intValue() != x; i++) {
      press(((Number) field(board, "cursorX")).intValue() < x ? RIGHT : LEFT);
    }
    for (int i = 0; i < 16 && ((Number) field(board, "cursorY")).intValue() != y; i++) {
      press(((Number) field(board, "cursorY")).intValue() < y ? DOWN : UP);
    }
    if (((Number) field(board, "cursorX")).intValue() != x || ((Number) field(board, "cursorY")).intValue() != y) {
      throw new AssertionError("the cursor does not reach " + x + ", " + y);
    }
  }

  /** Waits until the board has finished its turn. */
  static void turnDone(Board board) {
    // The sleep comes first so the turn has begun and inputEnabled has gone false; otherwise the
    // wait would return at once.
    sleep(300);
    waitFor("the end of the turn", () -> (Boolean) field(board, "inputEnabled"));
  }

  /**
   * Presses and releases a key, each seen by a tick however late the tick comes (unless a form took
   * the display or the MIDlet ended), then lets the game run a few ticks.
   */
  static void press(int... keyCodes) {
    for (int keyCode : keyCodes) {
      // KeyEvent's index of the key: 1 and 2 the soft keys, 3 to 7 up, down, left, right, fire.
      int key = keyCode <= LEFT_SOFT ? LEFT_SOFT - keyCode + 1 : 2 - keyCode;
      Game.mainCanvas.keyPressed(keyCode);
      // The key is released only after a tick has marked it pressed, so a late tick still sees the
      // press.
      waitFor("the press", () -> Game.mainCanvas.pressed[key] || canvasGone());
      Game.mainCanvas.keyReleased(keyCode);
      waitFor("the release", () -> !Game.mainCanvas.pressed[key] || canvasGone());
      sleep(200);
    }
  }

  private static boolean canvasGone() {
    return !Game.mainCanvas.isShown() || MIDletBridge.getCurrentMIDlet() != Almaznik.instance;
  }

  static void waitFor(String what, java.util.function.BooleanSupplier condition) {
    // The timeout is 20 s and the polling step is 50 ms; a timeout fails the test with what was
    // awaited.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(50);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** A private field of the game's own code. */
  static Object field(Object owner, String name) {
    try {
      // A Class owner reads a static field, such as ImageUtil's random.
      Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The loaded screen module: 3 menu, 4 play, 5 level chooser, 6 mode chooser, 7 picture. */
  static int screen() {
    return ((Number) field(Game.instance, "state")).intValue();
  }

  static GameScreen dialog() {
    Stage level = Game.instance.level;
    // This is null before a level is loaded.
    return level == null ? null : level.dialog;
  }

  static GameScreen overlay() {
    Stage level = Game.instance.level;
    return level == null ? null : level.topOverlay;
  }

  /** The state of the main menu screen (0 main menu, 2 options, 3 and 4 title, 5 sound question...). */
  static int menuState() {
    GameScreen d = dialog();
    // The result is -1 when the dialog is not the main menu screen.
    return d instanceof MainScreen ? ((Number) field(d, "state")).intValue() : -1;
  }

  static void waitForScreen(int module) {
    // Module 3 keeps its screen in the dialog, and the other modules keep theirs in the overlay.
    waitFor("screen " + module, () -> screen() == module && Game.instance.level != null
        && (module == 3 ? dialog() != null : overlay() != null));
  }
}
