/*
 * Runs the mode menu over the four items in level actor slots 1 to 4. activate sets each item's
 * animation and the first selection. handleKey moves the selection on first presses only, or
 * leaves to play or to level choice. Whenever the selection moves, tick spends 16 energy on a
 * burst of sparks cloned from actor 31. Each event 22 adds one energy, and render draws the
 * selected mode's label and two key labels.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * The mode chooser: a 2x2 grid of items in slots 1 to 4, where sparks are spawned around the
 * highlighted item.
 */
final class MenuScreen implements GameScreen {
	private byte selected = 1;
	private boolean active = false;
	private boolean moved = false;
	private final byte labelBase = (byte) (Game.MODENAMEIDX - 1);
	/**
	 * Starting at 32 pays for two bursts; each burst then needs 16 event-22 refills.
	 */
	private byte energy = 32;

	public final void activate() {
		Sprite item = null;
		byte anim = 2;
		this.active = true;
		// On a completed level every mode shows as done. Otherwise each mode shows whether it is
		// won, and the highlight starts on the lowest mode not yet won.
		if (Game.instance.worldIndex <= Game.options[3]) {
			for (byte i = 1; i <= 4; i++) {
				item = Game.instance.level.actorSlots[i];
				item.setState(anim);
			}
		} else {
			// Walking from 4 down to 1 lets the lowest unwon mode overwrite selected; with
			// options[4..7] = {1,0,1,0}, selected ends at 2. If every mode is won, selected keeps
			// its earlier value.
			for (byte i = 4; i >= 1; i--) {
				if (Game.options[i + 3] != 0) {
					anim = 2;
				} else {
					anim = 0;
				}
				if (anim == 0) {
					selected = i;
				}
				item = Game.instance.level.actorSlots[i];
				item.setState(anim);
			}
		}
		((MenuItem) Game.instance.level.actorSlots[selected])
				.setSelected(true);
		this.moved = true;
	}

	public final void handleKey(KeyEvent input) {
		if (!this.active)
			return;
		// A press count of 0 restricts actions to the first frame of a press, so holding a key
		// does not repeat it.
		if ((input.isFire() && input.firePressCount() == 0)
				|| (input.pressed[1] && input.pressCount[1] == 0)) {
			Game.instance.gameType = this.selected;
			Game.instance.startPlay();
			return;
		}
		if (input.pressed[2] && input.pressCount[2] == 0) {
			Game.instance.showChooseLevel();
			return;
		} else {
			// Left stops at 1 and sets moved only when the selection changes. Up, right and down
			// set moved on every accepted press, so a press at an edge still spawns sparks.
			if (input.isLeft() && input.leftPressCount() == 0) {
				((MenuItem) Game.instance.level.actorSlots[selected])
						.setSelected(false);
				if (this.selected > 1) {
					this.selected--;
					this.moved = true;
				}
				((MenuItem) Game.instance.level.actorSlots[this.selected])
						.setSelected(true);
				return;
			}
			// In the 2x2 layout, up from 3 or 4 subtracts 2, up from 2 goes to 1, and 1 stays.
			if (input.isUp() && input.upPressCount() == 0) {
				((MenuItem) Game.instance.level.actorSlots[selected])
						.setSelected(false);
				if (this.selected > 2) {
					this.selected = (byte) (this.selected - 2);
					this.moved = true;
				} else if (this.selected > 1) {
					this.selected--;
					this.moved = true;
				}
				((MenuItem) Game.instance.level.actorSlots[this.selected])
						.setSelected(true);
				this.moved = true;
				return;
			}
			if (input.isRight() && input.rightPressCount() == 0) {
				((MenuItem) Game.instance.level.actorSlots[selected])
						.setSelected(false);
				if (this.selected < 4) {
					this.selected++;
					this.moved = true;
				}
				((MenuItem) Game.instance.level.actorSlots[this.selected])
						.setSelected(true);
				this.moved = true;
				return;
			}
			if (input.isDown() && input.downPressCount() == 0) {
				((MenuItem) Game.instance.level.actorSlots[selected])
						.setSelected(false);
				// Down from 1 or 2 adds 2, 3 goes to 4, and 4 stays.
				if (this.selected < 3) {
					this.selected = (byte) (this.selected + 2);
				} else if (this.selected < 4) {
					this.selected++;
				}
				((MenuItem) Game.instance.level.actorSlots[this.selected])
						.setSelected(true);
				this.moved = true;
				return;
			}
		}
	}

	public final void onEvent(byte event, Sprite source, Object data) {
		if (event == 22) {
			energy++;
		}
	}

	public final void tick(KeyEvent input) {
		if (this.moved) {
			this.moved = false;
			Sprite item = Game.instance.level.actorSlots[selected];
			// Sparks go to the left and right edges at mid-height and to the bottom edge at one
			// and two thirds of the width; a 60x40 item gets (0,20), (60,20), (20,40) and (40,40).
			if (energy >= 16) {
				energy -= 16;
				spawnSparks(item.x, item.y, (byte) 2,
						(byte) 0, (byte) (item.height >> 1));
				spawnSparks(item.x, item.y, (byte) 2,
						(byte) item.width, (byte) (item.height >> 1));
				spawnSparks(item.x, item.y, (byte) 2,
						(byte) (item.width / 3), (byte) item.height);
				spawnSparks(item.x, item.y, (byte) 2,
						(byte) ((item.width << 1) / 3), (byte) item.height);
			}
		}
	}

	private static void spawnSparks(short posX, short posY, byte state,
			byte offsetX, byte offsetY) {
		// Each call clones four sparks, two in state 1 and two in state 2, so a burst makes 16.
		for (int i = 0; i < 2; i++) {
			Game.instance.level.actorsById[31].spawnClone(
					(short) (posX + offsetX), (short) (posY + offsetY))
					.setState((byte) 1);
			Game.instance.level.actorsById[31].spawnClone(
					(short) (posX + offsetX), (short) (posY + offsetY))
					.setState((byte) 2);
		}
	}

	public final void render(Graphics graphics) {
		// labelBase is MODENAMEIDX-1, so slot 1 reads the label at index MODENAMEIDX.
		String label = Game.strings[this.labelBase + this.selected];
		// Subtraction binds before the shift, so the label is centred on 320 pixels; a width of
		// 100 draws at x 110.
		Game.instance.textRenderer.drawString(
				graphics,
				320 - Game.instance.textRenderer.stringWidth(label) >> 1,
				178,
				label);
		Game.instance.textRenderer.drawString(graphics, 18, 221,
				Game.strings[Game.leftLabelIndex]);
		Game.instance.textRenderer.drawString(graphics, 265, 221,
				Game.strings[Game.rightLabelIndex]);
	}

	public final boolean isOpen() {
		return false;
	}
}
