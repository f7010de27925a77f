/*
 * Holds one loaded scene: tile layers drawn as image grids, fixed background sprites, a
 * depth-sorted actor array, an optional top overlay screen and an optional dialog screen. load
 * reads a dialog resource and/or a screen resource, each in the order tile sets, actors, static
 * sprites, layers, then loads the image groups for the ids collected. update ticks either the
 * dialog and the deep actors, or the overlay and the shallow actors, then Shell-sorts actors by
 * depth when sortPending is set. render draws layers, static sprites, shallow actors, the overlay
 * and dialog, then the deep actors. Free actor slots hold placeholderActor rather than null.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage implements Screen
{
	// ==================== Fields ====================

	public Image[] backImages;
	public TileLayer[] layers;
	/**
	 * Set by the latest loadLayers call; render draws this many layers.
	 */
	private byte layerCount;

	public TileSet[] tileSets;

	public Image[] frameImages;

	public Sprite[] actors;

	/**
	 * Equals actors.length after loadActors, so the update, sort and render loops also visit the
	 * placeholder slots.
	 */
	private int actorCount;
	public Sprite[] actorsById;
	public Sprite placeholderActor;

	public Image[] spriteImages;

	/**
	 * spriteIds, spriteX and spriteY are parallel arrays filled by loadSprites; render draws them
	 * in index order.
	 */
	private short[] spriteIds;

	private short[] spriteX;

	private short[] spriteY;

	boolean sortPending;
	/**
	 * Gap sequence built in loadActors; the sort walks from gaps[lastGapIndex] down to gaps[0],
	 * which is 1, so the last pass is a plain insertion sort.
	 */
	private short[] sortGaps;
	private short lastGapIndex;

	/**
	 * When set, render clips only the shallow actors to this rectangle, then restores the full
	 * 320x240 screen.
	 */
	public boolean clipEnabled = false;
	public short clipY;
	public short clipWidth;
	public short clipHeight;

	public Sprite[] actorSlots;

	public GameScreen topOverlay;

	public GameScreen dialog;

	private Game engine;
	public boolean dialogActive;

	/**
	 * Index of the first actor whose depth exceeds 60 after sorting. Actors before it are updated
	 * when no dialog is active and drawn under the overlay; actors from it on are updated while
	 * the dialog is active and drawn over the overlay.
	 */
	private int visibleCount;
	Image[] altImages;

	// ==================== Lifecycle ====================

	public Stage(Game engine)
	{
		this.engine = engine;
		// Marks a free slot: addActor looks for it and removeActor puts it back.
		placeholderActor = new EmptySprite(this);
		actors = new Sprite[0];
		tileSets = new TileSet[100];
		sortPending = false;
	}

	// ==================== Actor Management ====================

	/** Puts the actor into the first free slot and schedules a re-sort. */
	public final void addActor(Sprite actor)
	{
		// If no slot holds the placeholder, the method returns without storing the actor.
		for (short i = 0; i < actorCount; i++)
		{
			if (actors[i] == placeholderActor)
			{
				actors[i] = actor;
				actorSlots[actor.slot] = actor;
				sortPending = true;
				return;
			}
		}
	}

	public final void registerActor(Sprite actor)
	{
		// Keyed by type, so a later actor of the same type replaces the earlier one.
		actorsById[actor.type] = actor;
	}

	/** Replaces the actor with the placeholder in both the list and its slot. */
	public final void removeActor(Sprite actor)
	{
		for (short i = 0; i < actorCount; i++)
		{
			if (actors[i] == actor)
			{
				// The slot is read before the array entry is overwritten with the placeholder.
				short slot = actors[i].slot;
				actorSlots[slot] = actors[i] = placeholderActor;
				return;
			}
		}
	}

	public final Sprite findActor(byte id)
	{
		// Returns the first match in the current array order, which the depth sort can change.
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].type == id)
			{
				return actors[i];
			}
		}
		return null;
	}

	// ==================== Screen Interface ====================

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	// ==================== Core Gameplay Loop ====================

	public final void update(KeyEvent keys)
	{
		// --- Update phase ---
		if (dialogActive)
		{
			// With a dialog active only the dialog and the actors at depth above 60 advance; the
			// shallow actors stay paused.
			dialog.handleKey(keys);
			dialog.tick(keys);
			for (int i = visibleCount; i < actorCount; i++)
			{
				Sprite actor = actors[i];
				// An actor is skipped only when it is both inactive and keepAlive.
				if (!actor.inactive || !actor.keepAlive)
				{
					actor.update();
					actor.advance();
				}
			}
			// Movement runs after every actor has updated, so each update sees positions from
			// before this frame's moves.
			for (int i = visibleCount; i < actorCount; i++)
			{
				Sprite actor = actors[i];
				if (!actor.inactive)
				{
					actor.x += actor.dx;
					actor.y += actor.dy;
				}
			}
		}
		else
		{
			if (topOverlay != null)
			{
				topOverlay.handleKey(keys);
				topOverlay.tick(keys);
			}
			for (int i = 0; i < visibleCount; i++)
			{
				Sprite actor = actors[i];
				if (!actor.inactive || !actor.keepAlive)
				{
					actor.update();
					actor.advance();
				}
			}
			for (int i = 0; i < visibleCount; i++)
			{
				Sprite actor = actors[i];
				// Unlike the dialog path, frozen actors here keep updating but do not move.
				if (!actor.inactive && !actor.frozen)
				{
					actor.x += actor.dx;
					actor.y += actor.dy;
				}
			}
		}
		// Runs after movement, so actors added or re-depthed during update are ordered before the
		// next render.
		if (sortPending)
		{
			// Shell sort by depth using the precomputed gap sequence
			short[] gaps = sortGaps;
			short g = lastGapIndex;
			while (g >= 0)
			{
				short gap = gaps[g];
				for (short i = gap; i < actorCount; i++)
				{
					Sprite current = actors[i];
					byte depth = current.depth;
					short j = i;
					// The strict comparison stops at equal depths, so equal-depth actors are not
					// shifted past each other within one gap pass.
					for (; j >= gap && actors[j - gap].depth > depth; j -= gap)
					{
						actors[j] = actors[j - gap];
					}
					actors[j] = current;
				}
				g--;
			}
			// If no actor is deeper than 60, every actor counts as shallow.
			visibleCount = actorCount;
			for (int i = 0; i < actorCount; i++)
			{
				if (actors[i].depth > 60)
				{
					visibleCount = i;
					break;
				}
			}
			sortPending = false;
		}
	}

	// ==================== Rendering ====================

	public final void render(Graphics g)
	{
		for (int l = 0; l < layerCount; l++)
		{
			TileLayer tl = layers[l];
			if (!tl.visible)
			{
				continue;
			}
			int y = tl.originY;
			for (int row = 0; row < tl.rowCount; row++)
			{

				int x = tl.originX;
				byte[] rowData = tl.cells[row];
				for (int col = 0; col < tl.columnCount; col++)
				{
					g.drawImage(tl.stage.backImages[rowData[col]], x, y, 0);
					x += tl.tileWidth;
				}
				y += tl.tileHeight;
			}
		}
		int count = spriteIds.length;
		for (short i = 0; i < count; i++)
		{
			g.drawImage(spriteImages[spriteIds[i]], spriteX[i], spriteY[i], 0);
		}
		// idx is shared by two loops, so the second resumes at visibleCount where the first
		// stopped.
		int idx = 0;
		if (clipEnabled)
		{
			g.setClip(0, clipY, clipWidth, clipHeight);
		}
		for (; idx < visibleCount; idx++)
		{
			Sprite s = actors[idx];
			if (s.visible)
			{
				s.paint(g);
			}
		}
		if (clipEnabled)
		{
			g.setClip(0, 0, 320, 240);
		}
		if (topOverlay != null)
		{
			topOverlay.render(g);
		}
		// An open dialog is drawn under the deep actors; a closed one is drawn after them, on top.
		if (dialogActive && dialog.isOpen())
		{
			dialog.render(g);
		}
		for (; idx < actorCount; idx++)
		{
			Sprite s = actors[idx];
			if (s.visible)
			{
				s.paint(g);
			}
		}
		if (dialogActive && !dialog.isOpen())
		{
			dialog.render(g);
		}
	}

	// ==================== Loading ====================

	public final void load(String screenData, String dialogData, String screenTileSets, String dialogTileSets, String[] framePacks, String[] altPacks, String layerPack, String staticPack) throws IOException
	{
		try
		{
			short[] staticImageIds = null;
			short[] layerImageIds = null;
			// The dialog resource is read before the screen resource; when both exist, the
			// screen's sprite and layer ids replace the dialog's.
			if (dialogData != null)
			{
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dialogData));
				loadTiles(dialogTileSets, readIndexList(in), true);
				loadActors(in, true);
				staticImageIds = loadSprites(in);
				layerImageIds = loadLayers(in);
				dialog = engine.createNextState();
				in.close();
			}
			if (screenData != null)
			{
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(screenData));
				loadTiles(screenTileSets, readIndexList(in), false);
				loadActors(in, false);
				staticImageIds = loadSprites(in);
				layerImageIds = loadLayers(in);
				topOverlay = engine.createStateFromStream(in);
				in.close();
			}
			if (staticImageIds.length != 0)
			{
				spriteImages = ImageUtil.loadImageGroups(staticPack, staticImageIds)[0];
			}
			if (layerImageIds.length != 0)
			{
				backImages = ImageUtil.loadImageGroups(layerPack, layerImageIds)[0];
			}
			// Tile sets loaded from the dialog resource were flagged alternate, so their images
			// come from altPacks and the screen's from framePacks.
			loadImages(altPacks, true);
			loadImages(framePacks, false);
			if (dialog != null)
			{
				dialog.activate();
			}
			if (topOverlay != null)
			{
				topOverlay.activate();
			}
		}
		catch (Throwable t)
		{
			// Checked exceptions such as IOException leave the method unwrapped.
			throw rethrow(t);
		}
	}

	// ==================== Private Helpers ====================

	private static short[] readIndexList(DataInputStream r)
	{
		byte count;
		try
		{
			// A zero count returns null, which loadTiles treats as nothing to load.
			if ((count = r.readByte()) == 0)
			{
				return null;
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
		short[] result = new short[count];
		for (byte i = 0; i < count; i++)
		{
			try
			{
				// Each id is stored as a signed byte widened to short.
				result[i] = r.readByte();
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}
		return result;
	}

	private final void loadTiles(String indexPath, short[] tileIndices, boolean alternate)
	{
		try
		{
			// Progress is reported even when there are no tiles to load.
			Game.addProgressLarge();
			if (tileIndices == null)
			{
				return;
			}
			int requestedCount = tileIndices.length;
			DataInputStream r = new DataInputStream(getClass().getResourceAsStream(indexPath));
			TileSet[] batch = new TileSet[requestedCount];
			byte matched = 0;
			// Each file record begins with a short id and a short length. A wanted id has its
			// length read and discarded and its body parsed; any other record is skipped by its
			// length. Once every wanted id is matched the scan ends; if one is missing, readShort
			// eventually fails at end of stream.
			while (matched < requestedCount)
			{
				short fileIndex = r.readShort();
				byte slot;
				for (slot = 0; slot < requestedCount; slot++)
				{
					if (tileIndices[slot] == fileIndex)
					{
						r.readShort();
						matched++;
						break;
					}
				}
				if (slot == requestedCount)
				{
					r.skip(r.readShort());
					continue;
				}
				byte animRecords = r.readByte();
				byte animCount = r.readByte();
				// Arrays are sized by animCount but filled by animId, so ids not listed stay null,
				// and loadImages skips them.
				TileSet ts = new TileSet(this, tileIndices[slot], animCount, alternate);
				for (byte anim = 0; anim < animRecords; anim++)
				{
					byte animId = r.readByte();
					byte sequenceLen = r.readByte();
					byte numBoxes = r.readByte();
					// box data is present in the file but not used
					for (int b = 0; b < numBoxes; b++)
					{
						r.readByte();
						r.readByte();
					}
					ts.widths[animId] = r.readShort();
					ts.heights[animId] = r.readShort();
					ts.frameTicks[animId] = new byte[sequenceLen];
					byte[][] animFrames = new byte[sequenceLen][];
					for (byte f = 0; f < sequenceLen; f++)
					{
						ts.frameTicks[animId][f] = r.readByte();
						byte numClips = r.readByte();
						// Each clip packs into 4 bytes: high and low byte of the image id, then dx and
						// dy; loadImages reassembles the id from the first two bytes.
						byte[] clips = new byte[numClips << 2];
						for (byte c = 0; c < numClips; c++)
						{
							short image = r.readShort();
							byte dx = r.readByte();
							byte dy = r.readByte();
							int idx = c << 2;
							clips[idx] = (byte) (image >> 8);
							clips[idx + 1] = (byte) image;
							clips[idx + 2] = dx;
							clips[idx + 3] = dy;
						}
						animFrames[f] = clips;
					}
					ts.frameClips[animId] = animFrames;
				}
				batch[slot] = ts;
			}
			r.close();
			for (TileSet ts : batch)
			{
				// Stored by id, so a later load of the same id replaces the earlier set.
				tileSets[ts.id] = ts;
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private void loadActors(DataInputStream r, boolean fromDialog)
	{
		try
		{
			short placedCount = r.readShort();
			short templateCount = r.readShort();
			// The first allocation reserves 200 extra slots beyond placedCount; later loads add only
			// placedCount to the existing length, keeping earlier actors in place.
			int totalSlots = placedCount + 200;
			// actorsById and actorSlots are created only on the first load and reused afterwards.
			if (actors.length == 0)
			{
				actors = new Sprite[totalSlots];
				actorsById = new Sprite[100];
				actorSlots = new Sprite[200];
				for (int i = 0; i < totalSlots; i++)
				{
					actors[i] = placeholderActor;
				}
			}
			else
			{
				Sprite[] old = actors;
				totalSlots = placedCount + old.length;
				actors = new Sprite[totalSlots];
				System.arraycopy(old, 0, actors, 0, old.length);
				for (int i = old.length; i < totalSlots; i++)
				{
					actors[i] = placeholderActor;
				}
			}
			actorCount = totalSlots;
			// Example: placedCount 0 gives 200 slots; the gaps come out as 1, 5, 19, 41, 109, and
			// the loop stops at 109 because 3*109 >= 200.
			sortGaps = new short[totalSlots >> 2];
			short[] gaps = sortGaps;
			short paceDiv = 1;
			short gapMul = 1;
			short current = 1;
			short phase = -1;
			do
			{
				phase++;
				if (phase % 2 != 0)
				{
					gaps[phase] = (short) ((current << 3) - gapMul * 6 + 1);
				}
				else
				{
					gaps[phase] = (short) (current * 9 - paceDiv * 9 + 1);
					gapMul <<= 1;
					paceDiv <<= 1;
				}
				current <<= 1;
			}
			while (3 * gaps[phase] < totalSlots);
			// Drops the final gap that ended the loop; in the 200-slot example phase is 4, so the
			// sort uses 41, 19, 5 and 1.
			lastGapIndex = (short) (phase > 0 ? phase - 1 : 0);
			int totalRecords = placedCount + templateCount;
			// Dialog resources use the simple object reader and screen resources use the level
			// object reader, for both placed and template records.
			if (fromDialog)
			{
				for (short i = 0; i < totalRecords; i++)
				{
					engine.readSimpleObject(r);
				}
			}
			else
			{
				for (short i = 0; i < totalRecords; i++)
				{
					engine.readLevelObject(r);
				}
			}
			sortPending = true;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private short[] loadLayers(DataInputStream r)
	{
		try
		{
			// Only cell values 1 to 127 are marked, since the test below skips zero and negative
			// bytes.
			boolean[] used = new boolean[128];
			layerCount = r.readByte();
			// A second header byte is read and ignored.
			r.readByte();
			TileLayer[] layers = new TileLayer[layerCount];
			for (int li = 0; li < layerCount; li++)
			{
				short originX = r.readShort();
				short originY = r.readShort();
				short cols = r.readShort();
				short rows = r.readShort();
				short tileW = r.readShort();
				short tileH = r.readShort();
				byte[][] cells = new byte[rows][cols];
				for (short row = 0; row < rows; row++)
				{
					for (short col = 0; col < cols; col++)
					{
						cells[row][col] = r.readByte();
					}
				}
				for (short row = 0; row < rows; row++)
				{
					for (short col = 0; col < cols; col++)
					{
						byte idx = cells[row][col];
						if (idx > 0)
						{
							used[idx] = true;
						}
					}
				}
				layers[li] = new TileLayer(this, originX, originY, cols, rows, tileW, tileH, cells);
			}
			this.layers = layers;
			used[0] = false;
			int count = 0;
			for (short b = 0; b < 128; b++)
			{
				if (used[b])
				{
					count++;
				}
			}
			// Ids come out ascending; cells holding 3, 1, 3 yield {1, 3}.
			short[] result = new short[count];
			int pos = 0;
			for (short b = 0; b < 128; b++)
			{
				if (used[b])
				{
					result[pos++] = b;
				}
			}
			return result;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private final void loadImages(String[] paths, boolean alternate)
	{
		if (paths == null)
		{
			return;
		}
		// Holds at most 1000 distinct image ids across all matching tile sets.
		short[] allIndices = new short[1000];
		short total = 0;
		int numSets = tileSets.length;
		for (int s = 0; s < numSets; s++)
		{
			if (tileSets[s] == null || tileSets[s].alternate != alternate)
			{
				continue;
			}
			TileSet ts = tileSets[s];
			int animCount = ts.frameClips.length;
			for (int anim = 0; anim < animCount; anim++)
			{
				if (ts.frameClips[anim] == null)
				{
					continue;
				}
				int seqLen = ts.frameTicks[anim].length;
				for (byte f = 0; f < seqLen; f++)
				{
					// Progress is reported once per animation frame.
					Game.addProgressSmall();
					byte[] frameClips = ts.frameClips[anim][f];
					int clipCount = frameClips.length / 4;
					for (byte c = 0; c < clipCount; c++)
					{
						// Rebuilds the signed 16-bit image id from the high and low bytes packed
						// in loadTiles.
						int idx = c << 2;
						// Rebuilds the signed 16-bit image id from the high and low bytes packed in
						// loadTiles.
						short imgIndex = (short) ((frameClips[idx] << 8) | (frameClips[idx + 1] & 0xFF));
						boolean found = false;
						// Linear duplicate check that keeps ids in the order they first appear.
						for (int k = 0; k < total; k++)
						{
							if (imgIndex == allIndices[k])
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
							allIndices[total] = imgIndex;
							total++;
						}
					}
				}
			}
		}
		short[] imageIds = ImageUtil.subset(allIndices, 0, total, 1000);
		Image[][] loaded = ImageUtil.loadImageGroups(paths, imageIds);
		if (alternate)
		{
			altImages = loaded[0];
		}
		else
		{
			frameImages = loaded[0];
		}
	}

	private short[] loadSprites(DataInputStream r)
	{
		try
		{
			short count;
			short[] imageNums = new short[count = r.readShort()];
			short[] xs = new short[count];
			short[] ys = new short[count];
			// The largest image number read is passed to subset along with the ids.
			short maxImage = 0;
			for (short i = 0; i < count; i++)
			{
				short imgNum = r.readShort();
				short x = r.readShort();
				short y = r.readShort();
				if (imgNum > maxImage)
				{
					maxImage = imgNum;
				}
				imageNums[i] = imgNum;
				xs[i] = x;
				ys[i] = y;
			}
			spriteIds = new short[count];
			System.arraycopy(imageNums, 0, spriteIds, 0, count);
			spriteX = new short[count];
			System.arraycopy(xs, 0, spriteX, 0, count);
			spriteY = new short[count];
			System.arraycopy(ys, 0, spriteY, 0, count);
			return ImageUtil.subset(spriteIds, 0, count, maxImage);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public final byte[][] getLayerData()
	{
		// Always returns the layer at index 1, so the scene must have at least two layers.
		return layers[1].cells;
	}

	/**
	 * Re-throws a {@link Throwable} as if it were unchecked, without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		// The generic cast is erased, so t itself is thrown; the RuntimeException return type lets
		// callers write throw rethrow(t) to end a path.
		throw (T) t;
	}
}
