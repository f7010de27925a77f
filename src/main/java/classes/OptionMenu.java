package classes;

import javax.microedition.lcdui.Graphics;

final class OptionMenu
{
	public final Button leftArrow;
	public final Button rightArrow;

	/** Selection cursor sprite. */
	public final Sprite cursor;

	/** Cached reference to the game's shared bitmap font. */
	private final Font font = Game.instance.textRenderer;

	/** Vertical position of the menu frame within the screen. */
	private short offsetY;

	/** Height of the menu frame area. */
	private short areaWidth;

	/** Computed total height of the visible menu box. */
	private final short boxHeight;

	/** Index of the first item currently visible in the scrolled viewport. */
	byte firstVisible;

	/** Index of the currently selected item. */
	byte selectedIndex;

	/** Accumulated scroll pixel offset (reset to 0 when a scroll step completes). */
	private byte scrollOffset;

	/** Total number of menu items. */
	public final byte itemCount;

	/** Number of items visible at once (at most 3). */
	byte visibleRows = 3;

	/** Pixel height of a single menu row. */
	private final short rowHeight;

	/** Height of the clipped list viewport in horizontal layout. */
	private final short viewHeight;

	/** Top Y coordinate of the item list area. */
	private final short listTop;

	/** Pixel width of each rendered label (computed at init). */
	public int[] itemWidths = null;

	/** The menu item labels. */
	public final String[] labels;

	/** Per-item enabled flags. */
	final boolean[] enabledItems;

	/** Marker buttons shown beside enabled items in vertical layout. */
	public Button[] itemButtons;

	private GameScreen sfx;

	/**
	 * Active scroll direction.
	 * <ul>
	 *   <li>0: idle</li>
	 *   <li>1: scrolling up / left</li>
	 *   <li>2: scrolling down / right</li>
	 * </ul>
	 */
	private byte scrollDirection;

	/** Base Y position for the cursor in vertical layout. */
	private short scrollBaseY;

	/** Whether the menu uses horizontal layout (left/right arrows). */
	final boolean horizontal;

	/** Optional menu title string. */
	private final String title;

	/** Cached X position for title rendering. */
	private short titleX;

	/** Cached Y position for title rendering. */
	private short titleY;

	/**
	 * Construct an option menu.
	 *
	 * @param sfx             screen that receives the menu's sound events
	 * @param offsetY         top Y coordinate of the menu frame
	 * @param areaWidth       height of the menu area
	 * @param itemCount       number of menu items
	 * @param labels          array of menu item labels
	 * @param title           optional title string (may be null)
	 * @param enabledItems    per-item enabled flags
	 * @param horizontal      {@code true} for horizontal layout, {@code false} for vertical
	 * @param startIndex      initial selected item index
	 * @param leftArrow       left arrow sprite
	 * @param rightArrow      right arrow sprite
	 * @param cursor          cursor sprite
	 */
	OptionMenu(GameScreen sfx, short offsetY, short areaWidth, byte itemCount, String[] labels, String title, boolean[] enabledItems, boolean horizontal, byte startIndex, Button leftArrow, Button rightArrow, Button cursor)
	{
		this.sfx = sfx;
		this.offsetY = offsetY;
		this.areaWidth = areaWidth;
		short frameY = 0;
		Stage ctx = Game.instance.level;
		this.itemCount = itemCount;
		this.title = title;
		// At most three rows are shown; fewer if there are fewer items.
		visibleRows = visibleRows > this.itemCount ? this.itemCount : visibleRows;
		this.labels = labels;
		itemWidths = new int[this.labels.length];
		this.enabledItems = enabledItems;
		this.horizontal = horizontal;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		this.cursor = cursor;
		rowHeight = (short) (font.lineHeight + 7);
		// The trailing 7 pixels of the last row's spacing are removed from the view height.
		viewHeight = (short) (rowHeight * visibleRows - 7);
		if (this.horizontal)
		{
			// In horizontal layout the box also includes an arrow height plus 2 pixels above and
			// below the list.
			boxHeight = (short) ((this.leftArrow.height + 2 << 1) + rowHeight * visibleRows - 7);
		}
		else
		{
			boxHeight = (short) (rowHeight * visibleRows - 7);
		}
		frameY = (short) ((short)(areaWidth - boxHeight >> 1) + this.offsetY);
		if (this.horizontal)
		{
			listTop = (short) (frameY + this.leftArrow.height + 2);
			this.leftArrow.x = this.rightArrow.x = (short) (320 - ((Sprite)leftArrow).width >> 1);
			// Starting one step before startIndex and moving forward lands on startIndex, or the
			// next enabled item if it is disabled.
			selectedIndex = nextIndex((byte)(startIndex - 1), false);
			// With three rows this moves back one item from the selection, so the selection is in
			// the middle row.
			for (int _i = 0; _i < visibleRows >> 1; _i++)
			{
				firstVisible = nextIndex(selectedIndex, true);
			}
			for (int _i = 0; _i < this.itemCount; _i++)
			{
				itemWidths[_i] = font.stringWidth(this.labels[_i]);
			}
		}
		else
		{
			if (this.title != null)
			{
				listTop = (short) (frameY + font.lineHeight);
			}
			else
			{
				listTop = frameY;
			}
			selectedIndex = startIndex;
			firstVisible = 0;
			Button button = (Button)ctx.actorsById[(int)43];
			// The marker buttons are centred vertically against the first text line and then
			// spaced one rowHeight apart, with one button per enabled item placed 10 pixels right
			// of its label.
			int _y = (short) (listTop + 3 - (font.lineHeight - 3 - button.frameWidth((byte)1)) / 2);
			itemButtons = new Button[this.itemCount];
			for (int _i = 0; _i < this.itemCount; _i++)
			{
				itemWidths[_i] = font.stringWidth(this.labels[_i]);
				if (this.enabledItems[_i])
				{
					int _x = (320 - itemWidths[_i] >> 1) + itemWidths[_i] + 10;
					itemButtons[_i] = (Button)button.spawnClone((short)_x, (short)_y);
					(itemButtons[_i]).visible = false;
				}
				_y += rowHeight;
			}
		}
		if (this.title != null)
		{
			titleX = (short) (320 - font.stringWidth(this.title) >> 1);
			titleY = (short) ((this.horizontal ? frameY : listTop) - rowHeight);
		}
		this.cursor.x = (short) (320 - ((Sprite)this.cursor).width >> 1);
	}

	/**
	 * Advance {@code currentIndex} by one step in the given direction,
	 * wrapping around the item list.
	 *
	 * <p>When horizontal, disabled items are skipped; the scan continues
	 * until an enabled item is found.</p>
	 *
	 * @param currentIndex starting item index
	 * @param reverse      {@code true} to search backward (left / up)
	 * @return the next (or previous) enabled item index
	 */
	final byte nextIndex(byte currentIndex, boolean reverse)
	{
		int dir = reverse ? -1 : 1;
		do
		{
			byte newIdx;
			// Stepping back from 0 wraps to the last item; stepping forward wraps using the
			// modulo.
			if ((newIdx = (byte) (currentIndex + dir)) < 0)
			{
				currentIndex = (byte) (itemCount - 1);
			}
			else
			{
				currentIndex = (byte) (newIdx % itemCount);
			}
			// In vertical layout a single step is returned even if that item is disabled.
			if (!horizontal)
			{
				return currentIndex;
			}
		}
		while (!enabledItems[currentIndex]);
		return currentIndex;
	}

	/**
	 * Activate all menu elements (arrows, cursor, buttons) and reset the
	 * scroll state.
	 */
	public final void activate()
	{
		rightArrow.visible = horizontal;
		leftArrow.visible = horizontal;
		(cursor).visible = true;
		if (horizontal)
		{
			short margin = (short)(areaWidth - boxHeight >> 1);
			((Sprite)leftArrow).y = (short) (margin + offsetY);
			((Sprite)rightArrow).y = (short) (offsetY + areaWidth - margin - ((Sprite)leftArrow).height);
		}
		else
		{
			for (int _i = 0; _i < itemCount; _i++)
			{
				if (enabledItems[_i])
				{
					(itemButtons[_i]).visible = true;
				}
			}
			scrollBaseY = (short) (listTop - (((Sprite)cursor).height - font.lineHeight >> 1));
		}
		scrollOffset = 0;
		((Sprite)cursor).y = (short) (listTop + rowHeight * (horizontal ? (int)(visibleRows >> 1) : (int)selectedIndex) - (((Sprite)cursor).height - font.lineHeight >> 1));
		((Sprite)cursor).y++;
		startScroll((byte)0);
	}

	/** Hide all menu elements (arrows, cursor, buttons). */
	public final void deactivate()
	{
		Sprite _arr1 = leftArrow;
		Sprite _arr2 = rightArrow;
		(cursor).visible = false;
		(_arr2).visible = false;
		(_arr1).visible = false;
		if (!horizontal)
		{
			for (int _i = 0; _i < itemCount; _i++)
			{
				if (enabledItems[_i])
				{
					(itemButtons[_i]).visible = false;
				}
			}
		}
	}

	/**
	 * Process keyboard/gesture input.
	 *
	 * @param keys the current frame's {@link KeyEvent}
	 * @return {@code true} if the key was consumed by the menu
	 */
	public final boolean handleInput(KeyEvent keys)
	{
		if (keys.isUp() && keys.upPressCount() == 0)
		{
			// In vertical layout the selection does not wrap, so up is ignored on the first item
			// and down on the last, but the key still counts as consumed.
			if (horizontal || selectedIndex != 0)
			{
				startScroll((byte)1);
			}
			return true;
		}
		if (keys.isDown() && keys.downPressCount() == 0)
		{
			if (horizontal || selectedIndex != itemCount - 1)
			{
				startScroll((byte)2);
			}
			return true;
		}
		return false;
	}

	/**
	 * Render the menu to the screen.
	 *
	 * @param g the {@link Graphics} context
	 */
	public final void paint(Graphics g)
	{
		byte idx = firstVisible;
		int rows = visibleRows;
		int drawY = listTop + (horizontal ? scrollOffset : (byte)0);
		cursor.paint(g);
		if (title != null)
		{
			font.drawString(g, titleX, titleY, title);
		}
		if (horizontal)
		{
			g.setClip(0, listTop, 320, viewHeight);
			// While scrolling, one extra row is drawn at the edge being revealed so the list
			// slides in without a gap.
			if (scrollDirection != 0)
			{
				rows = visibleRows + 1;
			}
			if (scrollDirection == 1)
			{
				drawY -= rowHeight;
				idx = (byte) nextIndex((byte)idx, true);
			}
		}
		for (int _i = 0; _i < rows; _i++)
		{
			int _x = 320 - itemWidths[idx] >> 1;
			font.drawString(g, _x, drawY, (String) labels[idx]);
			drawY += rowHeight;
			idx = (byte) nextIndex((byte)idx, false);
		}
	}

	/** Update scroll offset and advance selection when the scroll completes. */
	public final void animate()
	{
		if (scrollDirection == 1 || scrollDirection == 2)
		{
			if (horizontal)
			{
				// Each frame moves 3 pixels; once the total reaches rowHeight, the step is
				// complete and the selection advances.
				scrollOffset += scrollDirection == 2 ? -3 : 3;
			}
			else
			{
				scrollOffset += scrollDirection == 2 ? 3 : -3;
				((Sprite)cursor).y += ((Sprite)cursor).dy;
			}
			if (Math.abs(scrollOffset) >= rowHeight)
			{
				boolean _rev = scrollDirection == 1;
				OptionMenu menu = this;
				if (horizontal)
				{
					menu.firstVisible = menu.nextIndex((byte)menu.firstVisible, _rev);
					menu.selectedIndex = menu.nextIndex((byte)menu.selectedIndex, _rev);
				}
				else
				{
					// Vertical layout moves the cursor rather than the list, and snaps it to the
					// new row so small drift cannot build up.
					menu.selectedIndex += _rev ? -1 : 1;
					((Sprite)menu.cursor).y = (short) (menu.scrollBaseY + menu.selectedIndex * menu.rowHeight);
					((Sprite)menu.cursor).y++;
				}
				startScroll((byte)0);
			}
		}
	}

	/**
	 * Start a scroll in the given direction.
	 *
	 * @param dir scroll direction (0 idle, 1 up / left, 2 down / right)
	 */
	private void startScroll(byte dir)
	{
		scrollDirection = dir;
		if (dir == 2)
		{
			sfx.onEvent((byte)55, null, null);
			rightArrow.setFrame((byte)1);
			if (!horizontal)
			{
				(cursor).dy = 3;
				return;
			}
		}
		else if (dir == 1)
		{
			sfx.onEvent((byte)55, null, null);
			leftArrow.setFrame((byte)1);
			if (!horizontal)
			{
				(cursor).dy = -3;
				return;
			}
		}
		else if (dir == 0)
		{
			// Returning to idle also plays sound event 77; this happens on activate and at the end
			// of every scroll step.
			sfx.onEvent((byte)77, null, null);
			scrollOffset = 0;
			(cursor).dy = 0;
		}
	}
}
