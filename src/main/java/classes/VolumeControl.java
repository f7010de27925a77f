package classes;

import javax.microedition.lcdui.Graphics;

final class VolumeControl implements GameScreen {
    /**
     * The level cycles through 1 to 6. These fields are static, so they survive between instances.
     */
    private static byte currectVolumeLevel = 1;
    private static boolean btnDown = false;
    private static boolean loudspeaker = true;

    /**
     * Mode 4 takes the level from the board's volume. Mode 3 restarts at 1 and marks the button
     * down when the volume is 0.
     */
    public final void activate() {
        if (Game.instance.previousState == 4) {
            loudspeaker = false;
            currectVolumeLevel = Game.instance.gameType;
            btnDown = false;
        } else if (Game.instance.previousState == 3) {
            loudspeaker = true;
            currectVolumeLevel = 1;
            btnDown = (Game.instance.gameType == 0);
        }
    }

    public final boolean isOpen() {
        return false;
    }

    public final void handleKey(KeyEvent event) {
        if ((event.isFire() && event.firePressCount() == 0) || (event.pressed[2] && event.pressCount[2] == 0) ||
            (event.pressed[1] && event.pressCount[1] == 0)) {
            // Any confirm or soft key leaves the screen. It goes back only when not in loudspeaker
            // mode and no end text is pending.
            if (!loudspeaker && !Game.endTextPending) Game.instance.showChooseLevel();
            else Game.instance.showMenu();
            return;
        }

        if (event.isLeft() && event.leftPressCount() == 0 ) {
            if (currectVolumeLevel - 1 > 0) {
                // Only levels up to option 3 are shown. Stepping past that still moves the
                // counter without showing a level.
                if (currectVolumeLevel - 1 <= Game.options[3])  {
                    Game.instance.startLevel(--currectVolumeLevel);
                    btnDown = false;
                } else
                    --currectVolumeLevel;
            } else {
                // Going left from 1 wraps to 6. If 6 is beyond option 3, screen 0 is shown once,
                // and btnDown prevents repeating it.
                currectVolumeLevel = (byte)6;
                if (currectVolumeLevel <= Game.options[3])  {
                    Game.instance.startLevel(currectVolumeLevel);
                    btnDown = false;
                } else if (btnDown == false) {
                    Game.instance.startLevel((byte)0);
                    btnDown = true;
                 }
            }
        } else if (event.isRight() && event.rightPressCount() == 0 ) {
            if (currectVolumeLevel + 1 <= 6) {
                if (currectVolumeLevel + 1 <= Game.options[3]) {
                    Game.instance.startLevel(++currectVolumeLevel);
                    btnDown = false;
                } else {
                    ++currectVolumeLevel;
                    // btnDown makes screen 0 appear only once while the counter is past the
                    // reachable levels.
                    if (btnDown == false) {
                        Game.instance.startLevel((byte)0);
                        btnDown = true;
                     }
                }
            } else {
                // Going right from 6 wraps to 1.
                currectVolumeLevel = 1;
                if (currectVolumeLevel <= Game.options[3])  {
                    Game.instance.startLevel(currectVolumeLevel);
                    btnDown = false;
                }
            }
        }
    }
    public final void render(Graphics g) {
        // This draws the level as, for example, " { 3/6 } " just above the bottom edge.
        Game.instance.textRenderer.drawString(g, 0, 240 - Game.instance.textRenderer.lineHeight - Game.instance.textRenderer.lineHeight/3, " { " +  (currectVolumeLevel) + "/" + 6 + " }");
    }
    public final void tick(KeyEvent event) {}
    public final void onEvent(byte type, Sprite source, Object param) {}
}
