/*
 * Shows a list of text or image rows in a panel that animates open from its centre, then either
 * pages under key control or scrolls on its own, and animates shut. setItems lays out the rows and
 * starts the opening; tick advances the animation or the scroll; handleInput moves the page or
 * speeds the scroll; paint draws according to the phase. The owner GameScreen gets 55 on each
 * phase change, 77 once the panel is fully open or auto-scroll gives way to paging, and 100 once
 * the panel has closed and dropped its items.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {

	/**
	 * Layout defaults, reset by setItems for each new list.
	 */
	private short listTop = 25;
	private short listHeight = 185;
	private short visibleRows = 8;

	/**
	 * 1 and 4 opening, 2 paged, 5 auto-scrolling, 3 and 6 closing; opening from 1 leads to paging,
	 * from 4 to scrolling.
	 */
	private byte phase;
	private final Button upButton, downButton;
	private final Sprite topBar, bottomBar;
	private final Font font = Game.instance.textRenderer;
	public String[] items;
	private PanelRow[] rows;

	/**
	 * Top item while paged, kept between 0 and items.length - visibleRows.
	 */
	private short firstIndex;

	private short rowHeight;


	/**
	 * y of the first row, centred between the arrow zones.
	 */
	private short firstRowY;
	private short viewHeight;


	private short panelY, panelHeight;

	/**
	 * Auto-scroll state: scrollOffset is the pixel shift within the top row, scrollSpeed the
	 * pixels per tick (2 to 9), topRowIndex the item at the top.
	 */
	private byte scrollOffset, scrollSpeed, topRowIndex;
	private boolean scrollable = false;
	private boolean centerText = false;
	private GameScreen owner = null;
	private boolean rowsAreImages = false;
	public int backgroundColor = 0;

	public TextPanel(GameScreen owner, Button downBtn, Button upBtn, Sprite bottomBar, Sprite topBar) {
		downButton = downBtn;
		upButton = upBtn;
		this.owner = owner;
		this.bottomBar = bottomBar;

		this.topBar = topBar;
	}


	/**
	 * paged true opens pages that keys turn; false scrolls automatically.
	 */
	public final void setItems(String[] items, boolean paged, boolean imageRows, boolean centered) {
		centerText = centered;
		scrollable = true;
		bottomBar.visible = true;
		topBar.visible = true;

		rowsAreImages = imageRows;
		this.items = items;
		firstIndex = 0;

		if (rowsAreImages) {
			int itemCount = this.items.length;
			rows = new PanelRow[itemCount];
			for (int i = 0; i < itemCount; i++) {
				// an item of the form "d_o:<number>" becomes an image row
				byte actorId = -127;
				String thisItem = this.items[i];
				if (thisItem.length() >= 5) {
					if (thisItem.substring(0, 4).compareTo("d_o:") == 0) {
						actorId = Byte.parseByte(thisItem.substring(4));
					}
				}

				// -127 marks a text row; image rows get no text and no font.
				if (actorId == -127) {
					rows[i] = new PanelRow(Game.instance.level, (byte)-127, this.items[i], font);
				} else {
					rows[i] = new PanelRow(Game.instance.level, actorId, null, null);
				}
			}
		}
		rowHeight = (short)(font.lineHeight + 4);
		visibleRows = 8;
		listHeight = 185;
		listTop = 25;
		// With fewer than 8 items the list shrinks to fit and is centred in the 185-pixel area: 5
		// items at rowHeight 20 give listHeight 100 and listTop 25 + 42 = 67, and scrolling is
		// turned off.
		if (items.length < 8) {
			visibleRows = (short)items.length;
			listHeight = (short)(visibleRows * rowHeight);
			listTop = (short)(listTop + ((185 - listHeight) >> 1));
			scrollable = false;
		}
		// The last row's 4-pixel gap is left out of the visible height.
		viewHeight = (short)(visibleRows * rowHeight - 4);
		int zone = upButton.height + 4;
		// zone reserves room for an arrow plus 4 pixels at each end; the rows are centred in the
		// space between.
		firstRowY = (short)(listTop + zone + ((listHeight - (zone << 1) - viewHeight) >> 1));
		upButton.y = (short)(listTop + 4);
		downButton.y = (short)(listTop + listHeight - zone);

		scrollOffset = 0;
		scrollSpeed = 2;
		topRowIndex = 0;
		setPhase(paged ? (byte)1 : (byte)4);
	}



	/**
	 * Returns true when the key was used; only first presses count.
	 */
	public final boolean handleInput(KeyEvent key) {

		if (key.isUp() && key.upPressCount() == 0) {

			if (phase == 2) {
				firstIndex = (short)(firstIndex - ((firstIndex <= 0) ? 0 : 1));
				upButton.setFrame((byte)1);
			} else if (phase == 5) {
				// Pressing up during auto-scroll switches to paging at the row below the current
				// top, but never past the top of the last full page.
				firstIndex = (short)Math.min(topRowIndex + 1, items.length - visibleRows);
				setPhase((byte)2);
				owner.onEvent((byte)77, null, null);
				upButton.setFrame((byte)1);
			}


			return true;
		}
		if (key.isDown() && key.downPressCount() == 0) {
			if (phase == 2) {
				// Down stops at the last full page.
				firstIndex = (short)(firstIndex + ((firstIndex >= items.length - visibleRows) ? 0 : 1));
			} else if (phase == 5) {
				// Each down press during auto-scroll adds one pixel per tick, up to 9.
				if (scrollSpeed + 1 < 10) {
					scrollSpeed = (byte)(scrollSpeed + 1);
				}
			} else {
				return true;
			}
			downButton.setFrame((byte)1);
			return true;
		}
		// Key slot 2 or fire closes the panel.
		if (key.pressed[2] && key.pressCount[2] == 0) {
			select();
			return true;
		}
		if (key.isFire() && key.firePressCount() == 0) {
			select();
			return true;
		}
		return false;
	}


	/**
	 * Starts the closing animation from either open phase; other phases ignore it.
	 */
	public final void select() {

		if (phase == 2) {
			setPhase((byte)3);
		} else if (phase == 5) {
			setPhase((byte)6);
		}
	}


	private void updatePanels() {
		topBar.y = (short)(panelY - topBar.height);
		bottomBar.y = (short)(panelY + panelHeight);
	}



	private void setPhase(byte value) {
		if (value == 1 || value == 4) { //starting up
			downButton.visible = false;
			upButton.visible = false;
			owner.onEvent((byte)55, null, null);
			// Opening starts as a zero-height band at the list's vertical centre.
			panelY = (short)(listTop + (listHeight >> 1));
			panelHeight = 0;
			bottomBar.dy = 5;
			topBar.dy = (byte) -bottomBar.dy;
			updatePanels();
		} else if (value == 3 || value == 6) {
			//shutting down
			downButton.visible = false;
			upButton.visible = false;
			owner.onEvent((byte)55, null, null);
			// Closing keeps panelY and panelHeight from the open phase, so the panel shrinks from
			// full size.
			topBar.dy = 5;
			bottomBar.dy = (byte) -topBar.dy;
		} else if (value == 2 || value == 5) {
			//fully open
			downButton.visible = scrollable;
			upButton.visible = scrollable;
			panelY = listTop;
			panelHeight = listHeight;
			owner.onEvent((byte)55, null, null);
			updatePanels();
			bottomBar.dy = topBar.dy = 0;
		}
		phase = value;
	}


	public final void tick() {
		if (phase == 5) {
			//scrolling
			scrollOffset = (byte)(scrollOffset + scrollSpeed);
			// Each time a full row has slid past, the offset resets and the next item moves to the
			// top.
			if (scrollOffset >= rowHeight) {
				scrollOffset = 0;
				// Scrolling stops one row early: with 20 items and 8 visible, topRowIndex climbs
				// to 11, and the next wrap switches to paging at firstIndex min(12, 12) = 12, the
				// last full page.
				if (topRowIndex < items.length - visibleRows - 1) {
					topRowIndex = (byte)(topRowIndex + 1);
				} else {
					firstIndex = (short)Math.min(topRowIndex + 1, items.length - visibleRows);
					setPhase((byte)2);
					owner.onEvent((byte)77, null, null);
				}
			}
		} else if (phase == 6 || phase == 3 || phase == 4 || phase == 1) {
			//opening/closing
			int speed = (phase == 4 || phase == 1) ? -10 : 10;
			// Each tick changes the height by 10 and moves the top by 5, so the panel stays
			// centred: opening moves up and grows, closing does the reverse.
			panelY = (short)(panelY + (speed >> 1));
			panelHeight = (short)(panelHeight - speed);
			if (panelHeight >= listHeight) {
				// Phase 1 opens into paging (2), phase 4 into auto-scroll (5).
				setPhase(StringEncoder.inRange(phase, (short)1, (short)3) ? (byte)2 : (byte)5);
				owner.onEvent((byte)77, null, null);
			} else if (panelHeight <= 0) {
				// Fully closed: the items are released before the owner is told with 100.
				items = null;
				rows = null;
				panelHeight = 0;
				owner.onEvent((byte)100, null, null);
			}
		}
	}



	private void fillBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, topBar.y, 320, bottomBar.y - topBar.y);
	}



	public final void paint(Graphics g) {
		switch (phase) {

		case 1:
		case 3:
		case 4:
		case 6:
			fillBackground(g);

			break;
		case 2:
			fillBackground(g);
			if (rowsAreImages) {
				for (int i = visibleRows - 1; i >= 0; i--) {
					try {

						// Rows are drawn bottom to top; an index past the end of items throws and
						// that row is skipped by the catch.
						rows[firstIndex + i].draw(g, (short)(firstRowY + i * rowHeight));

					} catch (Exception e) {
					}

				}
			} else {
				for (int i = visibleRows - 1; i >= 0; i--) {
					try {

						if (centerText) {
							// x = (320 - width) / 2, because the subtraction binds before the
							// shift.
							font.drawString(g, 320 - font.stringWidth(items[firstIndex + i]) >> 1, firstRowY + i * rowHeight, items[firstIndex + i]);

						} else {
							font.drawString(g, 10, firstRowY + i * rowHeight, items[firstIndex + i]);

						}
					} catch (Exception e) {
					}

				}

			}
			break;
		case 5:
			fillBackground(g);
			if (rowsAreImages) {
				// Clipped to the view so rows sliding in at the bottom and out at the top are cut
				// off; the owner restores the clip afterwards.
				g.setClip(0, firstRowY, 320, viewHeight);
				// Draws visibleRows + 1 rows, shifted up by scrollOffset, so a partly visible row
				// fills the gap at the bottom.
				for (int i = visibleRows; i >= 0; i--) {
					try {

						rows[topRowIndex + i].draw(g, (short)(firstRowY + i * rowHeight - scrollOffset));

					} catch (Exception e) {
					}

				}
			} else {
				g.setClip(0, firstRowY, 320, viewHeight);
				for (int i = visibleRows; i >= 0; i--) {
					try {

						font.drawString(g, 10, firstRowY + i * rowHeight - scrollOffset, items[topRowIndex + i]);

					} catch (Exception e) {
					}

				}

			}
			break;
		}
	}
}
