/*
 * Runs an 8 × 8 match-three board. activate fills the board without any starting matches and sets
 * up the goal for the mode. handleKey moves a cursor and swaps pieces, tick drains the timer,
 * checks the goal and schedules hints, and render draws the score, goal counter, time bar and
 * lightning. Piece sprites and dialogs report back through onEvent, whose event codes carry a turn
 * from the swap through clearing, falling and refilling to scoring. Counters such as removedCount,
 * fallingCount and pendingAnimations hold each step until its last animation reports. The grid
 * lives in pieces, indexed [x][y], and in cellMap, indexed [y][x].
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Board implements GameScreen {
    /**
     * Goal panel drawn at (235, 128), cloned from a template that depends on the mode. It is null
     * in modes without a panel, and there render shows the mode-5 level or the target score
     * instead.
     */
    private Sprite panel = null;
    /**
     * Copy of Game.instance.gameType, taken in activate. The reshuffle in event 111 sets it to 0
     * for a while, so that refills neither count toward goals nor paint cells.
     */
    private byte mode = 0;
    /**
     * Cleared when a swap, a special or a reshuffle starts, and set again by event 55 at the end
     * of the turn. While it is false, fire and the menu keys are ignored and the cursor highlight
     * is not drawn. The arrow keys still move the cursor.
     */
    private boolean inputEnabled;
    /**
     * Indexed [row][col], the reverse of pieces. The value 7 marks a fixed-block cell that is
     * never refilled, and 111 marks a mode-4 target cell.
     */
    private byte[][] cellMap = null;
    /**
     * Indexed [col][row]. The phase of a piece carries its board state: -1 means marked for
     * clearing, 1 or more is a pending fall distance, 0 is at rest, -3 is moving under a special
     * and -5 is leaving in a reshuffle. Cells can be null between a clear and the refill.
     */
    private ActorSprite[][] pieces = new ActorSprite[8][8];
    private Sprite cursor = null;
    /**
     * Cursor cell in grid coordinates. After a swap it follows the moved piece to its new cell.
     */
    private byte cursorX = 0;
    private byte cursorY = 0;
    /**
     * Cell where the selected piece ended up after the last swap. Event 11 undoes a failed swap
     * from here using moveDx and moveDy, and the colour clear skips this cell.
     */
    private byte lastCursorX = 0;
    private byte lastCursorY = 0;
    private boolean selectionActive = false;
    private ActorSprite selectedPiece = null;
    /**
     * Added to timeMax at each mode-5 level-up. Other modes leave it at 0.
     */
    private int timeBonusPerLevel = 0;
    /**
     * Timer in ticks. tick subtracts levelCount from timeLeft on each call. The rescue piece and
     * mode-5 scoring add time but cap timeLeft at timeMax.
     */
    private int timeMax = 0;
    private int timeLeft = 0;
    /**
     * Starts at 1 and is raised only in mode 5. It is both the level that render shows in mode 5
     * and the amount taken from timeLeft per tick.
     */
    private int levelCount = 0;
    /**
     * Cleared pieces of goalType, compared with goalTarget in mode 3.
     */
    private int goalProgress = 0;
    /**
     * Read from the level data. In mode 3 it is replaced by the type of the randomly chosen panel
     * piece.
     */
    private byte goalType = 0;
    private byte goalTarget = 0;
    /**
     * Target cells turned into blocks in mode 4. The goal is met when this equals goalLimit, which
     * is also the number of targets that activate places.
     */
    private int placedCount = 0;
    private byte goalLimit = 0;
    /**
     * Cells that hold pieces rather than fixed blocks. Mode 2 is won when filledCells, the count
     * of cells markCell has painted, reaches this number.
     */
    private int totalCells = 0;
    private int filledCells = 0;
    private int targetScore = 0;
    private int score = 0;
    /**
     * Points earned in the current turn. clearMarked adds to it, and event 55 multiplies it by
     * comboCount, adds the result to score and resets it.
     */
    private int chain = 0;
    /**
     * Counts the cells hit by specials during the turn. clearMarked subtracts half of it inside
     * its bonus term, and event 55 resets it.
     */
    private int pendingMoves = 0;
    /**
     * Match rounds in the current turn. Event 11 counts a matching swap and event 44 counts each
     * further cascade.
     */
    private int comboCount = 0;
    private Font font = null;
    /**
     * Frame 0 is the background of the time bar and frame 1 its fill, which render clips to the
     * remaining time.
     */
    private Image[] barImages = null;
    /**
     * Template that event 44 clones for the combo popup.
     */
    private final Enemy bonusFactory;
    private AutoSolver autoSolver = null;
    /** The specials that shift a line or turn the rings. */
    private byte moverIndex;
    /**
     * Picked by pre-incrementing moverIndex modulo the length. Because the index starts at 0, the
     * first mover chosen is 17, then 18, then 16.
     */
    private final byte[] moverTypes = {16, 17, 18};
    /** The specials that clear a row, a column or a 3x3 square. */
    private byte clearIndex;
    /**
     * Cycled like moverTypes, so the order is 11, 13, 10. In restricted mode a pick of 13 moves on
     * to 10.
     */
    private final byte[] clearTypes = {10, 11, 13};
    /** The specials that clear a cross, a 5x5 square or a colour. */
    private byte bigClearIndex;
    /**
     * Cycled the same way, giving 14, then 15, then 12.
     */
    private final byte[] bigClearTypes = {12, 14, 15};
    /**
     * Set when a combo reaches four or more rounds. The next spawn that may hold a special then
     * takes the next big clear without any random draw.
     */
    private boolean forceBigClear = false;
    /**
     * Recomputed on every tick. It becomes true once at most half the time is left and
     * rescueCooldown has run out, and it lets chooseSpawnType offer the type-9 piece.
     */
    private boolean rescueReady = false;
    /**
     * Set to timeMax / 8 when a type-9 piece spawns, for example 500 ticks when timeMax is 4000.
     * tick lowers it by one per call until it reaches 0.
     */
    private int rescueCooldown = 0;
    /**
     * Subtracted from every special draw bound in chooseSpawnType, so a higher value makes
     * specials likelier. Event 55 sets it to 5, 10, 15 or 20 after chains above 20, 30, 40 or 50.
     * Any drawn special spawn resets it to spawnDelayBase.
     */
    private byte spawnDelay = 0;
    private byte spawnDelayBase = 0;
    /**
     * Indexed by Game.instance.worldIndex, so the level must stay in 0..6. A higher base makes special
     * pieces more likely right after one spawns.
     */
    private final byte[] spawnDelayTable = {0, 0, 0, 0, 2, 3, 5};
    /**
     * Gate for special pieces. chooseSpawnType clears it after a drawn special, and its callers
     * set it again per column or per refill wave.
     */
    private boolean canSpawn = false;
    /**
     * Indexed by piece type 0..18. An entry is set when a special of that type spawns and cleared
     * when a piece of that type is cleared or its special fires. It stops a duplicate draw of a
     * special type and is used to count the specials on the board.
     */
    private boolean[] typePresent = new boolean[19];
    private boolean restrictedMode = false;
    /**
     * Raises by one both the special cap in chooseSpawnType and the hint limit in tick, in mode 5.
     * This offsets the type-9 flag that activate sets in that mode.
     */
    private byte extraSpecials = 0;
    /**
     * Set when one swap clears more than five pieces. It lets the next rescue check pass without
     * its random draw, and it is cleared only when a type-9 piece spawns.
     */
    private boolean bigMatchFlag = false;
    /**
     * Static, so every board shares it. Holds the type of the last non-wild piece removed by a row
     * or column match; wild pieces (type 8) never overwrite it.
     */
    public static byte lastMatchType = 2;
    /**
     * Blocks made by convertToBlock whose appearing animation is still running. Event 100 sets
     * them all to static once pendingBlocks reaches 0.
     */
    private Vector newBlocks = new Vector(8);
    private byte pendingBlocks = 0;
    /**
     * Mode-5 left shift applied to the points of a turn before they are added to timeLeft. It
     * starts at 2 and grows every fifth level.
     */
    private byte scoreShift = 0;
    /**
     * Moves started by the ring and line specials. Event 66 counts it down and runs the cascade
     * check at 0.
     */
    private byte pendingAnimations = 0;
    /**
     * Read as table[y][x]. Each entry is the direction a ring piece steps in: 2 is right, -2 left,
     * 1 up and -1 down, as settlePiece decodes them. This table turns each ring counterclockwise
     * on screen: the top row moves left and the left column moves down, so the corner (0, 0) holds
     * -1 and goes to (0, 1).
     */
    private final byte[][] shiftTable = {
        {-1, -2, -2, -2, -2, -2, -2, -2},
        {-1, -1, -2, -2, -2, -2, -2, 1},
        {-1, -1, -1, -2, -2, -2, 1, 1},
        {-1, -1, -1, -1, -2, 1, 1, 1},
        {-1, -1, -1, 2, 1, 1, 1, 1},
        {-1, -1, 2, 2, 2, 1, 1, 1},
        {-1, 2, 2, 2, 2, 2, 1, 1},
        {2, 2, 2, 2, 2, 2, 2, 1}
    };
    /**
     * Same layout, turning each ring clockwise: the top row moves right and the right column moves
     * down. For example, (7, 0) holds -1 and goes to (7, 1).
     */
    private final byte[][] shiftTableAlt = {
        {2, 2, 2, 2, 2, 2, 2, -1},
        {1, 2, 2, 2, 2, 2, -1, -1},
        {1, 1, 2, 2, 2, -1, -1, -1},
        {1, 1, 1, 2, -1, -1, -1, -1},
        {1, 1, 1, 1, -2, 1, -1, -1},
        {1, 1, 1, -2, -2, -2, -1, -1},
        {1, 1, -2, -2, -2, -2, -2, -1},
        {1, -2, -2, -2, -2, -2, -2, -2}
    };
    /**
     * Room for 192 bolts of six points each for the colour-clear effect. lineCount is the number
     * in use.
     */
    private short[][] lineXs = new short[192][6];
    private short[][] lineYs = new short[192][6];
    private int[] lineColors = new int[192];
    private short lineCount = 0;
    /**
     * One row per normal type, indexed by type - 2. Each bolt takes one of the row's three colours
     * at random.
     */
    private int[][] lineColorPalette = {
        {16777215, 14181375, 9184213},
        {16777215, 12123998, 7784741},
        {16777215, 7009748, 2283955},
        {16777215, 8122879, 1946367},
        {16777215, 16753530, 16329258},
        {16777215, 16765845, 15888446}
    };
    /**
     * While animating is true, render calls drawLines, and animStep is its frame counter from 0 to
     * 12.
     */
    private boolean animating = false;
    private byte animStep = 0;
    /**
     * Pieces removed by the last clearMarked. Event 22 counts it down and starts the fall on the
     * last one.
     */
    private byte removedCount = 0;
    /**
     * Pieces still on the move. Events 33 and 111 count it down and act when it reaches 0.
     */
    private byte fallingCount = 0;
    /**
     * Grid offset of the current swap, such as (1, 0) for right. The line-shift specials use it to
     * choose the neighbouring column or row.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Direction code of the current swap, matching those in settlePiece. The line-shift specials
     * reuse it, and its negation, for the two pieces they exchange.
     */
    private byte moveDirection;
    /**
     * Slot 0 holds the selected piece and slot 1 the piece it was swapped with. Event 11 matches
     * from both.
     */
    private ActorSprite[] swapPair = new ActorSprite[2];
    /**
     * queueSwap sets it to 2, and the match check runs when event 11 has brought it to 0.
     */
    private byte swapTicks = 2;
    /**
     * Reset to 1 after each use, so every event 22 that is not the last spawns sparkles.
     */
    private byte sparkleDelay = 1;
    /**
     * Set when a swap is undone. The next event 55 is then swallowed once instead of ending the
     * turn.
     */
    private boolean skipNextTurn = false;
    /**
     * Pieces in the runs found from the selected piece's new cell. A total above 5 sets
     * bigMatchFlag.
     */
    private byte matchedPieces = 0;
    /**
     * Two cells as {x0, y0, x1, y1}, from event 103. They stay highlighted until a matching swap
     * clears them.
     */
    private byte[] hintPositions = null;
    private boolean stageClearPending = false;
    /**
     * Position of the last piece reported by event 22. Event 44 places the combo popup in that
     * quarter of the screen.
     */
    private short lastTargetX = 0;
    private short lastTargetY = 0;
    private boolean firstFrame = false;
    /**
     * Ticks of idle input before a hint search. hintCountdown counts them down while input is
     * enabled.
     */
    private byte hintDelay = 80;
    private byte hintCountdown = hintDelay;
    /**
     * Set to 1 by tick. The stage then ends as soon as input is enabled again.
     */
    private byte goalReached = 0;
    /**
     * Set by the rescue event while its effect plays, and cleared by event 99.
     */
    private boolean barHidden = false;
    private boolean lowTimeWarning = false;
    /**
     * Frame counter for the blinking time bar when time is low.
     */
    private byte blinkCounter = 3;

    /**
     * Reads the level header in this order: time limit, target score, goal type, goal target and
     * goal limit. A failed read leaves the remaining fields at 0. The stage clip covers y from 19
     * to 240 (19 + 221).
     */
    public Board(DataInputStream input) {
        Stage stage = Game.instance.level;
        stage.clipY = 19;
        stage.clipWidth = 320;
        stage.clipHeight = 221;
        this.cursor = Game.instance.level.actorSlots[1];
        this.bonusFactory = (Enemy) Game.instance.level.actorsById[34];
        this.font = new Font("/digit.ffp", false);
        this.levelCount = 1;
        try {
            this.timeMax = this.timeLeft = input.readInt();
            this.targetScore = input.readInt();
            this.goalType = input.readByte();
            this.goalTarget = input.readByte();
            this.goalLimit = input.readByte();
        } catch (Exception e) {
        }
        this.firstFrame = true;
    }

    /**
     * Builds the board and the state for the mode. It also loads the digit and bar images, so it
     * must run before render uses barImages.
     */
    public final void activate() {
        this.spawnDelayBase = this.spawnDelayTable[Game.instance.worldIndex];
        this.extraSpecials = 0;
        // Endless mode marks the rescue type as present so that chooseSpawnType never draws it,
        // and extraSpecials keeps that flag from using up a special slot.
        if (Game.instance.gameType == 5) {
            this.typePresent[9] = true;
            this.extraSpecials = 1;
        }

        // Frames 0 and 1 of the bar image, the background and the fill.
        short[] frames = new short[]{0, 1};

        try {
            this.font.images = ImageUtil.load("/digit.fpi", null)[0];
            this.barImages = ImageUtil.load("/dec.fpi", frames)[0];
        } catch (IOException e) {
        }

        this.cellMap = new byte[8][8];
        byte[][] layerData = Game.instance.level.getLayerData();
        TileLayer layer = Game.instance.level.layers[1];
        // The layer geometry, 25-px tiles at (16, 19), is the same one used for every sprite
        // position in this class.
        layer.originX = 16;
        layer.originY = 19;
        layer.tileWidth = 25;
        layer.tileHeight = 25;

        for (byte col = 0; col < 8; ++col) {
            for (byte row = 0; row < 8; ++row) {
                this.cellMap[row][col] = layerData[row][col];
            }
        }

        this.cellMap[0][2] = 5;
        layerData[0][2] = 5;
        // Restricted mode stops type 13 and the big clears from spawning during the initial fill.
        // It is switched off again once the board is built.
        if (Game.instance.gameType == 4 || Game.instance.gameType == 2) {
            // The cellMap copy turns [row][col] layer data into the same indexing, with no
            // transpose.
            this.restrictedMode = true;
        }

        int cellCount = 0;

        // canSpawn is reset for each column, so chooseSpawnType can place one drawn special in
        // each column of the first fill.
        for (byte col = 0; col < 8; ++col) {
            this.canSpawn = true;

            for (byte row = 0; row < 8; ++row) {
                if (this.cellMap[row][col] == 7) {
                    // Cells marked 7 hold a fixed block (type 24)
                    ActorSprite block = (ActorSprite) Game.instance.level.actorsById[24];
                    // Centres the block in its cell. A 21-px block in column 3 lands at 16 + 75 +
                    // (25 - 21) / 2 = 93.
                    short x = (short) (16 + col * 25 + (25 - block.width >> 1));
                    short y = (short) (19 + row * 25 + (25 - block.height >> 1));
                    this.pieces[col][row] = (ActorSprite) block.spawnClone(x, y);
                } else {
                    this.spawnPiece(col, row);
                    ++cellCount;
                }
            }
        }

        // Starting matches are removed at once, with no animation, and the board is refilled until
        // matchAll finds none. For a new Board, mode is still 0 here, so these removals neither
        // count for goals nor paint cells.
        while (this.matchAll()) {
            this.removeMarked();
            this.refillColumns(true);
        }

        // Counts every non-block cell, which is the total that mode 2 must paint.
        this.totalCells = cellCount;
        if (Game.instance.gameType == 4 || Game.instance.gameType == 2) {
            this.restrictedMode = false;
        }

        this.mode = Game.instance.gameType;
        this.panel = null;
        switch (this.mode) {
            case 2 -> {
                this.panel = Game.instance.level.actorsById[32].spawnClone((short) 235, (short) 128);
            }
            case 3 -> {
                Stage stage = Game.instance.level;
                // The goal type in mode 3 is the type of the randomly picked panel piece.
                byte type = (byte) ImageUtil.random(2, 8);
                this.panel = stage.actorsById[type].spawnClone((short) 235, (short) 128);
                this.panel.setState((byte) 5);
                this.goalType = this.panel.type;
            }
            case 4 -> {
                // Places goalLimit target cells, marked 111 in cellMap.
                this.panel = Game.instance.level.actorsById[30].spawnClone((short) 235, (short) 128);

                // Place the target cells so that no two of them touch
                byte placed = 0;
                while (placed < this.goalLimit) {
                    byte col = (byte) ImageUtil.random(0, 8);
                    byte row = (byte) ImageUtil.random(0, 8);
                    int nearby = 0;

                    // At the board edge a neighbour test reads outside the array. The exception is
                    // caught and that neighbour counts as free.
                    try {
                        nearby |= this.cellMap[row - 1][col] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row + 1][col] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row][col - 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row][col + 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row - 1][col - 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row + 1][col + 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row + 1][col - 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    try {
                        nearby |= this.cellMap[row - 1][col + 1] == 111 ? 1 : 0;
                    } catch (Exception e) {
                    }

                    // Only a cell that is not already a target or a fixed block and has no target
                    // around it is accepted. Rejected draws retry.
                    if (this.cellMap[row][col] != 111 && this.cellMap[row][col] != 7 && nearby == 0) {
                        this.cellMap[row][col] = 111;
                        ++placed;
                    }
                }
            }
            case 5 -> {
                // Endless mode replaces the level data: each level needs 1000 more points, the
                // timer starts at 4000 ticks and each level adds 500 to timeMax.
                this.targetScore = 1000;
                this.timeMax = this.timeLeft = 4000;
                this.timeBonusPerLevel = 500;
                this.scoreShift = 2;
            }
            default -> {
            }
        }

        Game.addProgressLarge();
    }

    /**
     * Linear search for the sprite's cell. It returns 0 when the sprite is not on the board, while
     * xOf returns -1, so callers wrap xOf in nonNegative and get (0, 0) for a missing sprite.
     */
    private byte yOf(Sprite sprite) {
        for (byte x = 0; x < 8; ++x) {
            for (byte y = 0; y < 8; ++y) {
                if (this.pieces[x][y] == sprite) {
                    return y;
                }
            }
        }

        return 0;
    }

    private byte xOf(Sprite sprite) {
        for (byte x = 0; x < 8; ++x) {
            for (byte y = 0; y < 8; ++y) {
                if (this.pieces[x][y] == sprite) {
                    return x;
                }
            }
        }

        return -1;
    }

    private static byte nonNegative(byte value) {
        return value == -1 ? 0 : value;
    }

    private void moveCursorSprite() {
        // Cells are 25 px with the board origin at (16, 19). This matches the tile layer set up in
        // activate.
        this.cursor.x = (short) (16 + this.cursorX * 25);
        this.cursor.y = (short) (19 + this.cursorY * 25);

        // A null piece makes highlight throw. The exception is caught, so the cursor still moves.
        try {
            if (this.inputEnabled) {
                this.pieces[this.cursorX][this.cursorY].highlight();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the cursor highlight from the piece being left, but keeps the two hinted pieces lit.
     * If no hint is shown and a block is under the cursor, the hint test throws on the null array;
     * the exception is caught and nothing changes.
     */
    private void deselectPiece() {
        if (this.inputEnabled) {
            try {
                if (this.hintPositions == null && this.pieces[this.cursorX][this.cursorY].type != 24) {
                    this.pieces[this.cursorX][this.cursorY].unhighlight();
                    return;
                }

                // Hinted pieces stay highlighted
                if ((this.cursorX != this.hintPositions[0] || this.cursorY != this.hintPositions[1])
                        && (this.cursorX != this.hintPositions[2] || this.cursorY != this.hintPositions[3])) {
                    this.pieces[this.cursorX][this.cursorY].unhighlight();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a reshuffle. Every non-block piece commits its queued move, drops any pending move,
     * is sent off with phase -5 and state 4, and leaves the grid. fallingCount counts them, so
     * event 111 can rebuild the board when its count-down reaches 0.
     */
    private void removeAllPieces() {
        this.inputEnabled = false;

        for (int x = 7; x >= 0; --x) {
            for (int y = 7; y >= 0; --y) {
                if (this.pieces[x][y] != null && this.pieces[x][y].type != 24) {
                    ++this.fallingCount;
                    ActorSprite piece = this.pieces[x][y];
                    piece.commitQueued();
                    piece.moveRequested = false;
                    piece.direction = -1;
                    piece.setPhase((byte) -5);
                    piece.setState((byte) 4);
                    this.pieces[x][y] = null;
                }
            }
        }
    }

    /**
     * Phase -1 marks the piece for clearing. It is then counted for the goal, painted into the
     * stage layer in modes 2 and 4, and turned into a block in mode 4. Pieces already marked (phase
     * == -1) are not counted twice.
     */
    private void removePiece(ActorSprite piece) {
        if (piece.type != 24) {
            if (piece.phase != -1) {
                this.onTypeCleared(piece.type);
            }

            piece.setPhase((byte) -1);
            // The cell is found by searching the grid, so the piece must still be in pieces.
            byte x = nonNegative(this.xOf(piece));
            byte y = this.yOf(piece);
            this.markCell(x, y);
            this.convertToBlock(x, y);
        }
    }

    private void removePieceAt(byte x, byte y) {
        if (this.pieces[x][y].type != 24) {
            if (this.pieces[x][y].phase != -1) {
                this.onTypeCleared(this.pieces[x][y].type);
            }

            this.pieces[x][y].setPhase((byte) -1);
            this.markCell(x, y);
            this.convertToBlock(x, y);
        }
    }

    /**
     * Marks a cell for the line specials and sets how it flies out. resetX and resetY give a 12-px
     * push away from the special along the line, and delay is the distance in cells, so farther
     * pieces start later. In a column clear at y = 2, the piece at y = 6 gets resetY 12 and delay
     * 4. Blocks are left alone.
     */
    private void blastPieceAt(byte x, byte y, byte dx, byte dy, byte delay) {
        if (this.pieces[x][y].type != 24) {
            this.pieces[x][y].resetX = dx;
            this.pieces[x][y].resetY = dy;
            this.pieces[x][y].delay = delay;
            if (this.pieces[x][y].phase != -1) {
                this.onTypeCleared(this.pieces[x][y].type);
            }

            this.pieces[x][y].setPhase((byte) -1);
            this.markCell(x, y);
            this.convertToBlock(x, y);
        }
    }

    /**
     * Places a fresh piece at grid cell (x, y) with no fall animation. The initial fill and
     * refillColumns use it.
     */
    private void spawnPiece(byte x, byte y) {
        Stage stage = Game.instance.level;
        byte type = this.chooseSpawnType();
        ActorSprite template = (ActorSprite) stage.actorsById[type];
        this.pieces[x][y] = (ActorSprite) template.spawnClone((short) 0, (short) 0);
        this.pieces[x][y].setPosition(x, y);
    }

    /**
     * Returns the type for a new piece. When canSpawn is false, or when no draw hits, it returns a
     * normal type from ImageUtil.random(2, 8). A drawn special is blocked while three specials are
     * on the board, or four in mode 5, and every special chosen is recorded in typePresent.
     */
    private byte chooseSpawnType() {
        byte type = 0;
        choose:
        if (this.canSpawn) {
            byte specials = 0;

            for (byte t = 9; t <= 18; ++t) {
                if (this.typePresent[t]) {
                    ++specials;
                }
            }

            if (specials >= 3 + this.extraSpecials) {
                type = 0;
            } else if (this.forceBigClear) {
                this.forceBigClear = false;
                type = this.bigClearTypes[++this.bigClearIndex % this.bigClearTypes.length];
            } else {
                byte candidate = 0;
                // The rescue piece needs rescueReady and either a zero draw from random(30 -
                // spawnDelay) or a pending big match. Once chosen, it skips all the later draws. A
                // spawnDelay of 10 narrows the bound from 30 to 20.
                if (this.rescueReady && ((byte) ImageUtil.random(30 - this.spawnDelay) == 0 || this.bigMatchFlag)) {
                    if (!this.typePresent[9]) {
                        this.bigMatchFlag = false;
                        this.spawnDelay = this.spawnDelayBase;
                        this.canSpawn = false;
                        this.rescueCooldown = this.timeMax >> 3;
                        type = 9;
                        break choose;
                    }

                    candidate = 0;
                }

                // Each later draw can overwrite the candidate from an earlier one, so a big clear
                // wins when several draws hit. A candidate already on the board falls back to 0.
                if ((byte) ImageUtil.random(40 - this.spawnDelay) == 0) {
                    // Type 8 is the wild piece that matchRow and matchColumn accept in a run of
                    // any type.
                    candidate = 8;
                    if (!this.typePresent[8]) {
                        this.spawnDelay = this.spawnDelayBase;
                        this.canSpawn = false;
                    } else {
                        candidate = 0;
                    }
                }

                if ((byte) ImageUtil.random(40 - this.spawnDelay) == 0) {
                    candidate = this.clearTypes[++this.clearIndex % this.clearTypes.length];
                    // Type 13 is skipped in restricted mode by moving on to the next member of
                    // the clears.
                    if (this.restrictedMode && candidate == 13) {
                        candidate = this.clearTypes[++this.clearIndex % this.clearTypes.length];
                    }

                    if (!this.typePresent[candidate]) {
                        this.spawnDelay = this.spawnDelayBase;
                        this.canSpawn = false;
                    } else {
                        candidate = 0;
                    }
                }

                if ((byte) ImageUtil.random(50 - this.spawnDelay) == 0) {
                    candidate = this.moverTypes[++this.moverIndex % this.moverTypes.length];
                    if (!this.typePresent[candidate]) {
                        this.spawnDelay = this.spawnDelayBase;
                        this.canSpawn = false;
                    } else {
                        candidate = 0;
                    }
                }

                // This extra random call only advances the generator. Its result is unused,
                // because the big clear index is cycled instead.
                if ((byte) ImageUtil.random(60 - this.spawnDelay) == 0 && !this.restrictedMode) {
                    ImageUtil.random(this.bigClearTypes.length);
                    candidate = this.bigClearTypes[++this.bigClearIndex % this.bigClearTypes.length];
                    if (!this.typePresent[candidate]) {
                        this.spawnDelay = this.spawnDelayBase;
                        this.canSpawn = false;
                    } else {
                        candidate = 0;
                    }
                }

                type = candidate;
            }
        }

        // Only a type that came from the special branches is recorded in typePresent. Normal types
        // are never tracked.
        byte result = type;
        if (type == 0) {
            result = (byte) ImageUtil.random(2, 8);
        } else {
            this.typePresent[result] = true;
        }

        return result;
    }

    /**
     * Fills every empty non-block cell with spawnPiece, bottom-up and with no animation. canSpawn
     * is reset to allowSpecials for each column; the reshuffle passes false, so its refill holds
     * no specials.
     */
    private void refillColumns(boolean allowSpecials) {
        for (byte x = 0; x < 8; ++x) {
            this.canSpawn = allowSpecials;

            for (byte y = 7; y >= 0; --y) {
                if (this.pieces[x][y] == null && this.cellMap[y][x] != 7) {
                    this.spawnPiece(x, y);
                }
            }
        }
    }

    /**
     * Finds runs of three or more along the given y, in pieces of this type or wild pieces (type
     * 8), and marks them for removal. Blocks and types that Game.isEnemyType reports never match.
     */
    private boolean matchRow(byte y, byte type) {
        if (type == 24) {
            return false;
        } else if (Game.isEnemyType(type)) {
            return false;
        } else {
            boolean matched = false;
            byte run = 0;
            // A null cell is skipped without ending the run, so pieces on both sides of an empty
            // cell can form one run. A run ends only at a piece of another type or at the end of
            // the line. For types 3, 3, 8, 3, 5 and type 3, the run of four is cleared when the 5
            // is reached.
            ActorSprite[] runPieces = new ActorSprite[8];

            for (int x = 0; x < 8; ++x) {
                if (this.pieces[x][y] != null) {
                    if (this.pieces[x][y].type == type || this.pieces[x][y].type == 8) {
                        runPieces[run++] = this.pieces[x][y];
                    } else {
                        if (run >= 3) {
                            matched = true;
                            // matchedPieces is not reset here, so it adds up across the row and
                            // column calls of one swap.
                            matchedPieces += run;

                            for (byte i = 0; i < run; ++i) {
                                if (runPieces[i].type != 8) {
                                    lastMatchType = runPieces[i].type;
                                }

                                this.removePiece(runPieces[i]);
                            }
                        }

                        run = 0;
                    }
                }
            }

            // Runs that reach the last cell are handled after the loop, since no other piece ends
            // them.
            if (run >= 3) {
                matched = true;
                matchedPieces += run;

                for (byte i = 0; i < run; ++i) {
                    if (runPieces[i].type != 8) {
                        lastMatchType = runPieces[i].type;
                    }

                    this.removePiece(runPieces[i]);
                }
            }

            return matched;
        }
    }

    /**
     * The same as matchRow, but along the given x.
     */
    private boolean matchColumn(byte x, byte type) {
        if (type == 24) {
            return false;
        } else if (Game.isEnemyType(type)) {
            return false;
        } else {
            boolean matched = false;
            byte run = 0;
            ActorSprite[] runPieces = new ActorSprite[8];

            for (int y = 0; y < 8; ++y) {
                if (this.pieces[x][y] != null) {
                    if (this.pieces[x][y].type == type || this.pieces[x][y].type == 8) {
                        runPieces[run++] = this.pieces[x][y];
                    } else {
                        if (run >= 3) {
                            matched = true;
                            matchedPieces += run;

                            for (byte i = 0; i < run; ++i) {
                                if (runPieces[i].type != 8) {
                                    lastMatchType = runPieces[i].type;
                                }

                                this.removePiece(runPieces[i]);
                            }
                        }

                        run = 0;
                    }
                }
            }

            if (run >= 3) {
                matched = true;
                matchedPieces += run;

                for (byte i = 0; i < run; ++i) {
                    if (runPieces[i].type != 8) {
                        lastMatchType = runPieces[i].type;
                    }

                    this.removePiece(runPieces[i]);
                }
            }

            return matched;
        }
    }

    /**
     * The type's present flag is cleared so another piece of that type may spawn. Goal progress
     * counts only when goalType is set or the mode is 3, and never in the reshuffle (mode 0).
     */
    private void onTypeCleared(byte type) {
        this.typePresent[type] = false;
        if (this.goalType == 0 || this.mode == 0) {
            if (this.mode != 3) {
                return;
            }
        }

        if (type == this.goalType) {
            ++this.goalProgress;
        }
    }

    /**
     * In modes 2 and 4, paints the layer tile of the cleared cell as 6. filledCells counts a cell
     * only the first time it is painted, so clearing the same cell again adds nothing.
     */
    private void markCell(byte x, byte y) {
        if (this.mode == 2 || this.mode == 4) {
            if (Game.instance.level.getLayerData()[y][x] != 6) {
                Game.instance.level.getLayerData()[y][x] = 6;
                ++this.filledCells;
            }
        }
    }

    private void convertToBlock(byte x, byte y) {
        if (this.mode != 4) {
            return;
        }
        // A cleared target cell turns into a fixed block
        if (this.cellMap[y][x] == 111) {
            // The marked piece leaves the stage at once and a block takes its place, starting in
            // state 1 and not static. It waits in newBlocks until event 100 settles it. Each
            // conversion counts toward placedCount.
            Game.instance.level.removeActor(this.pieces[x][y]);
            this.cellMap[y][x] = 7;
            ActorSprite block = (ActorSprite) Game.instance.level.actorsById[24];
            short blockX = (short) (16 + x * 25 + (25 - block.width >> 1));
            short blockY = (short) (19 + y * 25 + (25 - block.height >> 1));
            this.pieces[x][y] = (ActorSprite) block.spawnClone(blockX, blockY);
            this.pieces[x][y].setState((byte) 1);
            this.pieces[x][y].isStatic = false;
            this.pieces[x][y].isSpawned = true;
            this.newBlocks.addElement(this.pieces[x][y]);
            ++this.pendingBlocks;
            ++this.placedCount;
            Item effect = (Item) Game.instance.level.actorsById[30].spawnClone((short) (16 + x * 25), (short) (19 + y * 25));
            effect.setState((byte) 1);
            effect.oneShot = true;
        }
    }

    /**
     * Runs row and column checks from every cell. It also returns true if any piece is already
     * marked (phase == -1), even without a new line.
     */
    private boolean matchAll() {
        // Null cells throw on piece.type, and the exception skips them. Every cell rescans its
        // whole row and column for its own type, so the same line is checked many times; the phase
        // check in removePiece keeps repeat hits from being counted twice.
        boolean matched = false;

        for (byte x = 0; x < 8; ++x) {
            for (byte y = 0; y < 8; ++y) {
                ActorSprite piece = this.pieces[x][y];

                try {
                    if (piece.type != 24) {
                        matched |= this.matchColumn(x, piece.type);
                        matched |= this.matchRow(y, piece.type);
                        matched |= piece.phase == -1;
                    }
                } catch (Exception e) {
                }
            }
        }

        return matched;
    }

    /**
     * Fires the special at (x, y). target is the type of the piece it was swapped with, and only
     * the colour clear (15) reads it. Returns false when the special does nothing: 15 against an
     * enemy type or a wild piece, 17 on a vertical swap and 16 on a horizontal one. Every other
     * path returns true. The cells that each effect touches are added to pendingMoves.
     */
    private boolean activateSpecial(byte x, byte y, short special, short target) {
        // The special is used up, so its type may spawn again.
        this.typePresent[special] = false;
        if (special == 11) {
            for (byte i = 0; i < 8; ++i) {
                // Type 11 clears column x: cells above the special fly up and cells below fly
                // down. The special's own cell is cleared at once and taken back out of
                // pendingMoves, which leaves 7 for an eight-cell column.
                this.blastPieceAt(x, i, (byte) 0, i <= y ? (byte) -12 : (byte) 12, (byte) Math.abs(y - i));
                ++this.pendingMoves;
            }

            if (this.pieces[x][y].type != 24) {
                this.pieces[x][y].setPhase((byte) -1);
                this.pieces[x][y].clear();
                --this.pendingMoves;
            }
        } else if (special == 10) {
            // Type 10 does the same along row y, with cells to the left flying left.
            for (byte i = 0; i < 8; ++i) {
                this.blastPieceAt(i, y, i <= x ? (byte) -12 : (byte) 12, (byte) 0, (byte) Math.abs(x - i));
                ++this.pendingMoves;
            }

            if (this.pieces[x][y].type != 24) {
                this.pieces[x][y].setPhase((byte) -1);
                this.pieces[x][y].clear();
                --this.pendingMoves;
            }
        } else if (special == 12) {
            // Type 12 clears both lines. The centre is blasted twice: the second call resets its
            // fly-out, but it skips onTypeCleared because the phase is already -1. pendingMoves
            // gains 16, less one for the centre, giving 15.
            for (byte i = 0; i < 8; ++i) {
                this.blastPieceAt(x, i, (byte) 0, i <= y ? (byte) -12 : (byte) 12, (byte) Math.abs(y - i));
                this.blastPieceAt(i, y, i <= x ? (byte) -12 : (byte) 12, (byte) 0, (byte) Math.abs(x - i));
                this.pendingMoves += 2;
            }

            if (this.pieces[x][y].type != 24) {
                this.pieces[x][y].setPhase((byte) -1);
                this.pieces[x][y].clear();
                --this.pendingMoves;
            }
        } else if (special == 13) {
            // Type 13 clears the 3 × 3 square. Off-board cells throw inside removePieceAt and are
            // caught before pendingMoves is raised, so a special in a board corner adds 4 rather
            // than 9. applyBlast then pushes the surrounding pieces outward.
            for (byte dx = -1; dx <= 1; ++dx) {
                for (byte dy = -1; dy <= 1; ++dy) {
                    try {
                        this.removePieceAt((byte) (x + dx), (byte) (y + dy));
                        ++this.pendingMoves;
                    } catch (Exception e) {
                    }
                }
            }

            this.applyBlast(x, y, (byte) 1, (byte) 1);
        } else if (special == 14) {
            // Type 14 clears the 5 × 5 square the same way; a special in a corner adds 9.
            for (int dx = -2; dx <= 2; ++dx) {
                for (int dy = -2; dy <= 2; ++dy) {
                    try {
                        this.removePieceAt((byte) (x + dx), (byte) (y + dy));
                        ++this.pendingMoves;
                    } catch (Exception e) {
                    }
                }
            }

            this.applyBlast(x, y, (byte) 1, (byte) 1);
        } else if (special == 9) {
            // Rescue piece. The order matters: gravityDrop reads the -1 phase to give the pieces
            // above their fall distances, and the cell is emptied before event 88 calls
            // fallPieces, so the column can drop into it.
            Game.vibrate();
            this.pieces[x][y].setPhase((byte) -1);
            this.gravityDrop();
            this.markCell(x, y);
            this.convertToBlock(x, y);
            spawnSparkles(this.pieces[x][y].x, this.pieces[x][y].y, (byte) 4);
            Game.instance.level.removeActor(this.pieces[x][y]);
            this.pieces[x][y] = null;
            this.onEvent((byte) 88, null, null);
            ++this.pendingMoves;
        } else if (special == 15) {
            // Colour clear: every piece of the target type, except the one at lastCursorX,
            // lastCursorY, is removed. Each removed piece gets one or two lightning bolts from the
            // special's centre to its own.
            if (Game.isEnemyType((byte) target) || target == 8) {
                return false;
            }

            this.lineCount = 0;

            for (byte px = 0; px < 8; ++px) {
                for (byte py = 0; py < 8; ++py) {
                    if (this.pieces[px][py].type == target && (this.lastCursorX != px || this.lastCursorY != py)) {
                        this.removePieceAt(px, py);
                        ++this.pendingMoves;
                        short fromX = (short) (this.pieces[x][y].x + (this.pieces[x][y].width >> 1));
                        short fromY = (short) (this.pieces[x][y].y + (this.pieces[x][y].height >> 1));
                        short toX = (short) (this.pieces[px][py].x + (this.pieces[px][py].width >> 1));
                        short toY = (short) (this.pieces[px][py].y + (this.pieces[px][py].height >> 1));
                        int distX = toX - fromX;
                        int distY = toY - fromY;
                        int stepX = distX > 0 ? 1 : -1;
                        int stepY = distY > 0 ? 1 : -1;
                        int bolts = ImageUtil.random(2) + 1;

                        // Each bolt is a jagged line of six points from the source to the target
                        for (int bolt = 0; bolt < bolts; ++bolt) {
                            this.lineXs[this.lineCount][0] = fromX;
                            this.lineYs[this.lineCount][0] = fromY;

                            for (int k = 1; k < 5; ++k) {
                                // Each inner point steps toward the target by a random amount of
                                // up to a quarter of the total distance on each axis. With distX
                                // 100, each x step is random(25). The last point is pinned to the
                                // target.
                                this.lineXs[this.lineCount][k] = (short) (this.lineXs[this.lineCount][k - 1] + ImageUtil.random(Math.abs(distX >> 2)) * stepX);
                                this.lineYs[this.lineCount][k] = (short) (this.lineYs[this.lineCount][k - 1] + ImageUtil.random(Math.abs(distY >> 2)) * stepY);
                            }

                            this.lineXs[this.lineCount][5] = toX;
                            this.lineYs[this.lineCount][5] = toY;
                            this.lineColors[this.lineCount] = this.lineColorPalette[target - 2][ImageUtil.random(3)];
                            ++this.lineCount;
                        }

                        this.animStep = 0;
                        this.animating = true;
                    }
                }
            }

            // The special itself is cleared last.
            this.removePieceAt(x, y);
            ++this.pendingMoves;
        } else if (special == 18) {
            // Ring turn. The special becomes a random normal piece in place. Each of the four
            // rings then moves one step into a fresh array, rings 0 and 2 counterclockwise and
            // rings 1 and 3 clockwise, and blocks keep their cells. pendingAnimations counts the
            // moving pieces for event 66.
            Game.vibrate();
            this.pendingAnimations = 0;
            this.pieces[x][y].type = (byte) ImageUtil.random(2, 8);
            this.pieces[x][y].setPosition(x, y);
            ActorSprite[] [] rotated = new ActorSprite[8][8];
            this.settleRing((byte) 0, false, rotated);
            this.settleRing((byte) 1, true, rotated);
            this.settleRing((byte) 2, false, rotated);
            this.settleRing((byte) 3, true, rotated);
            this.pieces = rotated;
        } else if (special == 17) {
            // Type 17 swaps column x with the next column in the swap direction, one row at a
            // time, after the special turns into a random normal piece so that it moves with its
            // column. A block stays put: when only one cell of a pair is a block, the other piece
            // is removed rather than moved. A pair that runs off the board throws and is skipped.
            Game.vibrate();
            this.pendingAnimations = 0;
            if (this.moveDx == 0) {
                return false;
            }

            this.pieces[x][y].type = (byte) ImageUtil.random(2, 8);
            this.pieces[x][y].setPosition(x, y);

            for (byte row = 0; row < 8; ++row) {
                try {
                    ActorSprite piece = this.pieces[x][row];
                    if (this.isBlocked(x, row)) {
                        if (!this.isBlocked((byte) (x + this.moveDx), row)) {
                            this.removePieceAt((byte) (x + this.moveDx), row);
                        }
                    } else if (this.isBlocked((byte) (x + this.moveDx), row)) {
                        this.removePiece(piece);
                    } else {
                        piece.setPhase((byte) -3);
                        piece.startMove(this.moveDirection);
                        this.pieces[x + this.moveDx][row].setPhase((byte) -3);
                        this.pieces[x + this.moveDx][row].startMove((byte) (-this.moveDirection));
                        this.pieces[x][row] = this.pieces[x + this.moveDx][row];
                        this.pieces[x + this.moveDx][row] = piece;
                        this.pendingAnimations += 2;
                    }
                } catch (Exception e) {
                }
            }
        } else if (special == 16) {
            // Type 16 is the same along row y, using moveDy to find the neighbouring row.
            Game.vibrate();
            this.pendingAnimations = 0;
            if (this.moveDy == 0) {
                return false;
            }

            this.pieces[x][y].type = (byte) ImageUtil.random(2, 8);
            this.pieces[x][y].setPosition(x, y);

            for (byte col = 0; col < 8; ++col) {
                try {
                    ActorSprite piece = this.pieces[col][y];
                    if (this.isBlocked(col, y)) {
                        if (!this.isBlocked(col, (byte) (y + this.moveDy))) {
                            this.removePieceAt(col, (byte) (y + this.moveDy));
                        }
                    } else if (this.isBlocked(col, (byte) (y + this.moveDy))) {
                        this.removePiece(piece);
                    } else {
                        piece.setPhase((byte) -3);
                        piece.startMove(this.moveDirection);
                        this.pieces[col][y + this.moveDy].setPhase((byte) -3);
                        this.pieces[col][y + this.moveDy].startMove((byte) (-this.moveDirection));
                        this.pieces[col][y] = this.pieces[col][y + this.moveDy];
                        this.pieces[col][y + this.moveDy] = piece;
                        this.pendingAnimations += 2;
                    }
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * Visits each cell of the ring once, in this order: the top row from the left, the left column
     * from the bottom, the right column from the top and the bottom row from the right. That is 4
     * × (7 − 2 × ring) cells, 28 for ring 0 and 4 for ring 3.
     */
    private void settleRing(byte ring, boolean alternate, ActorSprite[][] target) {
        byte last = (byte) (8 - ring - 1);
        byte[][] table = alternate ? this.shiftTableAlt : this.shiftTable;

        for (byte i = ring; i < 8 - ring - 1; ++i) {
            this.settlePiece(i, ring, target, table);
        }

        for (byte i = last; i >= ring + 1; --i) {
            this.settlePiece(ring, i, target, table);
        }

        for (byte i = ring; i < 8 - ring - 1; ++i) {
            this.settlePiece(last, i, target, table);
        }

        for (byte i = last; i >= ring + 1; --i) {
            this.settlePiece(i, last, target, table);
        }
    }

    /**
     * Moves the piece at (x, y) one step along the table, jumping over blocked cells: from each
     * block it keeps following the table until it reaches a free cell. The piece is set on the
     * last cell before that step and animated one step from there. If a block sits to the left of
     * a piece on the top row, the piece is set on the block's cell and moves one more step left.
     * Blocks themselves are copied unchanged.
     */
    private void settlePiece(byte x, byte y, ActorSprite[][] target, byte[][] table) {
        if (this.isBlocked(x, y)) {
            target[x][y] = this.pieces[x][y];
            return;
        }

        byte curX = x;
        byte curY = y;
        byte nextX;
        byte nextY;
        // Follow the shift directions past any blocked cells
        while (true) {
            byte direction = table[curY][curX];
            // Direction 2 moves to x + 1, -2 to x - 1, 1 to y - 1 and -1 to y + 1.
            nextX = direction == -2 ? (byte) (curX - 1) : (direction == 2 ? (byte) (curX + 1) : curX);
            nextY = direction == 1 ? (byte) (curY - 1) : (direction == -1 ? (byte) (curY + 1) : curY);
            if (!this.isBlocked(nextX, nextY)) {
                break;
            }

            curX = nextX;
            curY = nextY;
        }

        ActorSprite piece = this.pieces[x][y];
        target[nextX][nextY] = piece;
        if (table[curY][curX] != 0) {
            ++this.pendingAnimations;
            piece.setPosition(curX, curY);
            piece.setPhase((byte) -3);
            piece.startMove(table[curY][curX]);
        }
    }

    /**
     * Animates the bolts over 13 frames. Frames 0–2 draw the first segment, 3–4 the first three,
     * 5–6 all five, 7–8 only the last three and 9–10 only the last one, so each bolt grows from
     * the special and then shrinks toward the target. Frame 11 draws nothing and frame 12 ends the
     * animation.
     */
    private void drawLines(Graphics g) {
        if (this.animStep <= 2) {
            for (int i = 0; i < this.lineCount; ++i) {
                g.setColor(this.lineColors[i]);
                short x = this.lineXs[i][0];
                short y = this.lineYs[i][0];

                for (int k = 1; k < 2; ++k) {
                    g.drawLine(x, y, this.lineXs[i][k], this.lineYs[i][k]);
                    x = this.lineXs[i][k];
                    y = this.lineYs[i][k];
                }
            }

            ++this.animStep;
        } else if (this.animStep <= 4) {
            for (int i = 0; i < this.lineCount; ++i) {
                g.setColor(this.lineColors[i]);
                short x = this.lineXs[i][0];
                short y = this.lineYs[i][0];

                for (int k = 1; k < 4; ++k) {
                    g.drawLine(x, y, this.lineXs[i][k], this.lineYs[i][k]);
                    x = this.lineXs[i][k];
                    y = this.lineYs[i][k];
                }
            }

            ++this.animStep;
        } else if (this.animStep <= 6) {
            for (int i = 0; i < this.lineCount; ++i) {
                g.setColor(this.lineColors[i]);
                short x = this.lineXs[i][0];
                short y = this.lineYs[i][0];

                for (int k = 1; k < 6; ++k) {
                    g.drawLine(x, y, this.lineXs[i][k], this.lineYs[i][k]);
                    x = this.lineXs[i][k];
                    y = this.lineYs[i][k];
                }
            }

            ++this.animStep;
        } else if (this.animStep <= 8) {
            for (int i = 0; i < this.lineCount; ++i) {
                g.setColor(this.lineColors[i]);
                short x = this.lineXs[i][2];
                short y = this.lineYs[i][2];

                for (int k = 3; k < 6; ++k) {
                    g.drawLine(x, y, this.lineXs[i][k], this.lineYs[i][k]);
                    x = this.lineXs[i][k];
                    y = this.lineYs[i][k];
                }
            }

            ++this.animStep;
        } else if (this.animStep <= 10) {
            for (int i = 0; i < this.lineCount; ++i) {
                g.setColor(this.lineColors[i]);
                short x = this.lineXs[i][4];
                short y = this.lineYs[i][4];

                for (int k = 5; k < 6; ++k) {
                    g.drawLine(x, y, this.lineXs[i][k], this.lineYs[i][k]);
                    x = this.lineXs[i][k];
                    y = this.lineYs[i][k];
                }
            }

            ++this.animStep;
        } else if (this.animStep == 12) {
            this.animating = false;
        } else {
            ++this.animStep;
        }
    }

    /**
     * Sets each piece's phase to the number of cells it must fall, working up each column. gaps is
     * a queue holding the rows of marked pieces and of pieces that will move, and each moving
     * piece falls to the oldest unused entry. With rows 7 and 6 marked, the piece at row 5 gets 7
     * - 5 = 2 and the one at row 4 gets 6 - 4 = 2. Blocks and empty cells add no entry.
     */
    private void gravityDrop() {
        for (int x = 0; x < 8; ++x) {
            byte[] gaps = new byte[8];
            byte writeIndex = 0;
            byte readIndex = 0;
            boolean gapFound = false;

            for (byte y = 7; y >= 0; --y) {
                if (this.pieces[x][y] != null) {
                    ActorSprite piece = this.pieces[x][y];
                    if (piece.phase == -1) {
                        gaps[writeIndex++] = y;
                        gapFound = true;
                    } else if (this.pieces[x][y].type != 24 && gapFound) {
                        byte distance = (byte) (gaps[readIndex++] - y);
                        gaps[writeIndex++] = y;
                        this.pieces[x][y].setPhase(distance);
                    }
                }
            }
        }
    }

    /**
     * Removes every marked piece with its clear animation and scores it. chain gains 2 per piece
     * plus (removed − pendingMoves / 2) × removed / 3, in integer arithmetic. For 8 pieces after a
     * column clear with pendingMoves 7, that is 16 + (8 − 3) × 8 / 3 = 16 + 13 = 29. A large
     * pendingMoves makes the second term negative.
     */
    private void clearMarked() {
        this.removedCount = 0;

        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                if (this.pieces[x][y] != null && this.pieces[x][y].phase == -1) {
                    ++this.removedCount;
                    this.pieces[x][y].clear();
                    this.pieces[x][y] = null;
                }
            }
        }

        if (this.removedCount > 0) {
            Game.vibrate();
        }

        this.chain += (this.removedCount << 1) + (this.removedCount - (this.pendingMoves >> 1)) * this.removedCount / 3;
    }

    /**
     * Takes marked pieces off the stage at once, with no animation and no scoring. The initial
     * fill and the reshuffle use it.
     */
    private void removeMarked() {
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                if (this.pieces[x][y] != null && this.pieces[x][y].phase == -1) {
                    Game.instance.level.removeActor(this.pieces[x][y]);
                    this.pieces[x][y] = null;
                }
            }
        }
    }

    /**
     * Moves each piece that has a fall distance down in the grid and starts its animation. Because
     * the scan runs bottom-up, the pieces below have already been handled, so the target cell is
     * free. If nothing falls, fallingCount is set to 1 and event 33 is sent directly, so the
     * refill step still runs.
     */
    private void fallPieces() {
        this.fallingCount = 0;

        for (int x = 7; x >= 0; --x) {
            for (int y = 7; y >= 0; --y) {
                if (this.pieces[x][y] != null) {
                    byte fall = this.pieces[x][y].phase;
                    if (fall >= 1) {
                        ++this.fallingCount;
                        this.pieces[x][y + fall] = this.pieces[x][y];
                        this.pieces[x][y].startMove((byte) -1);
                        this.pieces[x][y] = null;
                    }
                }
            }
        }

        if (this.fallingCount == 0) {
            this.fallingCount = 1;
            this.onEvent((byte) 33, null, null);
        }
    }

    /**
     * Starts a swap of the selected piece with its neighbour at (dx, dy). A block on either side
     * cancels the swap and ends the turn through event 55. A special that fires here replaces the
     * swap. Otherwise both pieces start moving and the grid is updated before the animation ends,
     * so event 11 sees the new cells. When the swap goes ahead, the cursor follows the selected
     * piece.
     */
    private void queueSwap(int dx, int dy, byte direction) {
        this.inputEnabled = false;
        this.moveDx = dx;
        this.moveDy = dy;
        this.moveDirection = direction;
        boolean activated = false;
        this.swapPair[0] = this.selectedPiece;
        this.swapPair[1] = this.pieces[this.cursorX + dx][this.cursorY + dy];
        if (this.swapPair[0].type != 24 && this.swapPair[1].type != 24) {
            if (Game.isSpecialType(this.swapPair[0].type)) {
                activated |= this.activateSpecial(this.cursorX, this.cursorY, this.swapPair[0].type, (short) 0);
            }

            if (!activated) {
                this.swapTicks = 2;
                this.selectedPiece.startMove(direction);
                this.pieces[this.cursorX + dx][this.cursorY + dy].startMove((byte) (-direction));
                this.pieces[this.cursorX][this.cursorY] = this.pieces[this.cursorX + dx][this.cursorY + dy];
                this.pieces[this.cursorX + dx][this.cursorY + dy] = this.selectedPiece;
            }

            this.cursorX = (byte) (this.cursorX + dx);
            this.cursorY = (byte) (this.cursorY + dy);
            this.lastCursorX = this.cursorX;
            this.lastCursorY = this.cursorY;
        } else {
            this.selectedPiece.setState((byte) 0);
            this.onEvent((byte) 55, null, null);
        }
    }

    /**
     * With a piece selected and input enabled, an arrow swaps that piece toward its side if it
     * stays on the board. Otherwise the arrow moves the cursor, wrapping at the edges and skipping
     * blocked cells. Each key acts only when its press count is 0, so a held key does not repeat.
     */
    public final synchronized void handleKey(KeyEvent keys) {
        if (keys.isUp() && keys.upPressCount() == 0) {
            if (this.selectionActive && this.inputEnabled) {
                if (this.cursorY - 1 >= 0) {
                    this.queueSwap(0, -1, (byte) 1);
                }
            } else {
                this.deselectPiece();
                // Wraps from row 0 to row 7. The loop below then steps further up past any block.
                byte next = (byte) (this.cursorY + (this.cursorY - 1 == -1 ? 7 : -1));
                while (this.isBlocked(this.cursorX, next)) {
                    if (--next < 0) {
                        next = 7;
                    }
                }

                this.cursorY = next;
            }

            this.moveCursorSprite();
        } else if (keys.isDown() && keys.downPressCount() == 0) {
            if (this.selectionActive && this.inputEnabled) {
                if (this.cursorY + 1 < 8) {
                    this.queueSwap(0, 1, (byte) -1);
                }
            } else {
                this.deselectPiece();
                byte next = (byte) (this.cursorY + (this.cursorY + 1 == 8 ? -7 : 1));
                while (this.isBlocked(this.cursorX, next)) {
                    if (++next > 7) {
                        next = 0;
                    }
                }

                this.cursorY = next;
            }

            this.moveCursorSprite();
        } else if (keys.isLeft() && keys.leftPressCount() == 0) {
            if (this.selectionActive && this.inputEnabled) {
                if (this.cursorX - 1 >= 0) {
                    this.queueSwap(-1, 0, (byte) -2);
                }
            } else {
                this.deselectPiece();
                byte next = (byte) (this.cursorX + (this.cursorX - 1 == -1 ? 7 : -1));
                while (this.isBlocked(next, this.cursorY)) {
                    if (--next < 0) {
                        next = 7;
                    }
                }

                this.cursorX = next;
            }

            this.moveCursorSprite();
        } else if (keys.isRight() && keys.rightPressCount() == 0) {
            if (this.selectionActive && this.inputEnabled) {
                if (this.cursorX + 1 < 8) {
                    this.queueSwap(1, 0, (byte) 2);
                }
            } else {
                this.deselectPiece();
                byte next = (byte) (this.cursorX + (this.cursorX + 1 == 8 ? -7 : 1));
                while (this.isBlocked(next, this.cursorY)) {
                    if (++next > 7) {
                        next = 0;
                    }
                }

                this.cursorX = next;
            }

            this.moveCursorSprite();
        } else {
            if (!this.inputEnabled) {
                return;
            }

            // Fire picks the piece under the cursor, or drops the current selection. Types 9 and
            // 18 fire at once instead of being selected, since they need no partner.
            if (keys.isFire() && keys.firePressCount() == 0) {
                if (!this.selectionActive) {
                    if (this.pieces[this.cursorX][this.cursorY].type != 24) {
                        this.selectedPiece = this.pieces[this.cursorX][this.cursorY];
                        this.selectionActive = true;
                        if (this.selectedPiece.type != 9 && this.selectedPiece.type != 18) {
                            this.selectedPiece.setState((byte) 2);
                        } else {
                            this.inputEnabled = false;
                            this.selectionActive = false;
                            this.activateSpecial(this.cursorX, this.cursorY, this.selectedPiece.type, (short) 0);
                            this.selectedPiece = null;
                        }
                    }
                } else {
                    this.selectedPiece.setState((byte) 0);
                    this.selectedPiece = null;
                    this.selectionActive = false;
                }
            } else if (keys.pressed[2] && keys.pressCount[2] == 0 || keys.pressed[1] && keys.pressCount[1] == 0) {
                postEvent(this.mode == 5 ? (byte) 4 : (byte) 3);
            }
        }
    }

    /**
     * Sends event 3 to the stage dialog with the value boxed in a Byte.
     */
    private static void postEvent(byte value) {
        Game.instance.level.dialog.onEvent((byte) 3, null, new Byte(value));
    }

    // True when the cell holds a fixed block (type 24)
    private boolean isBlocked(byte x, byte y) {
        boolean blocked = false;

        try {
            blocked = this.pieces[x][y].type == 24;
        } catch (Exception e) {
        }

        return blocked;
    }

    /**
     * Queues an outward push for each resting piece (phase 0) around the 2 × 2 block whose
     * top-left cell is (centerX, centerY). The eight regions do not overlap. The bands beside the
     * block move straight away (1 up, -1 down, 2 right, -2 left), and the corners take 3, 4, -3 or
     * -4. The amount passed to queueMove is the cell distance from the block's edge; width and
     * height are not read, and null cells throw and are skipped.
     */
    private void applyBlast(short centerX, short centerY, byte width, byte height) {
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                ActorSprite piece = this.pieces[x][y];

                try {
                    if (piece.phase == 0) {
                        if (x < centerX && y < centerY) {
                            piece.queueMove((byte) 3, Math.abs(centerX - x));
                        } else if (x < centerX && y >= centerY && y <= centerY + 1) {
                            piece.queueMove((byte) -2, Math.abs(centerX - x));
                        } else if (x > centerX + 1 && y >= centerY && y <= centerY + 1) {
                            piece.queueMove((byte) 2, Math.abs(centerX + 1 - x));
                        } else if (y < centerY && x >= centerX && x <= centerX + 1) {
                            piece.queueMove((byte) 1, Math.abs(centerY - y));
                        }

                        if (x > centerX + 1 && y < centerY) {
                            piece.queueMove((byte) 4, Math.abs(centerX + 1 - x));
                        } else if (x < centerX && y > centerY + 1) {
                            piece.queueMove((byte) -4, Math.abs(centerX - x));
                        } else if (y > centerY + 1 && x >= centerX && x <= centerX + 1) {
                            piece.queueMove((byte) -1, Math.abs(centerY + 1 - y));
                        } else if (x > centerX + 1 && y > centerY + 1) {
                            piece.queueMove((byte) -3, Math.abs(centerX + 1 - x));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Central state machine driven by sprites and the dialog. A turn runs from 11 (swap finished)
     * through the match and clearMarked, then 22 per removed piece, then fallPieces, 33 per landed
     * piece and the refill, then 44 (cascade check) and finally 55 (end of turn). Specials join
     * through 66, 88 and 44, and a reshuffle runs through 104 and 111.
     */
    public final synchronized void onEvent(byte event, Sprite sprite, Object data) {
        if (event == 11) {
            if (--this.swapTicks == 0) {
                boolean special = false;
                boolean matched = false;
                byte x = nonNegative(this.xOf(this.swapPair[0]));
                byte y = this.yOf(this.swapPair[0]);
                byte type = this.swapPair[0].type;
                // A bonus type fires its special against its partner's type, and a wild piece
                // triggers a full scan because it can join any colour. Otherwise, runs through the
                // piece's new cell are matched.
                if (Game.isBonusType(type)) {
                    special |= this.activateSpecial(x, y, type, this.swapPair[1].type);
                } else if (type == 8) {
                    special |= this.matchAll();
                } else {
                    this.matchedPieces = 0;
                    matched = matched | this.matchColumn(x, type) | this.matchRow(y, type);
                    if (this.matchedPieces > 5) {
                        this.bigMatchFlag = true;
                    }
                }

                // The partner is matched from its new cell as well, since a swap can complete a
                // line on either side.
                byte otherX = nonNegative(this.xOf(this.swapPair[1]));
                byte otherY = this.yOf(this.swapPair[1]);
                byte otherType = this.swapPair[1].type;
                if (otherType == 8) {
                    special |= this.matchAll();
                } else {
                    matched = matched | this.matchColumn(otherX, otherType) | this.matchRow(otherY, otherType);
                }

                if (special) {
                    this.onEvent((byte) 44, null, null);
                } else if (matched) {
                    // A successful swap makes the current hint obsolete, so its highlight is
                    // dropped.
                    if (this.hintPositions != null) {
                        this.pieces[this.hintPositions[0]][this.hintPositions[1]].setState((byte) 0);
                        this.pieces[this.hintPositions[2]][this.hintPositions[3]].setState((byte) 0);
                        this.hintPositions = null;
                    }

                    ++this.comboCount;
                    this.gravityDrop();
                    this.clearMarked();
                } else {
                    // No match: swap the two pieces back
                    this.skipNextTurn = true;
                    this.swapPair[0].reverse();
                    this.swapPair[1].reverse();
                    // queueSwap has already swapped the grid, so it is swapped back here between
                    // lastCursor, the selected piece's new cell, and the cell moveDx, moveDy
                    // behind it.
                    ActorSprite swapped = this.pieces[this.lastCursorX][this.lastCursorY];
                    this.pieces[this.lastCursorX][this.lastCursorY] = this.pieces[this.lastCursorX - this.moveDx][this.lastCursorY - this.moveDy];
                    this.pieces[this.lastCursorX - this.moveDx][this.lastCursorY - this.moveDy] = swapped;
                }
            }
        } else if (event == 22) {
            // On the last removal, the piece's position is kept for the combo popup and the fall
            // starts.
            if (--this.removedCount == 0) {
                this.lastTargetX = sprite.x;
                this.lastTargetY = sprite.y;
                this.fallPieces();
                spawnSparkles(sprite.x, sprite.y, (byte) 1);
                return;
            }

            if (--this.sparkleDelay == 0) {
                spawnSparkles(sprite.x, sprite.y, (byte) 1);
                this.sparkleDelay = 1;
            }
        } else if (event == 88) {
            this.timeLeft += this.timeMax >> 2;
            if (this.timeLeft > this.timeMax) {
                this.timeLeft = this.timeMax;
            }

            this.barHidden = true;
            Stage stage = Game.instance.level;
            Item effect = (Item) stage.actorsById[33].spawnClone((short) 230, (short) 161);
            effect.setState((byte) 1);
            effect.oneShot = true;
            this.fallPieces();
        } else if (event == 99) {
            this.barHidden = false;
        } else if (event == 33) {
            // A piece landed. Resting pieces in its column get a queued downward move, each one
            // step later than the one above it, starting from the top.
            byte column = this.xOf(sprite);
            if (column != -1) {
                byte order = 0;

                for (int y = 0; y < 8; ++y) {
                    ActorSprite piece = this.pieces[column][y];

                    try {
                        if (piece.phase == 0 && piece.state == 0) {
                            piece.queueMove((byte) -1, order++);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (--this.fallingCount == 0) {
                Game.instance.level.clipEnabled = false;
                boolean spawned = false;
                // canSpawn is set once for the whole refill, not per column as in refillColumns,
                // so a special chosen by a draw stops further drawn specials until the next
                // refill.
                this.canSpawn = true;

                for (byte x = 0; x < 8; ++x) {
                    byte gap = 0;

                    for (byte y = 7; y >= 0; --y) {
                        if (this.pieces[x][y] == null && this.cellMap[y][x] != 7) {
                            Game.instance.level.clipEnabled = true;
                            // gap is the lowest empty row of the column. With rows 0–3 empty, gap
                            // is 3: the piece for row 3 starts at y = 19 − 25 = −6, one cell above
                            // the board, with a fall of 4, and the one for row 2 starts at −31
                            // with the same fall.
                            gap = gap == 0 ? y : gap;
                            spawned = true;
                            // New pieces start above the board and fall into place
                            short startY = (short) (19 - 25 * (gap - y + 1));
                            Stage stage = Game.instance.level;
                            byte type = this.chooseSpawnType();
                            ActorSprite template = (ActorSprite) stage.actorsById[type];
                            short spawnX = (short) (16 + x * 25 + (25 - template.width >> 1));
                            short spawnY = (short) (startY + (25 - template.height >> 1));
                            this.pieces[x][y] = (ActorSprite) template.spawnClone(spawnX, spawnY);
                            this.pieces[x][y].setPhase((byte) (gap + 1));
                            ++this.fallingCount;
                            this.pieces[x][y].startMove((byte) -1);
                        } else {
                            // Occupied cells have finished their fall, so their distances are
                            // reset to 0.
                            this.pieces[x][y].setPhase((byte) 0);
                        }
                    }
                }

                // A refill that adds nothing still needs the cascade check.
                if (!spawned) {
                    this.onEvent((byte) 44, null, null);
                }
            }
        } else if (event == 111) {
            // Reshuffle. Once every departing piece has reported, the grid is refilled with no
            // specials and no matches, with mode set to 0 so that nothing counts or paints. Every
            // piece then drops in from one board height above, with a fall of 8 cells.
            if (--this.fallingCount == 0) {
                Game.instance.level.clipEnabled = false;
                byte savedMode = this.mode;
                this.mode = 0;
                this.refillColumns(false);

                while (this.matchAll()) {
                    this.removeMarked();
                    this.refillColumns(false);
                }

                for (byte x = 0; x < 8; ++x) {
                    for (byte y = 0; y < 8; ++y) {
                        if (this.cellMap[y][x] != 7) {
                            Game.instance.level.clipEnabled = true;
                            this.pieces[x][y].setPosition(x, (byte) (y - 8));
                            this.pieces[x][y].setPhase((byte) 8);
                            this.pieces[x][y].startMove((byte) -1);
                            ++this.fallingCount;
                        }
                    }
                }

                this.mode = savedMode;
            }
        } else if (event == 66) {
            // The last ring or line move has finished, so the board is checked for matches.
            if (--this.pendingAnimations == 0) {
                this.onEvent((byte) 44, null, null);
            }
        } else if (event == 44) {
            // Cascade check after pieces settle. A new match adds a combo round, and from the
            // second round on a popup is spawned in the quarter of the screen holding the last
            // cleared piece (x < 160 is left, y < 120 is top). Its kind is 1 for the lower half, 2
            // for upper left and 3 for upper right.
            if (this.matchAll()) {
                ++this.comboCount;
                int bonusX;
                boolean leftHalf;
                if (this.lastTargetX < 160) {
                    bonusX = 80;
                    leftHalf = true;
                } else {
                    bonusX = 240;
                    leftHalf = false;
                }

                int bonusY;
                boolean lowerHalf;
                if (this.lastTargetY < 120) {
                    bonusY = 60;
                    lowerHalf = false;
                } else {
                    bonusY = 180;
                    lowerHalf = true;
                }

                if (this.comboCount > 1) {
                    Enemy bonus = (Enemy) this.bonusFactory.spawnClone((short) bonusX, (short) bonusY);
                    if (lowerHalf) {
                        bonus.kind = 1;
                    } else if (leftHalf) {
                        bonus.kind = 2;
                    } else {
                        bonus.kind = 3;
                    }

                    // A second combo gives state 1, a third state 2, and more give state 3. State
                    // 3 also forces a big clear.
                    bonus.setState(this.comboCount == 2 ? (byte) 1 : (this.comboCount == 3 ? (byte) 2 : (byte) 3));
                    if (bonus.state == 3) {
                        this.forceBigClear = true;
                    }
                }

                this.gravityDrop();
                this.clearMarked();
            } else {
                this.onEvent((byte) 55, null, null);
            }
        } else if (event == 55) {
            // End of turn. Points are chain × comboCount, so a chain of 29 over 2 rounds scores
            // 58. In mode 5 the same points shifted by scoreShift (58 << 2 = 232) are also added
            // to the timer. A chain above 20 sets spawnDelay; a smaller chain leaves it unchanged.
            if (this.skipNextTurn) {
                this.skipNextTurn = false;
            } else {
                this.selectedPiece = null;
                this.selectionActive = false;
                int points = this.chain * this.comboCount;
                if (this.mode == 5) {
                    this.timeLeft += points << this.scoreShift;
                    if (this.timeLeft > this.timeMax) {
                        this.timeLeft = this.timeMax;
                    }
                }

                this.score += points;
                this.comboCount = 0;
                this.pendingMoves = 0;
                if (this.chain > 50) {
                    this.spawnDelay = 20;
                } else if (this.chain > 40) {
                    this.spawnDelay = 15;
                } else if (this.chain > 30) {
                    this.spawnDelay = 10;
                } else if (this.chain > 20) {
                    this.spawnDelay = 5;
                }

                this.chain = 0;
                this.inputEnabled = true;
                this.hintCountdown = this.hintDelay;
            }
        } else if (event == 100) {
            // Once every new block has finished appearing, all of them become static together and
            // the list starts empty.
            if (--this.pendingBlocks == 0) {
                for (byte i = 0; i < this.newBlocks.size(); ++i) {
                    ((Sprite) this.newBlocks.elementAt(i)).setState((byte) 1);
                    ((Sprite) this.newBlocks.elementAt(i)).isStatic = true;
                }

                this.newBlocks = new Vector(8);
            }
        } else if (event == 101) {
            this.stageClearPending = true;
        } else if (event == 102) {
            postEvent(this.mode == 5 ? (byte) 5 : (byte) 2);
        } else if (event == 103) {
            // Result of the hint search; null means no move is left. The first time, options[8] is
            // set and dialog 12 is shown. After that, the board is reshuffled at once through
            // event 104.
            this.hintPositions = (byte[]) data;
            if (this.hintPositions == null) {
                if (Game.options[8] == 0) {
                    Game.options[8] = 1;
                    Game.instance.level.dialog.onEvent((byte) 12, null, null);
                } else {
                    this.onEvent((byte) 104, null, null);
                }
            } else {
                this.showHint();
            }
        } else if (event == 104) {
            // Adds timeMax / 8 to timeLeft, 500 when timeMax is 4000, and starts the reshuffle.
            this.timeLeft += this.timeMax >> 3;
            this.removeAllPieces();
        }
    }

    private void showHint() {
        this.pieces[this.hintPositions[0]][this.hintPositions[1]].highlight();
        this.pieces[this.hintPositions[2]][this.hintPositions[3]].highlight();
    }

    /**
     * Each count spawns two sparkle clones, in states 1 and 2, offset 12 px into the piece.
     */
    private static void spawnSparkles(short x, short y, byte count) {
        for (int i = 0; i < count; ++i) {
            Game.instance.level.actorsById[29].spawnClone((short) (x + 12), (short) (y + 12)).setState((byte) 1);
            Game.instance.level.actorsById[29].spawnClone((short) (x + 12), (short) (y + 12)).setState((byte) 2);
        }
    }

    /**
     * Per-frame logic: a pending stage clear, first-frame setup, the timer, goal checks, mode-5
     * level-ups and hint timing.
     */
    public final void tick(KeyEvent keys) {
        if (this.stageClearPending) {
            // Clearing a new level sets that mode's flag in options[4..7]. When all four are set,
            // the level unlocks and the flags reset, and level 6 marks the game as complete.
            if (Game.instance.worldIndex > Game.options[3]) {
                Game.options[3 + Game.instance.gameType] = 1;
                if (Game.options[4] == 1 && Game.options[5] == 1 && Game.options[6] == 1 && Game.options[7] == 1) {
                    Game.options[3]++;
                    Game.instance.startLevel(Game.options[3]);
                    Game.options[4] = 0;
                    Game.options[5] = 0;
                    Game.options[6] = 0;
                    Game.options[7] = 0;
                    if (Game.options[3] == 6) {
                        Game.endTextPending = true;
                    }
                } else {
                    Game.instance.showChooseGameType();
                }
            } else {
                Game.instance.showChooseGameType();
            }

            Game.playSound((byte) 0, (byte) -1, true);
            return;
        }

        if (this.firstFrame) {
            // The cursor starts at (4, 4) and steps diagonally up-left until it leaves the blocks.
            this.cursorX = 4;
            this.cursorY = 4;
            while (this.isBlocked(this.cursorX, this.cursorY)) {
                --this.cursorX;
                --this.cursorY;
            }

            this.moveCursorSprite();
            // Event 55 enables input and starts the hint countdown, as at the end of any turn.
            this.onEvent((byte) 55, null, null);
            // The tutorial dialog for a mode is shown only on the first level while that mode's
            // clear flag is 0. Endless mode has its own flag in options[2].
            if (this.mode != 5 && Game.options[3] == 0 && Game.options[3 + this.mode] == 0) {
                Game.instance.level.dialog.onEvent((byte) (4 + this.mode), null, null);
            } else if (this.mode == 5 && Game.options[2] == 0) {
                Game.options[2] = 1;
                Game.instance.level.dialog.onEvent((byte) 11, null, null);
            }

            this.firstFrame = false;
        }

        // Time drains by levelCount per tick, so mode-5 level 3 drains 3 ticks of time each call.
        this.timeLeft -= this.levelCount;
        if (this.timeLeft <= 0) {
            this.finishStage(true);
        } else {
            this.rescueCooldown -= this.rescueCooldown > 0 ? 1 : 0;
            // rescueReady requires at most half the time left, for example 2000 of 4000, and no
            // cooldown.
            this.rescueReady = this.timeLeft <= this.timeMax >> 1 && this.rescueCooldown == 0;
            this.lowTimeWarning = this.timeLeft <= this.timeMax / 6;
            switch (this.mode) {
                case 1 -> {
                    if (this.score >= this.targetScore) {
                        this.goalReached = 1;
                    }
                }
                case 2 -> {
                    if (this.filledCells == this.totalCells) {
                        this.goalReached = 1;
                    }
                }
                case 3 -> {
                    if (this.goalProgress >= this.goalTarget) {
                        this.goalReached = 1;
                    }
                }
                case 4 -> {
                    if (this.placedCount == this.goalLimit) {
                        this.goalReached = 1;
                    }
                }
                case 5 -> {
                    // With targetScore 1000, level 1 ends at 1000 points, level 2 at 2000, and so
                    // on. Every fifth level raises scoreShift, and each level-up adds 500 to
                    // timeMax but not to timeLeft.
                    if (this.score >= this.targetScore * this.levelCount) {
                        ++this.levelCount;
                        if (this.levelCount % 5 == 0) {
                            ++this.scoreShift;
                        }

                        this.timeMax += this.timeBonusPerLevel;
                    }
                }
                default -> {
                }
            }

            // Event 55 resets hintCountdown to hintDelay. If no turn ends, the byte wraps past
            // -128 and reaches 0 again 256 ticks later, so the check repeats.
            if (this.inputEnabled && --this.hintCountdown == 0) {
                // After a quiet spell, show a hint unless too many specials are on the board
                boolean tooManySpecials = false;
                byte specials = 0;

                for (byte type = 9; type <= 18; ++type) {
                    // A hint is looked for only when no more specials are present than
                    // extraSpecials allows. That means none normally, and one in endless mode.
                    if (this.typePresent[type] && ++specials > this.extraSpecials) {
                        tooManySpecials = true;
                        break;
                    }
                }

                if (!tooManySpecials) {
                    if (this.hintPositions == null) {
                        this.autoSolver = new AutoSolver(this, this.pieces);
                        this.autoSolver.solve();
                    } else {
                        this.showHint();
                    }
                }
            }
        }

        // Waiting for inputEnabled lets the current turn's animations and scoring finish before
        // the stage ends.
        if (this.goalReached == 1 && this.inputEnabled) {
            this.finishStage(false);
        }
    }

    /**
     * Plays sound 3 when time ran out and 2 on success. Endless mode reports the score in dialog
     * 13; other modes use dialog 10 for time up and 9 for success.
     */
    private void finishStage(boolean timeUp) {
        Game.playSound(timeUp ? (byte) 3 : (byte) 2, (byte) 1, true);
        if (this.mode == 5) {
            Game.instance.level.dialog.onEvent((byte) 13, null, new Integer(this.score));
        } else {
            Game.instance.level.dialog.onEvent(timeUp ? (byte) 10 : (byte) 9, null, null);
        }
    }

    public final void render(Graphics g) {
        // Centres the score in a 65-px box at x = 230. A 25-px wide score is drawn at 230 + 20 =
        // 250.
        int scoreX = 230 + (65 - font.stringWidth("" + score) >> 1);
        font.drawString(g, scoreX, 90, "" + score);
        if (this.panel != null) {
            this.panel.paint(g);
            if (this.mode == 2) {
                Game.instance.textRenderer.drawString(g, 263, 130, "" + this.filledCells + "/" + this.totalCells);
            } else if (this.mode == 3) {
                Game.instance.textRenderer.drawString(g, 263, 130, "" + this.goalProgress + "/" + this.goalTarget);
            } else if (this.mode == 4) {
                Game.instance.textRenderer.drawString(g, 263, 130, "" + this.placedCount + "/" + this.goalLimit);
            }
        } else if (this.mode == 5) {
            Game.instance.textRenderer.drawString(g, 235 + (65 - Game.instance.textRenderer.stringWidth("" + this.levelCount) >> 1), 130, "" + this.levelCount);
        } else {
            Game.instance.textRenderer.drawString(g, 235 + (65 - Game.instance.textRenderer.stringWidth("" + this.targetScore) >> 1), 130, "" + this.targetScore);
        }

        if (!this.barHidden) {
            g.drawImage(this.barImages[0], 230, 161, 0);
            // The fill is clipped to its share of the time. An 80-px fill with timeLeft 1000 and
            // timeMax 4000 shows 20 px.
            g.setClip(230, 161, this.barImages[1].getWidth() * this.timeLeft / this.timeMax, this.barImages[1].getHeight());
            // From 3 the counter runs 2, 1, 0, −1, and the fill is drawn only at 0 and −1 before
            // the reset, so it shows on two frames of every four.
            if (this.lowTimeWarning) {
                --this.blinkCounter;
                if (this.blinkCounter <= 0) {
                    g.drawImage(this.barImages[1], 230, 161, 0);
                    if (this.blinkCounter == -1) {
                        this.blinkCounter = 3;
                    }
                }
            } else {
                g.drawImage(this.barImages[1], 230, 161, 0);
            }

            // Restores the clip to the full 320 × 240 screen for the drawing that follows.
            g.setClip(0, 0, 320, 240);
        }

        if (this.animating) {
            this.drawLines(g);
        }
    }

    /**
     * The board always reports itself as not open.
     */
    public final boolean isOpen() {
        return false;
    }
}
