package classes;

import javax.microedition.lcdui.Graphics;

final class MoveSelector implements GameScreen {
  private byte selectedIndex = 1;
  private byte maxIndex = 0;
  private boolean active = false;

  // Navigation table: columns 0-3 hold the index steps for up/down/left/right
  private byte[][] moveTable = {
      {0, 0, 0, 1}, {0, 0, -1, 1}, {0, 0, -1, 1}, {0, 0, -1, 1}, {0, 0, -1, 1}, {0, 0, -1, 0}
  };

  /**
   * Called on enter: activates the selector.
   */
  public final void activate() {
    active = true;

    // The levels completed so far
    int levelsDone = Game.options[3];
    maxIndex = (byte) levelsDone;

    // Put items 1..levelsDone into state 4
    for (int i = 1; i <= levelsDone; i++) {
      Game.instance.level.actorSlots[i].setState((byte) 4);
    }

    // Put the item after them into state 2, if there is one
    if (maxIndex + 1 <= 6) {
      Game.instance.level.actorSlots[maxIndex + 1].setState((byte) 2);
      selectedIndex = (byte) (maxIndex + 1);
    } else {
      selectedIndex = 6;
    }

    // Select the current item
    ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(true);
  }

  /**
   * Handles key input for the selector.
   */
  public final void handleKey(KeyEvent input) {
    if (!active) {
      return;
    }

    // Fire or key slot 1: confirm selection
    if ((input.isFire() && input.firePressCount() == 0) ||
        (input.pressed[1] && input.pressCount[1] == 0)) {
      Game.instance.worldIndex = selectedIndex;
      Game.instance.showChooseGameType();
      return;
    }

    // Key slot 2: go back
    if (input.pressed[2] && input.pressCount[2] == 0) {
      Game.instance.showMenu();
      return;
    }

    // Up movement
    if (input.isUp() && input.upPressCount() == 0) {
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(false);
      selectedIndex += moveTable[selectedIndex - 1][0];
      if (selectedIndex > maxIndex + 1) {
        selectedIndex--;
      }
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(true);
      return;
    }

    // Down movement
    if (input.isDown() && input.downPressCount() == 0) {
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(false);
      selectedIndex += moveTable[selectedIndex - 1][1];
      if (selectedIndex > maxIndex + 1) {
        selectedIndex--;
      }
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(true);
      return;
    }

    // Left movement
    if (input.isLeft() && input.leftPressCount() == 0) {
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(false);
      selectedIndex += moveTable[selectedIndex - 1][2];
      if (selectedIndex > maxIndex + 1) {
        selectedIndex--;
      }
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(true);
      return;
    }

    // Right movement
    if (input.isRight() && input.rightPressCount() == 0) {
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(false);
      selectedIndex += moveTable[selectedIndex - 1][3];
      if (selectedIndex > maxIndex + 1) {
        selectedIndex--;
      }
      ((MenuItem) Game.instance.level.actorSlots[selectedIndex]).setSelected(true);
    }
  }

  public final void onEvent(byte event, Sprite actor, Object data) {
    // No event handling needed
  }

  public final void tick(KeyEvent input) {
    // No post-update logic needed
  }

  /**
   * Renders the two bottom labels from the string table.
   */
  public final void render(Graphics g) {
    Game.instance.textRenderer.drawString(g, 18, 221, Game.strings[Game.leftLabelIndex]);
    Game.instance.textRenderer.drawString(g, 265, 221, Game.strings[Game.rightLabelIndex]);
  }

  public final boolean isOpen() {
    return false;
  }
}
