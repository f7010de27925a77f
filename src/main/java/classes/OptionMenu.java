package classes;

import javax.microedition.lcdui.Graphics;

final class OptionMenu
{
	public final Button upArrow;
	public final Button downArrow;

	/** Selection cursor sprite. */
	public final Sprite cursor;

	/** Cached reference to the game's shared bitmap font. */
	private final Font font = Game.instance.textRenderer;

	/** Vertical position of the menu frame within the screen. */
	private short offsetY;

	/** Height of the menu frame area. */
	private short areaHeight;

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

	/** Height of the clipped list viewport of a carousel. */
	private final short viewHeight;

	/** Top Y coordinate of the item list area. */
	private final short listTop;

	/** Pixel width of each rendered label (computed at init). */
	public int[] itemWidths = null;

	/** The menu item labels. */
	public final String[] labels;

	/** Per-item enabled flags. */
	final boolean[] enabledItems;

	/** Marker buttons shown beside enabled items in a fixed list. */
	public Button[] itemButtons;

	private GameScreen owner;

	/**
	 * Active scroll direction.
	 * <ul>
	 *   <li>0: idle</li>
	 *   <li>1: scrolling up</li>
	 *   <li>2: scrolling down</li>
	 * </ul>
	 */
	private byte scrollDirection;

	/** Base Y position for the cursor in a fixed list. */
	private short scrollBaseY;

	/** Whether the list scrolls under a fixed cursor, wrapping around, with arrows above and below. */
	final boolean carousel;

	/** Optional menu title string. */
	private final String title;

	/** Cached X position for title rendering. */
	private short titleX;

	/** Cached Y position for title rendering. */
	private short titleY;

	/**
	 * Construct an option menu.
	 *
	 * @param owner           screen that hears events 55 and 77 around each scroll
	 * @param offsetY         top Y coordinate of the menu frame
	 * @param areaHeight      height of the menu area
	 * @param itemCount       number of menu items
	 * @param labels          array of menu item labels
	 * @param title           optional title string (may be null)
	 * @param enabledItems    per-item enabled flags
	 * @param carousel        {@code true} for a scrolling list, {@code false} for a moving cursor
	 * @param startIndex      initial selected item index
	 * @param upArrow         up arrow sprite
	 * @param downArrow       down arrow sprite
	 * @param cursor          cursor sprite
	 */
	OptionMenu(GameScreen owner, short offsetY, short areaHeight, byte itemCount, String[] labels, String title, boolean[] enabledItems, boolean carousel, byte startIndex, Button upArrow, Button downArrow, Button cursor)
	{
		this.owner = owner;
		this.offsetY = offsetY;
		this.areaHeight = areaHeight;
		short frameY = 0;
		this.itemCount = itemCount;
		this.title = title;
		// At most three rows are shown; fewer if there are fewer items.
		visibleRows = visibleRows > this.itemCount ? this.itemCount : visibleRows;
		this.labels = labels;
		itemWidths = new int[this.labels.length];
		this.enabledItems = enabledItems;
		this.carousel = carousel;
		this.upArrow = upArrow;
		this.downArrow = downArrow;
		this.cursor = cursor;
		rowHeight = (short) (font.lineHeight + 7);
		// The trailing 7 pixels of the last row's spacing are removed from the view height.
		viewHeight = (short) (rowHeight * visibleRows - 7);
		if (this.carousel)
		{
			// In a carousel the box also includes an arrow height plus 2 pixels above and
			// below the list.
			boxHeight = (short) ((this.upArrow.height + 2 << 1) + rowHeight * visibleRows - 7);
		}
		else
		{
			boxHeight = (short) (rowHeight * visibleRows - 7);
		}
		frameY = (short) ((short)(areaHeight - boxHeight >> 1) + this.offsetY);
		if (this.carousel)
		{
			listTop = (short) (frameY + this.upArrow.height + 2);
			this.upArrow.x = this.downArrow.x = (short) (320 - upArrow.width >> 1);
			// Starting one step before startIndex and moving forward lands on startIndex, or the
			// next enabled item if it is disabled.
			selectedIndex = nextIndex((byte)(startIndex - 1), false);
			// With three rows this moves back one item from the selection, so the selection is in
			// the middle row.
			for (int i = 0; i < visibleRows >> 1; i++)
			{
				firstVisible = nextIndex(selectedIndex, true);
			}
			for (int i = 0; i < this.itemCount; i++)
			{
				itemWidths[i] = font.stringWidth(this.labels[i]);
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
			Button button = (Button)Game.instance.level.actorsById[43];
			// The marker buttons are centred vertically against the first text line and then
			// spaced one rowHeight apart, with one button per enabled item placed 10 pixels right
			// of its label.
			int y = (short) (listTop + 3 - (font.lineHeight - 3 - button.frameWidth((byte)1)) / 2);
			itemButtons = new Button[this.itemCount];
			for (int i = 0; i < this.itemCount; i++)
			{
				itemWidths[i] = font.stringWidth(this.labels[i]);
				if (this.enabledItems[i])
				{
					int x = (320 - itemWidths[i] >> 1) + itemWidths[i] + 10;
					itemButtons[i] = (Button)button.spawnClone((short)x, (short)y);
					itemButtons[i].visible = false;
				}
				y += rowHeight;
			}
		}
		if (this.title != null)
		{
			titleX = (short) (320 - font.stringWidth(this.title) >> 1);
			titleY = (short) ((this.carousel ? frameY : listTop) - rowHeight);
		}
		this.cursor.x = (short) (320 - this.cursor.width >> 1);
	}

	/**
	 * Advance {@code currentIndex} by one step in the given direction,
	 * wrapping around the item list.
	 *
	 * <p>In a carousel, disabled items are skipped; the scan continues
	 * until an enabled item is found.</p>
	 *
	 * @param currentIndex starting item index
	 * @param reverse      {@code true} to search backward (up)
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
			// In a fixed list a single step is returned even if that item is disabled.
			if (!carousel)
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
		downArrow.visible = carousel;
		upArrow.visible = carousel;
		cursor.visible = true;
		if (carousel)
		{
			short margin = (short)(areaHeight - boxHeight >> 1);
			upArrow.y = (short) (margin + offsetY);
			downArrow.y = (short) (offsetY + areaHeight - margin - upArrow.height);
		}
		else
		{
			for (int i = 0; i < itemCount; i++)
			{
				if (enabledItems[i])
				{
					itemButtons[i].visible = true;
				}
			}
			scrollBaseY = (short) (listTop - (cursor.height - font.lineHeight >> 1));
		}
		scrollOffset = 0;
		cursor.y = (short) (listTop + rowHeight * (carousel ? visibleRows >> 1 : selectedIndex) - (cursor.height - font.lineHeight >> 1));
		cursor.y++;
		startScroll((byte)0);
	}

	/** Hide all menu elements (arrows, cursor, buttons). */
	public final void deactivate()
	{
		cursor.visible = false;
		downArrow.visible = false;
		upArrow.visible = false;
		if (!carousel)
		{
			for (int i = 0; i < itemCount; i++)
			{
				if (enabledItems[i])
				{
					itemButtons[i].visible = false;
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
			// In a fixed list the selection does not wrap, so up is ignored on the first item
			// and down on the last, but the key still counts as consumed.
			if (carousel || selectedIndex != 0)
			{
				startScroll((byte)1);
			}
			return true;
		}
		if (keys.isDown() && keys.downPressCount() == 0)
		{
			if (carousel || selectedIndex != itemCount - 1)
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
		int drawY = listTop + (carousel ? scrollOffset : 0);
		cursor.paint(g);
		if (title != null)
		{
			font.drawString(g, titleX, titleY, title);
		}
		if (carousel)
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
				idx = nextIndex(idx, true);
			}
		}
		for (int i = 0; i < rows; i++)
		{
			int x = 320 - itemWidths[idx] >> 1;
			font.drawString(g, x, drawY, labels[idx]);
			drawY += rowHeight;
			idx = nextIndex(idx, false);
		}
	}

	/** Update scroll offset and advance selection when the scroll completes. */
	public final void animate()
	{
		if (scrollDirection == 1 || scrollDirection == 2)
		{
			if (carousel)
			{
				// Each frame moves 3 pixels; once the total reaches rowHeight, the step is
				// complete and the selection advances.
				scrollOffset += scrollDirection == 2 ? -3 : 3;
			}
			else
			{
				scrollOffset += scrollDirection == 2 ? 3 : -3;
				cursor.y += cursor.dy;
			}
			if (Math.abs(scrollOffset) >= rowHeight)
			{
				boolean reverse = scrollDirection == 1;
				if (carousel)
				{
					firstVisible = nextIndex(firstVisible, reverse);
					selectedIndex = nextIndex(selectedIndex, reverse);
				}
				else
				{
					// A fixed list moves the cursor rather than the list, and snaps it to the
					// new row so small drift cannot build up.
					selectedIndex += reverse ? -1 : 1;
					cursor.y = (short) (scrollBaseY + selectedIndex * rowHeight);
					cursor.y++;
				}
				startScroll((byte)0);
			}
		}
	}

	/**
	 * Start a scroll in the given direction.
	 *
	 * @param dir scroll direction (0 idle, 1 up, 2 down)
	 */
	private void startScroll(byte dir)
	{
		scrollDirection = dir;
		if (dir == 2)
		{
			owner.onEvent((byte)55, null, null);
			downArrow.setFrame((byte)1);
			if (!carousel)
			{
				cursor.dy = 3;
				return;
			}
		}
		else if (dir == 1)
		{
			owner.onEvent((byte)55, null, null);
			upArrow.setFrame((byte)1);
			if (!carousel)
			{
				cursor.dy = -3;
				return;
			}
		}
		else if (dir == 0)
		{
			// Returning to idle also sends event 77; this happens on activate and at the end
			// of every scroll step.
			owner.onEvent((byte)77, null, null);
			scrollOffset = 0;
			cursor.dy = 0;
		}
	}
}
