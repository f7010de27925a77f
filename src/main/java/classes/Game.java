package classes;

import game.Almaznik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game implements Screen, Runnable {
  // Singleton instance
  public static Game instance;

  // The current level/scene
  Stage level;

  // Text rendering
  public Font textRenderer;

  // Images for the text renderer
  private Image[] menuImages = null;

  // Main canvas reference
  public static KeyEvent mainCanvas;

  // Options persistence
  private static String optionsStoreName = "RMS.Almaz.options";
  public static byte[] options;
  public static byte lastMenuItem;

  // State management
  private byte state;
  public byte previousState;
  private byte nextState;
  private byte[] pendingUnload;
  private byte[] loadList;
  private boolean[] loaded;
  private boolean loadPending;
  private static final boolean[] needsLoadingScreen;

  // Selected level/world
  public byte worldIndex;
  public byte stageIndex;
  public byte gameType;

  // Loading progress
  private static int progress;
  private static int progressMax;

  // String table indices
  static byte SOUNDLABELIDX;
  static byte rightLabelIndex;
  static byte leftLabelIndex;
  static byte TITLEIDX;
  static byte SOUNDOFFIDX;
  static byte SOUNDONIDX;
  static byte GAMETITLEIDX;
  static byte FORMTITLEIDX;
  static byte LOADINGTEXTIDX;
  static byte SENDINGIDX;
  static byte SENTIDX;
  static byte ERRORIDX;
  static byte TOPTEXTIDX;
  static byte RETRYHINTIDX;
  static byte textForState4;
  static byte textForState5;
  static byte textForState6;
  static byte textForState7;
  static byte textForState8;
  static byte textForState9;
  static byte textForState10;
  static byte textForState11;
  static byte sendTextId;
  static byte numberTextId;
  static byte encodeTextId;
  static byte MODENAMEIDX;

  // String resources
  public static String[] strings;

  // Loading screen images
  private Image[] loadingImages;

  // Sound manager
  private static SoundManager soundManager;

  // Music countdown state
  private boolean countdownActive;
  private byte countdown;

  // Sound file paths
  private static String[] soundFiles;

  // First run flag
  public boolean firstRun;

  // Set when the sixth level is done; createNextState then shows the end text
  public static boolean endTextPending;

  /**
   * Initializes the sound manager with the first four sound files
   */
  private static void initSounds() {
    soundManager = new SoundManager((byte) 0);
    soundManager.loadFile(soundFiles[0], (byte) 0, 1);
    soundManager.loadFile(soundFiles[1], (byte) 0, 2);
    soundManager.loadFile(soundFiles[2], (byte) 0, 2);
    soundManager.loadFile(soundFiles[3], (byte) 0, 2);
  }

  /**
   * Sets the volume of every sound, 0..100
   */
  public static void setVolume(int volume) {
    soundManager.setVolume((byte) volume);
  }

  /**
   * Starts the main menu music
   */
  public static void playStartMusic() {
    if (options[0] > 0) {
      soundManager.playMusic(soundFiles[1]);
    }
  }

  /**
   * Plays a sound file loops times (-1 for ever); exclusive stops the other sounds first
   */
  public static void playSound(byte index, byte loops, boolean exclusive) {
    if (options[0] > 0) {
      soundManager.playFile(soundFiles[index], loops, exclusive);
    }
  }

  /**
   * Stops all sounds. If release is true, destroys handlers.
   */
  public static void stopSounds(boolean release) {
    if (soundManager != null) {
      soundManager.stopAll();
      if (release) {
        soundManager.releaseAll();
      }
    }
  }

  /**
   * Triggers vibration if option 1 is enabled (0.5 seconds)
   */
  public static void vibrate() {
    if (options[1] == 1) {
      Display.getDisplay(Almaznik.instance).vibrate(500);
    }
  }

  /**
   * Checks if tile ID is in range 40-41
   */
  static boolean isInRange(short tileId) {
    return StringEncoder.inRange(tileId, (short) 40, (short) 41);
  }

  /**
   * Checks if tile ID is 45
   */
  static boolean isExitTile(short tileId) {
    return tileId == 45;
  }

  /**
   * Saves current options to RMS
   */
  public static void saveOptions() {
    try {
      try {
        RecordStore.deleteRecordStore(optionsStoreName);
      } catch (RecordStoreNotFoundException e) {
        // Ignore if not found
      }
      RecordStore store = RecordStore.openRecordStore(optionsStoreName, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < 10; i++) {
        dos.writeByte(options[i]);
      }
      byte[] record = baos.toByteArray();
      try {
        store.addRecord(record, 0, record.length);
      } finally {
        store.closeRecordStore();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Adds delta to loading progress counter
   */
  private static void addProgress(int delta) {
    progress += delta;
    if (progress > progressMax) {
      progress = progressMax;
    } else if (progress < 0) {
      progress = 0;
    }
  }

  /**
   * Constructor - initializes game and loads resources
   */
  public Game() {
    this.menuImages = null;
    this.loaded = new boolean[9];
    this.loadingImages = null;
    this.countdownActive = false;
    this.countdown = 30;
    this.stageIndex = 0;
    this.gameType = 1;
    this.firstRun = true;

    instance = this;
    state = 0;

    try {
      textRenderer = new Font("/font.ffp", false);
      menuImages = ImageUtil.load("/font.fpi", null)[0];
      textRenderer.images = menuImages;
      strings = StringEncoder.loadStrings("/strings.txt", 0);
      initSounds();
    } catch (Throwable t) {
      // Ignore load errors
    }
  }

  /**
   * Main update method - handles state transitions
   */
  public final void update(KeyEvent input) {
    synchronized (this) {
      // Handle pending level/module unloading
      if (pendingUnload != null) {
        for (int i = 0; i < pendingUnload.length; i++) {
          byte targetState = pendingUnload[i];
          if (loaded[targetState]) {
            switch (targetState) {
              case 3: // Main menu
              case 4: // Gameplay
              case 5: // Choose level
              case 6: // Choose game type
              case 7: // Babe screen
                if (level != null) {
                  level.backImages = null;
                  level.frameImages = null;
                  level.actors = null;
                  level.placeholderActor = null;
                  level.layers = null;
                  level.tileSets = null;
                  level.spriteImages = null;
                }
                level = null;
                break;
              default:
                break;
            }
            loaded[targetState] = false;
          }
        }
        pendingUnload = null;
      }

      // Handle pending module loading
      if (loadPending) {
        boolean needsScreen = false;
        for (int i = 0; i < loadList.length; i++) {
          if (needsLoadingScreen[loadList[i]]) {
            needsScreen = true;
            break;
          }
        }
        if (needsScreen) {
          try {
            loadingImages = ImageUtil.load("/loading.fpi", null)[0];
          } catch (IOException e) {
            // Loading images failed
          }
          state = 1;
        }
        (new Thread(this)).start();
        loadPending = false;
      }

      // Update current level
      switch (state) {
        case 3: // Main menu
        case 5: // Choose level
        case 6: // Choose game type
        case 7: // Babe screen
          if (countdownActive) {
            countdown--;
            if (countdown == 0) {
              countdownActive = false;
              setVolume((100 * options[0]) / 5);
              playSound((byte) 0, (byte) -1, true);
            }
          }
          // fall through
        case 4: // Gameplay
          level.update(input);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Main render method - draws current level or loading screen
   */
  public final void render(Graphics g) {
    synchronized (this) {
      switch (state) {
        case 1: // Loading screen
          int screenX = (320 - loadingImages[0].getWidth()) >> 1;
          int screenY = (240 - loadingImages[0].getHeight()) >> 1;
          int barX = screenX + 12;
          int barY = screenY + 12;
          g.setColor(0);
          g.fillRect(0, 0, 320, 240);
          g.drawImage(loadingImages[0], screenX, screenY, 0);
          g.setClip(barX, barY, loadingImages[1].getWidth() * progress / progressMax, loadingImages[1].getHeight());
          g.drawImage(loadingImages[1], barX, barY, 0);
          g.setClip(0, 0, 320, 240);
          break;
        case 3: // Main menu
        case 4: // Gameplay
        case 5: // Choose level
        case 6: // Choose game type
        case 7: // Babe screen
          level.render(g);
          break;
        default:
          break;
      }
    }
  }

  public final void onResume() {
    initSounds();
    if (!firstRun) {
      countdown = 30;
      countdownActive = true;
    }
  }

  public final void stopAllSounds() {
    stopSounds(true);
  }

  /**
   * Starts the game - shows main menu
   */
  public final void startGame() {
    firstRun = true;
    setState(null, new byte[]{3}, (byte) 3);
    Display.getDisplay(Almaznik.instance).setCurrent(mainCanvas);
    mainCanvas.setScreen(this);
  }

  /**
   * Initiates state transition to loading and starts loading thread
   */
  final void setState(byte[] unloadList, byte[] loadList, byte targetState) {
    previousState = state;
    pendingUnload = unloadList;
    state = 0;
    loadPending = true;
    this.loadList = loadList;
    nextState = targetState;
    progress = 0;
    for (int i = 0; i < loadList.length; i++) {
      byte moduleId = loadList[i];
      if (moduleId == 3) {
        progressMax = 300;
        return;
      }
      if (moduleId == 4) {
        progressMax = 7000;
        return;
      }
      if (moduleId == 5) {
        progressMax = 200;
        return;
      }
      if (moduleId == 6) {
        progressMax = 200;
        return;
      }
      if (moduleId == 7) {
        progressMax = 100;
        return;
      }
    }
  }

  /**
   * Loading thread - loads modules by ID
   */
  public final void run() {
    for (int i = 0; i < loadList.length; i++) {
      byte moduleId = loadList[i];
      if (!loaded[moduleId]) {
        switch (moduleId) {
          case 3: // Main menu
            level = new Stage(this);
            try {
              level.dialogActive = true;
              level.load(null, "/levels/menu.fld", null, "/tiles.bin", null, new String[]{"/sprites.fpi", "/sprites.fpi"}, "/menut.fpi", "/menud.fpi");
            } catch (IOException e) {
              // Module load failed
            }
            break;
          case 4: // Gameplay
            level = new Stage(this);
            try {
              String stageName = "" + worldIndex + "" + stageIndex;
              String levelPath = "/levels/" + stageName + "";
              String dialogPath = "/levels/menu.fld";
              String tileSetPath = "/tiles.bin";
              String dialogTileSetPath = "/tiles.bin";
              String[] framePacks = new String[]{"/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi"};
              String[] altPacks = new String[]{"/sprites.fpi", "/sprites.fpi"};
              level.dialogActive = false;
              level.load(levelPath, dialogPath, tileSetPath, dialogTileSetPath, framePacks, altPacks, "/menut.fpi", "/menud.fpi");
              addProgress(20000);
            } catch (IOException e) {
              // Module load failed
            }
            break;
          case 5: // Choose level
            level = new Stage(this);
            try {
              loadLevelScreen("chooselevel");
            } catch (IOException e) {
              // Module load failed
            }
            break;
          case 6: // Choose game type
            level = new Stage(this);
            try {
              loadLevelScreen("choosegametype");
            } catch (IOException e) {
              // Module load failed
            }
            break;
          case 7: // Babe screen
            level = new Stage(this);
            try {
              String levelPath = "/levels/babe" + gameType + "";
              level.dialogActive = false;
              level.load(levelPath, null, null, null, null, null, "/stript.fpi", "/stripd.fpi");
            } catch (IOException e) {
              // Module load failed
            }
            break;
          default:
            break;
        }
        loaded[moduleId] = true;
      }
    }
    state = nextState;
    synchronized (this) {
      loadingImages = null;
    }
  }

  /**
   * Loads a level screen by name
   */
  private void loadLevelScreen(String screenName) throws IOException {
    String levelPath = "/levels/" + screenName + "";
    level.dialogActive = false;
    level.load(levelPath, null, "/tiles.bin", null,
      new String[]{"/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi", "/sprites.fpi"}, null, "/menut.fpi", "/menud.fpi");
  }

  /**
   * Shows the babe screen with the given index
   */
  public final void startLevel(byte levelIndex) {
    gameType = levelIndex;
    setState(new byte[]{state}, new byte[]{7}, (byte) 7);
  }

  /**
   * Shows the main menu
   */
  public final void showMenu() {
    setState(new byte[]{state}, new byte[]{3}, (byte) 3);
  }

  /**
   * Starts gameplay
   */
  public final void startPlay() {
    setState(new byte[]{state}, new byte[]{4}, (byte) 4);
  }

  /**
   * Shows level selection screen
   */
  public final void showChooseLevel() {
    setState(new byte[]{state}, new byte[]{5}, (byte) 5);
  }

  /**
   * Shows game type selection screen
   */
  public final void showChooseGameType() {
    setState(new byte[]{state}, new byte[]{6}, (byte) 6);
  }

  /**
   * Adds large progress amount (100)
   */
  public static void addProgressLarge() {
    addProgress(100);
  }

  /**
   * Reads a level object entry from stream and registers it to the level.
   * Returns the object ID or -1 if the ID is not recognized.
   */
  public final byte readLevelObject(DataInputStream stream) {
    try {
      Sprite actor = null;
      byte id = stream.readByte();
      boolean simple = stream.readBoolean();

      short x = 0, y = 0, slot = 0;
      if (!simple) {
        x = stream.readShort();
        y = stream.readShort();
        slot = stream.readShort();
      }

      byte depth = stream.readByte();

      if (id == 0x01 || id == 0x16 || id == 0x1e ||
          id == 0x20 || id == 0x21 || id == 0x15) {
        actor = new Item(id, x, y, depth, slot);
      } else if (isBlockType(id) || isEnemyType(id) || id == 0x08) {
        actor = new ActorSprite(id, x, y, depth, slot);
      } else if (id == 0x17 || (id >= 0x19 && id <= 0x1c)) {
        actor = new MenuItem(id, x, y, depth, slot);
      } else if (id == 0x1d || id == 0x1f) {
        actor = new Tile(id, x, y, depth, slot);
      } else if (id == 0x22) {
        actor = new Enemy(id, x, y, depth, slot);
      }

      if (actor != null) {
        if (simple) {
          level.registerActor(actor);
        } else {
          level.addActor(actor);
        }
        return id;
      }
      return -1;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Checks if object type is in range 2-7 or is 0x18
   */
  public static boolean isBlockType(byte type) {
    return (type >= 2 && type <= 7) || type == 0x18;
  }

  /**
   * Checks if object type is in range 9-18
   */
  public static boolean isEnemyType(byte type) {
    return type >= 9 && type <= 18;
  }

  /**
   * Checks if object type is in range 9-16
   */
  public static boolean isBonusType(byte type) {
    return type >= 9 && type <= 16;
  }

  /**
   * Checks if object type is in range 16-18
   */
  public static boolean isSpecialType(byte type) {
    return type >= 16 && type <= 18;
  }

  /**
   * Creates the next state screen from stream
   */
  public final GameScreen createStateFromStream(DataInputStream stream) {
    if (nextState == 4) {
      return new Board(stream);
    }
    if (nextState == 5) {
      return new MoveSelector();
    }
    if (nextState == 6) {
      return new MenuScreen();
    }
    if (nextState == 7) {
      return new VolumeControl();
    }
    return null;
  }

  /**
   * Adds small progress amount (10)
   */
  public static void addProgressSmall() {
    addProgress(10);
  }

  /**
   * Reads a simple menu object (button) from stream and adds to level.
   * Returns the object type byte.
   */
  public final byte readSimpleObject(DataInputStream stream) {
    try {
      byte id = stream.readByte();
      boolean simple = stream.readBoolean();

      short x = 0, y = 0, slot = 0;
      if (!simple) {
        x = stream.readShort();
        y = stream.readShort();
        slot = stream.readShort();
      }

      byte depth = stream.readByte();
      Button btn = new Button(id, x, y, (byte) (depth + 60), slot);
      btn.enabled = false;

      if (simple) {
        level.registerActor(btn);
      } else {
        level.addActor(btn);
      }
      return id;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Creates and returns the next state's screen object.
   * Chooses between ScoreScreen, MainScreen with new game, or level menu.
   */
  public final GameScreen createNextState() {
    if (nextState == 4) {
      return new ScoreScreen();
    }
    if (firstRun) {
      return new MainScreen((byte) 3);
    }
    if (endTextPending) {
      endTextPending = false;
      return new MainScreen((byte) 6);
    }
    return new MainScreen((byte) 0);
  }

  /**
   * Rethrows any throwable without declaring it
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    options = new byte[10];
    options[0] = 3;
    try {
      RecordStore store = RecordStore.openRecordStore(optionsStoreName, false);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
      if (enumeration.numRecords() > 0) {
        ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
        DataInputStream dis = new DataInputStream(bais);
        for (int i = 0; i < 10; i++) {
          options[i] = dis.readByte();
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // Ignore load errors
    }

    lastMenuItem = 0;
    needsLoadingScreen = new boolean[]{true, true, true, true, true, true, true, true, false};
    progress = 0;
    progressMax = 100000;
    SOUNDLABELIDX = 13;
    rightLabelIndex = 15;
    leftLabelIndex = 18;
    TITLEIDX = 19;
    SOUNDOFFIDX = 28;
    SOUNDONIDX = 29;
    GAMETITLEIDX = 30;
    FORMTITLEIDX = 31;
    LOADINGTEXTIDX = 32;
    SENDINGIDX = 33;
    SENTIDX = 34;
    ERRORIDX = 35;
    TOPTEXTIDX = 36;
    RETRYHINTIDX = 37;
    textForState4 = 38;
    textForState5 = 39;
    textForState6 = 40;
    textForState7 = 41;
    textForState8 = 42;
    textForState9 = 43;
    textForState10 = 44;
    textForState11 = 45;
    sendTextId = 46;
    numberTextId = 47;
    encodeTextId = 48;
    MODENAMEIDX = 51;
    soundManager = null;
    soundFiles = new String[]{
      "/sounds/tema.mid", "/sounds/start.mid", "/sounds/win.mid",
      "/sounds/loose.mid", "/sounds/select.mid", "/sounds/error.mid",
      "/sounds/expl.mid", "/sounds/bonus.mid", "/sounds/sw.mid"
    };
    mainCanvas = new KeyEvent();
    endTextPending = false;
  }
}
