/*
 * Animates one board actor through a small state machine that the base Sprite drives through
 * update() and the speeds returned by getSpeedX/getSpeedY. startMove records an origin and a
 * distance and enters state 4; update() snaps the actor to that distance and hands off to
 * changeState, which returns to state 0 and reports an event chosen by phase. queueMove shifts the
 * drawn offsets by 10 pixels, and update() later shakes them back to zero before committing the
 * queued position. Every event goes through fireEvent to the level's top overlay, and each
 * transition first calls commitQueued so a pending nudge never outlives a state change.
 */
package classes;

/**
 * A board piece whose moves run through state 4 (sliding a fixed distance from an origin), state
 * 3 (cleared), state 1 (highlighted) and a pending nudge while in state 0.
 */
final class ActorSprite extends Sprite {
	
	/**
	 * Values 1 and -1 slide vertically and 2 and -2 horizontally; 3, -3, 4 and -4 appear only in
	 * the nudge switches and give zero slide speed.
	 */
	public byte direction = 0;
	byte phase = 0;
	private boolean pendingMove = false;
	private short originX, originY;
	private short offset = 0;
	/**
	 * Offsets restored by state 3 when its delay runs out.
	 */
	byte resetX = 0, resetY = 0;
	byte delay = 0;
	private boolean unhighlighting = false;
	private byte unhighlightTimer = 1;
	private byte pendingTimer = 0;
	private short queuedX, queuedY;
	// A block made in mode 4 tells the board once, when its appear animation has played.
	boolean isSpawned = false;

	public ActorSprite(byte type, short x, short y, byte depth, short slot) {
		super(Game.instance.level, type, x, y, depth, slot);
		setState((byte) 0);
	}

	public final Sprite spawnClone(short x, short y) {
		ActorSprite clone = new ActorSprite(type, x, y, depth, (short) 0);
		clone.setState((byte) 0);
		Game.instance.level.addActor(clone);
		return clone;
	}

	/**
	 * Horizontal slide speed is 6 pixels per tick, and only in state 4.
	 */
	protected final byte getSpeedX(byte s) {
		if (s == 4) {
			if (this.direction == -2) {
				return -6;
			}
			if (this.direction == 2) {
				return 6;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Phases 2 to 7 give 10 per phase, so phase 3 gives 30; with startMove's offset of 75, the
	 * snap happens after three ticks (90 >= 75).
	 */
	protected final byte getSpeedY(byte s) {
		if (s != 4) {
			return 0;
		}
		if (this.phase > 1 && this.phase < 8) {
			return (byte) (10 * this.phase);
		}
		if (this.phase >= 8) {
			return 37;
		}
		if (this.phase == -5) {
			return 37;
		}
		if (this.direction == 1) {
			return -6;
		}
		if (this.direction == -1) {
			return 6;
		}
		return 0;
	}

	public final void setPhase(byte phase) {
		this.phase = phase;
		// Phase -1 on a type-8 actor takes on the type stored in Board.lastMatchType.
		if (this.phase == -1 && this.type == 8) {
			this.type = Board.lastMatchType;
		}
	}

	protected final void update() {
		// This check runs before the frozen test, so event 100 is still raised while frozen, and
		// only once per spawn.
		if (isSpawned && state == 1 && dead) {
			isSpawned = false;
			fireEvent((byte) 100);
		}
		if (frozen) {
			return;
		}
		if (state == 0 && this.pendingMove) {
			// Pre-decrement: with pendingTimer 3 the actor waits three ticks (2, 1, 0) and starts
			// shaking on the fourth.
			if (--this.pendingTimer >= 0) {
				return;
			}
			this.moveRequested = false;
			// The commit test comes before the switch, so an offset that has reached zero is not
			// pushed back out to 2 by the formulas below.
			if (this.offsetX == 0 && this.offsetY == 0) {
				this.x = this.queuedX;
				this.y = this.queuedY;
				this.pendingMove = false;
				this.direction = 0;
				this.queuedX = 0;
				this.queuedY = 0;
			}
			// Each case flips the sign and shrinks toward zero by 2; for direction 1, offsetY goes
			// 10, -8, 8, -6, 6, -4, 4, -2, 2, 0.
			switch (this.direction) {
			default:
				break;
			case -4:
				this.offsetY = this.offsetY > 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY + 2));
				this.offsetX = this.offsetX < 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX - 2));
				break;
			case -3:
				this.offsetY = this.offsetY > 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY + 2));
				this.offsetX = this.offsetX > 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX + 2));
				break;
			case -2:
				this.offsetX = this.offsetX < 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX - 2));
				break;
			case -1:
				this.offsetY = this.offsetY > 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY + 2));
				break;
			case 1:
				this.offsetY = this.offsetY < 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY - 2));
				break;
			case 2:
				this.offsetX = this.offsetX > 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX + 2));
				break;
			case 3:
				this.offsetY = this.offsetY < 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY - 2));
				this.offsetX = this.offsetX < 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX - 2));
				break;
			case 4:
				this.offsetY = this.offsetY < 0 ? (byte) (-this.offsetY)
						: (byte) (-(this.offsetY - 2));
				this.offsetX = this.offsetX > 0 ? (byte) (-this.offsetX)
						: (byte) (-(this.offsetX + 2));
				break;
			}
		}
		if (state == 4) {
			if (this.phase == -5) {
				// Phase -5 leaves the slide only once y reaches 240, which raises event 111 and
				// removes the actor.
				if (this.y >= 240) {
					fireEvent((byte) 111);
					Game.instance.level.removeActor(this);
				}
				return;
			}
			if (this.direction == 1) {
				// An overshoot is clamped back to exactly origin plus or minus offset before the
				// state changes.
				if (this.originY - this.y >= offset) {
					y = (short) (originY - offset);
					changeState();
					return;
				}
			} else if (this.direction == -1) {
				if (this.y - this.originY >= offset) {
					y = (short) (originY + offset);
					changeState();
					return;
				}
			} else if (this.direction == -2) {
				if (this.originX - this.x >= offset) {
					x = (short) (originX - offset);
					changeState();
					return;
				}
			} else if (this.direction == 2) {
				if (this.x - this.originX >= offset) {
					x = (short) (originX + offset);
					changeState();
					return;
				}
			}
		} else if (state == 1) {
			if (!this.dead) {
				return;
			}
			if (!this.unhighlighting) {
				return;
			}
			// The post-decrement lets one extra tick run: with unhighlightTimer at 1 the actor goes
			// back to state 0 on the second dead update.
			if (this.unhighlightTimer-- == 0) {
				setState((byte) 0);
				return;
			}
		} else if (state == 3) {
			if (this.dead) {
				fireEvent((byte) 22);
				Game.instance.level.removeActor(this);
				return;
			}
			// Post-decrement: with delay 0 the first tick restores the reset offsets, and each
			// later tick adds 2 to every non-zero offset.
			if (this.delay-- == 0) {
				this.offsetX = this.resetX;
				this.offsetY = this.resetY;
				return;
			}
			if (this.delay < 0) {
				this.offsetX += this.offsetX != 0 ? 2 : 0;
				this.offsetY += this.offsetY != 0 ? 2 : 0;
				return;
			}
		}
	}

	/**
	 * Phases of 1 or more report 33, -3 reports 66, -2 reports 55 and any other phase reports 11;
	 * fireEvent zeroes phase for 33 and 55.
	 */
	private void changeState() {
		setState((byte) 0);
		if (this.phase >= 1) {
			fireEvent((byte) 33);
		} else if (this.phase == -3) {
			this.phase = 0;
			fireEvent((byte) 66);
		} else if (this.phase == -2) {
			fireEvent((byte) 55);
		} else {
			fireEvent((byte) 11);
		}
	}

	final void commitQueued() {
		this.pendingMove = false;
		// A zero queued position means no nudge is stored, so x and y are kept.
		if (this.queuedX != 0 || this.queuedY != 0) {
			this.x = this.queuedX;
			this.y = this.queuedY;
			this.offsetX = 0;
			this.offsetY = 0;
			this.queuedX = 0;
			this.queuedY = 0;
		}
	}

	public final void startMove(byte dir) {
		commitQueued();
		this.moveRequested = false;
		this.direction = dir;
		this.originX = this.x;
		this.originY = this.y;
		// Phase 3 gives an offset of 75, three cells; phases up to 1 give one 25-pixel cell.
		if (this.phase > 1) {
			this.offset = (short) (25 * this.phase);
		} else {
			this.offset = 25;
		}
		setState((byte) 4);
	}

	/**
	 * Slides one cell back from the current point, even in mid-slide, and phase -2 makes the
	 * finished slide report event 55.
	 */
	public final void reverse() {
		this.direction = (byte) (-this.direction);
		this.originX = this.x;
		this.originY = this.y;
		setState((byte) 4);
		this.phase = -2;
		this.offset = 25;
	}

	public final void clear() {
		commitQueued();
		setState((byte) 3);
	}

	private void fireEvent(byte eventId) {
		// Phase is reset before dispatch, so the listener already sees phase 0.
		if (eventId == 33 || eventId == 55) {
			phase = 0;
		}
		Game.instance.level.topOverlay.onEvent(eventId, this, null);
	}

	public final void highlight() {
		if (Game.isBlockType(type)) {
			if (state == 0) {
				commitQueued();
				setState((byte) 1);
				unhighlighting = false;
			}
		}
	}

	public final void unhighlight() {
		if (Game.isBlockType(type)) {
			if (this.state == 1) {
				commitQueued();
				this.unhighlighting = true;
				this.unhighlightTimer = 1;
			}
		}
	}

	public final synchronized void queueMove(byte dir, int ticks) {
		// A nudge is accepted only when the actor is idle, unshifted and phase 0, and type is not
		// 24, so repeated calls cannot stack.
		if (phase != 0 || state != 0 || offsetY != 0
				|| offsetX != 0 || type == 24) {
			return;
		}
		// The offset sign is opposite to the slide speed for the same direction; for example,
		// direction 2 moves at +6 but sets offsetX to -10.
		queuedX = x;
		queuedY = y;
		direction = dir;
		switch (direction) {
		case -4:
			offsetY = -10;
			offsetX = 10;
			break;
		case -3:
			offsetY = -10;
			offsetX = -10;
			break;
		case -2:
			offsetX = 10;
			break;
		case -1:
			offsetY = -10;
			break;
		case 1:
			offsetY = 10;
			break;
		case 2:
			offsetX = -10;
			break;
		case 3:
			offsetY = 10;
			offsetX = 10;
			break;
		case 4:
			offsetY = 10;
			offsetX = -10;
			break;
		default:
			break;
		}
		// Narrowed to a byte.
		pendingTimer = (byte) ticks;
		moveRequested = true;
		pendingMove = true;
	}

	public final void setPosition(byte col, byte row) {
		width = frameWidth(state);
		height = frameHeight(state);
		// Cells are 25 pixels from a grid origin of (16, 19), and the sprite is centred in its
		// cell; col 2 with width 21 gives 16 + 50 + 2 = 68.
		x = (short) (16 + col * 25 + ((25 - width) >> 1));
		y = (short) (19 + row * 25 + ((25 - height) >> 1));
		// Queued matches the new position, so a later commitQueued does not move the actor back.
		queuedX = x;
		queuedY = y;
	}
}
