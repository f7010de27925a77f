package classes;

import javax.microedition.lcdui.Graphics;

final class VolumeControl implements GameScreen {
    /**
     * The picture cycles through 1 to 6. These fields are static, so they survive between instances.
     */
    private static byte picture = 1;
    private static boolean lockedShown = false;
    private static boolean gallery = true;

    /**
     * After play (state 4) the picture is the level just opened. The gallery (from the menu, state
     * 3) restarts at 1 and counts the locked picture 0 as shown when it opened on it.
     */
    public final void activate() {
        if (Game.instance.previousState == 4) {
            gallery = false;
            picture = Game.instance.gameType;
            lockedShown = false;
        } else if (Game.instance.previousState == 3) {
            gallery = true;
            picture = 1;
            lockedShown = (Game.instance.gameType == 0);
        }
    }

    public final boolean isOpen() {
        return false;
    }

    public final void handleKey(KeyEvent event) {
        if ((event.isFire() && event.firePressCount() == 0) || (event.pressed[2] && event.pressCount[2] == 0) ||
            (event.pressed[1] && event.pressCount[1] == 0)) {
            // Any confirm or soft key leaves the screen. It goes back to the level chooser only when
            // it is not the gallery and no end text is pending.
            if (!gallery && !Game.endTextPending) Game.instance.showChooseLevel();
            else Game.instance.showMenu();
            return;
        }

        if (event.isLeft() && event.leftPressCount() == 0 ) {
            if (picture - 1 > 0) {
                // Only levels up to option 3 are shown. Stepping past that still moves the
                // counter without showing a level.
                if (picture - 1 <= Game.options[3])  {
                    Game.instance.startLevel(--picture);
                    lockedShown = false;
                } else
                    --picture;
            } else {
                // Going left from 1 wraps to 6. If 6 is beyond option 3, picture 0 is shown once,
                // and lockedShown prevents repeating it.
                picture = 6;
                if (picture <= Game.options[3])  {
                    Game.instance.startLevel(picture);
                    lockedShown = false;
                } else if (lockedShown == false) {
                    Game.instance.startLevel((byte)0);
                    lockedShown = true;
                 }
            }
        } else if (event.isRight() && event.rightPressCount() == 0 ) {
            if (picture + 1 <= 6) {
                if (picture + 1 <= Game.options[3]) {
                    Game.instance.startLevel(++picture);
                    lockedShown = false;
                } else {
                    ++picture;
                    // lockedShown makes picture 0 appear only once while the counter is past the
                    // reachable levels.
                    if (lockedShown == false) {
                        Game.instance.startLevel((byte)0);
                        lockedShown = true;
                     }
                }
            } else {
                // Going right from 6 wraps to 1.
                picture = 1;
                if (picture <= Game.options[3])  {
                    Game.instance.startLevel(picture);
                    lockedShown = false;
                }
            }
        }
    }
    public final void render(Graphics g) {
        // This draws the picture number as, for example, " { 3/6 } " just above the bottom edge.
        Game.instance.textRenderer.drawString(g, 0, 240 - Game.instance.textRenderer.lineHeight - Game.instance.textRenderer.lineHeight/3, " { " +  (picture) + "/" + 6 + " }");
    }
    public final void tick(KeyEvent event) {}
    public final void onEvent(byte type, Sprite source, Object param) {}
}
