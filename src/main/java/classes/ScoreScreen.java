/*
 * Runs an in-game menu panel, its text pages and a high-score table, with the panel animating open
 * and closed between two bar sprites. Callers drive it through onEvent codes: 3 opens the option
 * menu, 5 to 12 open text pages, 13 stores a score and shows the table, 4 closes, and 55/77 lock
 * and unlock input around animations. tick advances the menu's open/close animation or delegates
 * to the shared TextPanel, whose own events (55, 77, 100) come back through onEvent. The byte
 * state ties these together: 0 closed, 1 menu shown, 2 and 3 opening and closing, 4 to 11 text
 * pages and 12 the score table.
 */
package classes;

import game.Almaznik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class ScoreScreen implements GameScreen {

	/**
	 * Static, so shared by every instance and kept between openings; onEvent 3 rewrites only flags
	 * 0 to 2, so items 3 and 4 keep their initial true, and item 1 is set true in every case.
	 */
	private static boolean[] itemEnabled = new boolean[]{true, true, true, true, true};
	private OptionMenu selector;
	private TextPanel list = null;
	private Button upArrow, downArrow;
	private final Button topBar, bottomBar;
	private boolean inputLocked;
	private short panelY, panelHeight;
	/**
	 * 0 closed, 1 menu shown, 2/3 opening/closing animation, 4 to 11 text pages, 12 score table.
	 */
	private byte state;
	private static String scoreStoreName = "RMS.Almaz.score";
	/**
	 * One prefix per table row by rank index; index 5, the blank one, is used when the current
	 * score is appended after the five kept entries.
	 */
	private String[] rankMarks = new String[]{"' ", "& ", "% ", "$ ", "# ", "  "};


	/**
	 * Filled by loadScores with up to five stored entries plus, when it ranks lower, the current
	 * one.
	 */
	private Vector scores = null;
	private int currentScore = 0;
	/**
	 * Date string written as the name of the record saved by event 13; together with currentScore
	 * it identifies that record when loadScores reads the store back.
	 */
	private String currentDate = "";
	/**
	 * -1 until found; otherwise the index of the current score's row in scores and in list.items.
	 */
	private byte currentRank = -1;
	/**
	 * Ticks left before the current row toggles visibility in the score table.
	 */
	private byte countdown = 10;
	private String hiddenRow = null;


    ScoreScreen() {
		Stage level = Game.instance.level;
		// The arrows and cursor come from the level by actor id; the cursor is removed from the
		// level and handed to the OptionMenu instead.
		upArrow = (Button)level.findActor((byte)40);
		downArrow = (Button)level.findActor((byte)41);
		Button cursor = (Button)level.findActor((byte)44);
		level.removeActor(cursor);

		String[] items = new String[5];
		// Menu labels are the five consecutive strings starting at index 22.
		System.arraycopy(Game.strings, 22, items, 0, items.length);
		selector = new OptionMenu(this, (short)75, (short)100, (byte)5, items, null, itemEnabled, true, (byte)0, upArrow, downArrow, cursor);

		Sprite panelBar = level.actorsById[42];
		// Two clones of actor 42 form the top and bottom edges of the panel; both start hidden and
		// are placed by updatePanels.
		topBar = (Button)panelBar.spawnClone((short)0, (short)0);
		bottomBar = (Button)panelBar.spawnClone((short)0, (short)0);


		// Centres the arrows on the 320-pixel width: subtraction binds before the shift, so x =
		// (320 - width) / 2.
		upArrow.x = downArrow.x = (short)(320 - upArrow.width >> 1);
		topBar.visible = false;
		bottomBar.visible = false;

		// The TextPanel gets the same arrows and bars, so the menu, the pages and the score table
		// share one set of sprites.
		list = new TextPanel(this, downArrow, upArrow, bottomBar, topBar);

       }



    /**
     * Wraps the string to 300 pixels with the game font, shows it as centred pages on a black
     * panel and enters pageState, which onEvent 100 later uses to decide what follows the page.
     */
    private void openPage(byte stringIndex, byte pageState) {
		selector.cursor.visible = false;

		String[] text = null;
		try {
			text = StringEncoder.wrapText(Game.strings[stringIndex], 300, Game.instance.textRenderer);
		} catch (Exception e) {
		}
		list.backgroundColor = 0x000000;
		list.setItems(text, true, false, true);

		setState(pageState);
	}



    private void showScores() {
		selector.cursor.visible = false;
		String[] scoreTxt = new String[scores.size()];
		try {
			for (int i = 0; i < scores.size(); i++) {
				// Row i reads as rank mark, name (the save date), dots and score; scores never
				// holds more than six entries, matching the six rank marks.
				scoreTxt[i] = rankMarks[i] + ((ScoreEntry)scores.elementAt(i)).name + " ...... " + ((ScoreEntry)scores.elementAt(i)).score;
			}
		} catch (Exception e) {
		}

		// A dark colour set apart from the black used by text pages.
		list.backgroundColor = 0x200001;
		list.setItems(scoreTxt, true, false, true);

		// State 12 is the score list; tick blinks the current row only in this state.
		setState((byte)12);
	}


    /**
     * Reads the store in ScoreComparator order, keeps the first five records in scores, deletes
     * every later record, and finds which kept row is the score just saved.
     */
    private void loadScores() {
		currentRank = -1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(scoreStoreName, true);
		} catch (RecordStoreException e) {
		}
		if (store != null) {
			try {
				RecordEnumeration scoreRecords = store.enumerateRecords(null, new ScoreComparator(), false);
				// j counts records seen; any record at position 5 or later is deleted from the
				// store for good.
				byte j = 0;
				scores = new Vector();
				// only the five best records are kept, the rest are deleted
				for (; scoreRecords.hasNextElement(); j = (byte)(j + 1)) {
					if (j < 5) {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(scoreRecords.nextRecordId())));
						try {
							int score = dis.readInt();
							String name = dis.readUTF();
							// A record matches when its score and date string equal those of the
							// save in event 13; if several kept records match, the last one's
							// index wins.
							if (score == currentScore && name.compareTo(currentDate) == 0) {
								currentRank = j;
							}
							scores.addElement(new ScoreEntry(name, score));
						} catch (IOException ie) {
							ie.printStackTrace();
						}
					} else {
						store.deleteRecord(scoreRecords.nextRecordId());
					}
				}

				// The current score was not among the five kept (its record was just deleted), so
				// it is shown as a sixth row with the blank mark.
				if (currentRank == -1) {
					scores.addElement(new ScoreEntry(currentDate, currentScore));
					currentRank = 5;
				}

			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			return;
		}
	}


	/**
	 * States 4 to 12 are the text pages and the score table, all run by the TextPanel.
	 */
	private static boolean isListState(byte state) { return StringEncoder.inRange(state, (short)4, (short)12); }



    /**
     * While an animation runs keys are dropped; in list states every key goes to the TextPanel.
     * Otherwise only first presses count (press count 0), so holding a key does not repeat.
     */
    public final void handleKey(KeyEvent k) {
		if (inputLocked) {
			return;
		}

		if (isListState(state)) {
			list.handleInput(k);

			return;
		}
		if (k.isUp() && k.upPressCount() == 0) {
			selector.handleInput(k);
		} else if (k.isDown() && k.downPressCount() == 0) {
			selector.handleInput(k);
		} else {
			// Fire or key slots 1 and 2 confirm; the choice is acted on only while the menu is
			// fully shown (state 1).
			if ((k.isFire() && k.firePressCount() == 0) || (k.pressed[1] && k.pressCount[1] == 0) || (k.pressed[2] && k.pressCount[2] == 0)) {
				int select = selector.selectedIndex;
				if (state == 1) {
					if (select == 0) {

						// Item 0 closes the panel through the closing animation.
						setState((byte)3);
					} else if (select == 3) {

						Game.instance.showMenu();
						Game.playSound((byte)0, (byte)-1, true);
					} else if (select == 1) {

						Game.instance.setState(new byte[]{4}, new byte[]{4}, (byte)4);
					} else if (select == 2) {

						Game.instance.showChooseGameType();
						Game.playSound((byte)0, (byte)-1, true);
					} else if (select == 4) {

						Almaznik.instance.quit();
					}
				}
			}
		}
	}



    /**
     * Puts the top bar just above panelY and the bottom bar at panelY + panelHeight, so the bars
     * frame the panel's current extent.
     */
    private void updatePanels() {
		topBar.y = (short)(panelY - topBar.height);
		bottomBar.y = (short)(panelY + panelHeight);
	}



    public final void tick(KeyEvent k) {
		if (isListState(state)) {
			list.tick();
			if (state == 12) {
				// blink the row of the current score
				countdown = (byte)(countdown - 1);
				if (countdown == 0) {
					countdown = 10;
					// While hidden, the row text is parked in hiddenRow, so it shows for 10 calls
					// and is blank for 10.
					if (list.items[currentRank].length() == 0) {
						list.items[currentRank] = hiddenRow;
					} else {
						hiddenRow = list.items[currentRank];
						list.items[currentRank] = "";
					}

				}
			}
			return;
		}


		// Outside list states, tick only does work during an animation.
		if (inputLocked) {
			if (state == 1) {
				selector.animate();
			} else if (state == 2 || state == 3) {
				// Opening (2) grows the panel by 10 per tick while moving its top up by 5, keeping
				// it centred; closing (3) reverses both. From panelY 125 and height 0, eleven
				// ticks reach height 110 at panelY 70, which activates the menu in state 1. The
				// bars' dy of 5 and -5 set in setState matches the 5-pixel movement of each edge
				// per tick.
				int delta = (state == 2) ? -10 : 10;
				panelY = (short)(panelY + (delta >> 1));
				panelHeight = (short)(panelHeight - delta);
				if (panelHeight >= 110) {
					selector.activate();
					setState((byte)1);
				} else if (panelHeight <= 0) {
                    // Fully closed: event 4 resets state to 0 and hides the bars.
                    onEvent((byte)4, null, null);
				}
			}
		}
	}

    /**
     * Entering an animation state sends 55 to lock input; reaching state 1 sends 77 to unlock it.
     */
    private void setState(byte value) {
		state = value;
		if (state == 2) { //open the menu panel

            onEvent((byte)55, null, null);
			// Opening starts as a zero-height band centred at y 125.
			panelY = 125;
			panelHeight = 0;
			bottomBar.dy = 5;
			topBar.dy = (byte) -bottomBar.dy;
			updatePanels();
		} else if (state == 3) { //close the menu panel

			// Closing starts from the panelY and panelHeight left by the opening animation, so the
			// panel shrinks from its full size.
			downArrow.visible = false;
			upArrow.visible = false;
			selector.deactivate();
            onEvent((byte)55, null, null);

			topBar.dy = 5;
			bottomBar.dy = (byte) -topBar.dy;
			updatePanels();
		} else if (state == 1) {

            onEvent((byte)77, null, null);
			bottomBar.dy = topBar.dy = 0;
		}
	}


    public final void activate() {
	}

    public final boolean isOpen() {
		return true;
	}

    public final void render(Graphics g) {
		// The clip is saved and restored because TextPanel.paint narrows it while auto-scrolling.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setColor(0x000000);
		// Blacks out the band between the bars before the menu or list draws over it.
		g.fillRect(0, topBar.y, 320, bottomBar.y - topBar.y);

		if (state == 1) {
			selector.paint(g);
		} else if (isListState(state)) {
			list.paint(g);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}



    public final void onEvent(byte eventCode, Sprite sender, Object arg) {
		if (eventCode == 3) { //open the menu; the argument selects the enabled items
			if (arg != null) {
				// Argument 3 enables items 0 to 2, 2 disables item 0, 4 disables item 2 and 5
				// disables both; other values leave the flags as they were, and a null argument
				// opens with the previous flags.
				switch (((Byte)arg).byteValue()) {

				case 3:
					itemEnabled[0] = true;
					itemEnabled[1] = true;
					itemEnabled[2] = true;
					break;
				case 2:
					itemEnabled[0] = false;
					itemEnabled[1] = true;
					itemEnabled[2] = true;
					break;
				case 4:
					itemEnabled[0] = true;
					itemEnabled[1] = true;
					itemEnabled[2] = false;
					break;
				case 5:
					itemEnabled[0] = false;
					itemEnabled[1] = true;
					itemEnabled[2] = false;
					break;
				}
				// Limits the visible rows to the number of items.
				selector.visibleRows = (byte)((selector.visibleRows > selector.itemCount) ? selector.itemCount : selector.visibleRows);
				selector.upArrow.x = selector.downArrow.x = (short)(320 - selector.upArrow.width >> 1);
				// Selection starts from nextIndex(-1, false); firstVisible is then derived from
				// that selection.
				selector.selectedIndex = selector.nextIndex((byte)-1, false);

				for (int i = 0; i < (selector.visibleRows >> 1); i++) {
					selector.firstVisible = selector.nextIndex(selector.selectedIndex, true);
				}
			}
			setState((byte)2);
			// Marks the level as showing a dialog until event 4, or the close of the state 8 page,
			// clears it.
			Game.instance.level.dialogActive = true;
			topBar.visible = true;
			bottomBar.visible = true;

		} else if (eventCode == 55) { //animation started: lock input

			inputLocked = true;
		} else if (eventCode == 77) { //animation finished: unlock input

			inputLocked = false;
		} else if (eventCode == 4) { //close

			bottomBar.dy = topBar.dy = 0;
			setState((byte)0);
			Game.instance.level.dialogActive = false;
			topBar.visible = false;
			bottomBar.visible = false;
		} else {

			if (eventCode == 5) {


				Game.instance.level.dialogActive = true;
				// Events 5 to 12 each open one text page, event N giving page state N - 1.
				openPage(Game.textForState4, (byte)4);
			} else if (eventCode == 6) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState5, (byte)5);
			} else if (eventCode == 7) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState6, (byte)6);
			} else if (eventCode == 8) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState7, (byte)7);
			} else if (eventCode == 9) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState8, (byte)8);
			} else if (eventCode == 10) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState9, (byte)9);
			} else if (eventCode == 11) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState10, (byte)10);
			} else if (eventCode == 12) {


				Game.instance.level.dialogActive = true;
				openPage(Game.textForState11, (byte)11);
			} else if (eventCode == 13) { //(save score)
				Game.instance.level.dialogActive = true;
				// arg must be an Integer holding the score.
				int score = ((Integer)arg).intValue();
				currentScore = score;
				RecordStore store = null;
				try {
					store = RecordStore.openRecordStore(scoreStoreName, true);
				} catch (RecordStoreException e) {
				}
				if (store != null) {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						try {
							// Record layout is an int score followed by a UTF date string;
							// loadScores reads it back in the same order.
							dos.writeInt(score);
							Calendar cal = Calendar.getInstance();
							int day = cal.get(Calendar.DATE);
							// Calendar.MONTH is zero-based, hence the +1; a day or month below 10
							// gets a leading zero, giving a dd.mm.yyyy string.
							int month = cal.get(Calendar.MONTH) + 1;
							String dayPart = day < 10 ? "0" + day : "" + day;
							String monthPart = month < 10 ? ".0" + month : "." + month;

							currentDate = dayPart + monthPart + "." + cal.get(Calendar.YEAR);
							dos.writeUTF(currentDate);

						} catch (IOException ie) {
							ie.printStackTrace();
						}

						byte[] values = bos.toByteArray();

						// Any failure while adding is swallowed, so the table is still shown.
						store.addRecord(values, 0, values.length);
					} catch (Exception e) {
					}
				}
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException rse) {
				}

				// The store is closed first so loadScores can reopen it to read and prune.
				loadScores();
				showScores();
			} else {
				// Sent by the TextPanel when its closing animation reaches zero height; state says
				// which page closed.
				if (eventCode == 100) { //text panel closed

					switch (state) {

					case 4:
					case 5:
					case 6:
					case 7:
					case 10:
                        onEvent((byte)4, null, null);
						break;
					// Hides the bars and ends the dialog without going to state 0, then passes
					// control to the top overlay with 101.
					case 8:

						Game.instance.level.dialogActive = false;
						bottomBar.visible = false;
						topBar.visible = false;
                        Game.instance.level.topOverlay.onEvent((byte)101, null, null);
						break;
					// Only notifies the overlay; bars and dialog flag stay as they are.
					case 9:


                        Game.instance.level.topOverlay.onEvent((byte)102, null, null);
						break;
					case 11:


                        onEvent((byte)4, null, null);
                        Game.instance.level.topOverlay.onEvent((byte)104, null, null);
						break;
					// Closing the score table reopens the menu with argument 5, so items 0 and 2
					// are disabled.
					case 12:
                        onEvent((byte)3, null, new Byte((byte)5));

						break;

					}

				}
			}
		}
	}
}
