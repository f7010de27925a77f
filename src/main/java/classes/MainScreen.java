/*
 * Runs the main menu screen as a state machine held in the byte state. The constructor builds
 * three OptionMenu instances from Game.strings, then starts the title sequence (type 3), the end
 * text (type 6) or the main menu. handleKey passes keys to currentMenu in states 0, 2 and 5, or to
 * textPanel in states 1 and 6. It acts on a key itself only when that call returns false. tick
 * moves the two title sprites through states 3 and 4 until the confirm menu opens. The
 * NumberSender callbacks move the text panel through states 12 to 15, using lastState to remember
 * a request that began in state 17.
 */
package classes;

import game.Almaznik;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class MainScreen implements GameScreen, FormListener {
    // which main menu items are enabled
    private static boolean[] itemEnabled = {false, false, true, true, true, true, true, true, false, false, false, true, true};
    private final Sprite bottomBar, topBar;
    private OptionMenu mainMenu, optionsMenu, currentMenu, confirmMenu;
    private final Font ft = Game.instance.textRenderer;
    /**
     * isOpen reports redraw. This class only ever sets it to true, on each change of screen
     * content.
     */
    private boolean paused, redraw = false;
    private TextPanel textPanel = null;
    private byte titleIndex;
    /**
     * Counts ticks while one title is on screen. The test ++tickCount > 40 switches on the 41st
     * tick.
     */
    private int tickCount;
    private FriendNumberForm numberForm;
    private NumberSender paymentHandler;
    /**
     * 0 main menu, 1 help or about text, 2 options, 3 and 4 titles, 5 confirm menu, 6 end text, 12
     * sending, 13 sent, 14 error, 15 retry hint, 17 loading screen.
     */
    private byte state;
    private static boolean isInputState(byte s) {
        if ((s == 0) || (s == 2) || (s == 5))
            return true;
        return false;
    }
    /**
     * Drawn in the bottom left and bottom right corners, but only in the text states.
     */
    private String leftLabel = "", rightLabel = "";

    private Button downArrow;
    private Button upArrow;
    /**
     * The release methods null these slots one by one and then drop the array.
     */
    private Sprite titles[];

    
    MainScreen(byte type) {
        Stage stage = Game.instance.level;
        // Actor 44 is taken off the stage and shared as the cursor by all three menus, as are the
        // two arrows.
        Button cursor = (Button)stage.findActor((byte)44);
        stage.removeActor(cursor);
        upArrow = (Button)stage.findActor((byte)40);
        downArrow = (Button)stage.findActor((byte)41);
        
        // Any nonzero value in options 3 to 7 enables items 0 and 1 and disables item 2. Option
        // 3 equal to 6 then disables item 0 again. The itemEnabled array is static, so these changes
        // persist into every later MainScreen.
        if (Game.options[3] != 0 || Game.options[4] != 0 ||
            Game.options[5] != 0 || Game.options[6] != 0 || Game.options[7] != 0) {
            itemEnabled[0] = true;
            itemEnabled[1] = true;
            itemEnabled[2] = false;
            if (Game.options[3] == 6) itemEnabled[0] = false;
        }
        // The link item is enabled only when a link name exists, and the friend item only when
        // friendSms is set.
        itemEnabled[10] = Almaznik.instance.wapLinkName != null;
        itemEnabled[7] = Almaznik.instance.friendSms != null;
        String[] labels = new String[13];
        // The first 13 strings are the main menu labels, one per entry in itemEnabled.
        System.arraycopy(Game.strings, 0, labels, 0, 13);
        mainMenu   = new OptionMenu(this, (short)155, (short)80, (byte)13, labels, null, itemEnabled, true, Game.lastMenuItem, upArrow, downArrow, cursor);

        labels = new String[4];
        System.arraycopy(Game.strings, Game.SOUNDLABELIDX, labels, 0 , 4);
        // Only item 1 is flagged enabled. handleKey checks this before it flips that item's button
        // state.
        optionsMenu = new OptionMenu(this, (short)155, (short)80, (byte)3, labels, null, new boolean[]{false, true, false}, false, (byte)0, upArrow, downArrow, cursor);
        labels = new String[2];
        labels[0] = Game.strings[Game.SOUNDOFFIDX];
        labels[1] = Game.strings[Game.SOUNDONIDX];
        // Items are sound off and sound on. In state 5, choosing item 1 keeps option 0, and
        // anything else zeroes it.
        confirmMenu = new OptionMenu(this, (short)155, (short)80, (byte)2, labels, Game.strings[Game.TITLEIDX], new boolean[]{false, false}, false, (byte)0, upArrow, downArrow, cursor);

        titles = new Sprite[2];
        titles[0] = stage.findActor((byte)45);
        titles[1] = stage.findActor((byte)46);
        
        // Both panel bars are copies of the template 42, so they can be hidden and rewound without
        // touching the original.
        Sprite panelBar = stage.actorsById[42];
        topBar = panelBar.spawnClone((short)0, (short)0);
        bottomBar = panelBar.spawnClone((short)0, (short)0);
        bottomBar.visible = false;
        topBar.visible = false;
        // This centres both arrows on a 320-pixel-wide screen. For example, a 200-pixel arrow gets
        // x = 60.
        downArrow.x = upArrow.x = (short)((320 - upArrow.width) >> 1);

        paymentHandler = new NumberSender(this);
        textPanel = new TextPanel(this, downArrow, upArrow, bottomBar, topBar);

        // Type 3 plays the titles and type 6 shows the end text in state 6 without a menu. Any
        // other type opens the main menu directly.
        if (type == 3)
            startTitles();
        else if (type == 6) {
            rightLabel = Game.strings[Game.rightLabelIndex];
            redraw = true;
            String[] text = null;
            try {
                // A failed load is swallowed, so setItems then receives null.
                text = StringEncoder.loadText("/end.txt", ft);
            } catch (Exception e) {}
            textPanel.setItems(text, false, true, false);
            state = 6;
        }
        else
            showMenu(mainMenu, (byte)0);
    }
    
    /**
     * Centres both titles on the 320 by 240 screen and hides them. It then shows title 0 in sprite
     * state 1 and enters state 3.
     */
    private void startTitles() {
        titleIndex = 0;
        // prepare the two title sprites
        for (int i = 0; i < 2; ++i) {
            Sprite title = titles[i];
            title.setState((byte)0);
            // For example, a 100 by 40 sprite gets x = 110 and y = 100.
            title.x = (short)((320 - title.width) >> 1);
            title.y = (short)((240 - title.height) >> 1);
            title.visible = false;
        }
        titles[titleIndex].visible = true;
        titles[titleIndex].setState((byte)1);
        tickCount = 0;
        redraw = true;
        state = 3;
    }

    /**
     * Removes title 0 from the stage and clears its slot. tick calls this when title 1 appears,
     * and a fire press in state 3 calls it too.
     */
    private void releaseFirst() {
        for (int i = 0; i < 1; ++i) {
            Game.instance.level.removeActor(titles[0]);
            titles[0] = null;
        }
    }

    /**
     * This clears the whole titles array, so titles must not be used after this call.
     */
    private void releaseSecond() {
        Game.instance.level.removeActor(titles[1]);
        titles[1] = null;
        titles = null;
    }

    /**
     * The panel bars are rewound and hidden so the new menu starts with no stale bars. The
     * old menu is deactivated before the new one activates.
     */
    private void showMenu(OptionMenu menu, byte type) {
        bottomBar.frameIndex = 0;
        topBar.frameIndex = 0;
        bottomBar.visible = false;
        topBar.visible = false; 
        redraw = true;
            
        // currentMenu is null only on the first call, made from the constructor.
        if (currentMenu != null)
            currentMenu.deactivate();
        currentMenu = menu;
        currentMenu.activate();
        
        state = type;
    }

    /**
     * Hides the menu cursor, shows only the right label and loads the file into the panel as state
     * 1. A load failure leaves null text.
     */
    private void showText(String file) {
        leftLabel = "";
        rightLabel =  Game.strings[Game.rightLabelIndex];
        currentMenu.cursor.visible = false;
        redraw = true;
        String[] text = null;
        try {
            text = StringEncoder.loadText(file, ft);
        } catch (Exception e) {}
        textPanel.setItems(text, true, true, false);
        state = 1;
    }

    /**
     * All keys are ignored while paused, which events 55 and 77 switch on and off.
     */
    public final void handleKey(KeyEvent event) {
        if (paused)
            return;
        boolean processed = false;
        if (isInputState(state))
            processed = currentMenu.handleInput(event);
        else if ((state == 1) || (state == 6)) {
            processed = textPanel.handleInput(event);
        }

        // A key consumed by the menu or the panel gets no further handling.
        if (processed)
            return;

        // State 2 is the options menu. Item 0 changes option 0 with left and right, item 1
        // toggles option 1, and item 2 returns to the main menu.
        if (state == 2) {
            if (event.isFire() && event.firePressCount() == 0) {
                if (currentMenu.selectedIndex == 1) {
                    // The toggle button's animation flips between 0 and 1, and option 1 then
                    // mirrors the resulting button state.
                    if (!currentMenu.carousel && currentMenu.enabledItems[currentMenu.selectedIndex])
                        currentMenu.itemButtons[currentMenu.selectedIndex].setState((byte)((currentMenu.itemButtons[currentMenu.selectedIndex].state == 1) ? 0 : 1));

                    if (currentMenu.itemButtons[1].state == 1)
                        Game.options[1] = 1;
                    else
                        Game.options[1] = 0;
                    Game.saveOptions();
                } else if (currentMenu.selectedIndex == 2) {
                    // Option 1 is copied from the button again before leaving, but it is not saved
                    // at this point.
                    Game.options[1] = (byte)((currentMenu.itemButtons[1].state == 1) ? 1 : 0);
                    showMenu(mainMenu, (byte)0);
                }
            } else if (event.isLeft() && event.leftPressCount() == 0) {
                if (currentMenu.selectedIndex == 0) {
                    // Option 0 never drops below 0. The volume is 100*value/5, so level 3 gives 60.
                    if (Game.options[0] > 0) {
                        --Game.options[0];
                        currentMenu.labels[0] = Game.strings[Game.SOUNDLABELIDX] + " {" + Game.options[0] + "}";
                    }
                    // The volume is reapplied even when option 0 is already 0, and in that case
                    // sounds are stopped.
                    Game.setVolume(100*Game.options[0]/5);
                    if (Game.options[0] == 0)
                        Game.stopSounds(false);
                    else
                        Game.playSound((byte)0, (byte)-1, true);
                }
            } else if (event.isRight() && event.rightPressCount() == 0) {
                // Option 0 is capped at 5, which is 100 percent volume.
                if (currentMenu.selectedIndex == 0 && Game.options[0] < 5) {
                    ++Game.options[0];
                    currentMenu.labels[0] = Game.strings[Game.SOUNDLABELIDX] + " {" + Game.options[0] + "}";
                    Game.setVolume(100*Game.options[0]/5);
                    Game.playSound((byte)0, (byte)-1, true);
                }
            }
        } else {
            if (event.isFire() && event.firePressCount() == 0) {
                if (state == 0) {
                    // Item 9 has no case, so firing on it does nothing here.
                    switch (currentMenu.selectedIndex) {
                        case 0:
                            Game.lastMenuItem = 0;
                            // The chosen level is one more than option 3.
                            Game.instance.worldIndex = (byte)(Game.options[3]+1);
                            Game.instance.showChooseGameType();
                            break;
                        case 3:
                            Game.lastMenuItem = currentMenu.selectedIndex;
                            // Item 3 skips the choosers and starts play at world 1 with gameType
                            // 5.
                            Game.instance.worldIndex = 1;
                            Game.instance.gameType = 5;
                            Game.instance.startPlay();
                            break;
                        case 4:
                            Game.lastMenuItem = currentMenu.selectedIndex;
                            // Item 4 opens level 0 when option 3 is 0 and level 1 otherwise.
                            if (Game.options[3] == 0)
                                Game.instance.startLevel((byte)0);
                            else
                                Game.instance.startLevel((byte)1);
                            break;
                        case 6:
                            showText("/help.txt");
                            break;
                        case 11:
                            showText("/about.txt");
                            break;
                        case 12:
                            Almaznik.instance.quit();
                            break;
                        case 5:
                            // showMenu has already made optionsMenu current, so the lines below
                            // edit the options menu.
                            showMenu(optionsMenu, (byte)2);
                            // The options menu is built from fixed labels, so its sound label and
                            // toggle are refreshed from the options each time it opens. All three
                            // items get the width of the game title.
                            currentMenu.labels[0] = Game.strings[Game.SOUNDLABELIDX] + " {" + Game.options[0] + "}";
                            currentMenu.itemButtons[1].setState((Game.options[1] == 1) ? (byte)1 : (byte)0);
                            int w = ft.stringWidth(Game.strings[Game.GAMETITLEIDX]);
                            currentMenu.itemWidths[1] = currentMenu.itemWidths[2] = currentMenu.itemWidths[0] = w;
                            break;
                        case 1:
                        case 2:
                            // Items 1 and 2 both reset lastMenuItem to 0 and open the level
                            // chooser.
                            Game.lastMenuItem = 0;
                            Game.instance.showChooseLevel();
                            break;
                        case 10:
                            try {
                                // If the platform cannot open the link, the exception is swallowed
                                // and the menu stays.
                                Almaznik.instance.platformRequest(Almaznik.instance.wapLinkName);
                            } catch (ConnectionNotFoundException e) {}
                            break;
                        case 7:
                            // Hides the arrows and cursor and clears the canvas screen. The friend
                            // number form then takes over the display, with this object as its
                            // listener.
                            upArrow.visible = false;
                            downArrow.visible = false;
                            currentMenu.cursor.visible = false;
                            redraw = true;
                            Game.mainCanvas.setScreen(null);
                            numberForm = new FriendNumberForm(Game.strings[Game.FORMTITLEIDX], this);
                            RecordStore rmStore = null;
                            // prefill the last saved friend number
                            try {
                                // The true argument creates the store if it does not exist. Only
                                // the first record from the enumeration is read, as one UTF
                                // string.
                                rmStore  = RecordStore.openRecordStore("frndNumRMS", true );
                                if(rmStore.getNumRecords() > 0) {
                                    RecordEnumeration  re  = rmStore.enumerateRecords(null, null, true);
                                    ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord() );
                                    DataInputStream dis = new DataInputStream(bais);
                                    numberForm.numberField.setString( dis.readUTF() );
                                }

                                rmStore.closeRecordStore();
                            } catch (Exception err) {}
                            Display.getDisplay(Almaznik.instance).setCurrent(numberForm);
                            // append and drop a dummy item
                            numberForm.append("Shit");
                            numberForm.delete(numberForm.size() - 1);
                            break;
                        case 8:
                            // Item 8 opens the loading screen, state 17, where fire or key 1
                            // starts the purchase.
                            showLoading();
                            break;
                    }
                } else if (state == 3) {
                    // Fire during the first title skips the sequence: both title sprites are
                    // released and the confirm menu opens.
                    releaseFirst();
                    releaseSecond();
                    showMenu(confirmMenu, (byte)5);
                } else if (state == 5) {
                    // After the first-run choice, this menu is not reached again through these
                    // states.
                    Game.instance.firstRun = false; 
                    // In the confirm menu, item 1 keeps option 0 and any other choice resets it
                    // to 0.
                    Game.options[0] = (byte)((currentMenu.selectedIndex == 1) ? Game.options[0] : 0);
                    Game.setVolume(100*Game.options[0]/5);
                    Game.playSound((byte)0, (byte)-1, false);
                    showMenu(mainMenu, (byte)0);
                } else if (state == 17) {
                    startPurchase();
                }
            } else if (event.pressed[1] && event.pressCount[1] == 0) {
                if (state == 2) {
                    showMenu(mainMenu, (byte)0);
                } else if (state == 17)
                    startPurchase();
            } else if (event.pressed[2] && event.pressCount[2] == 0) {
                // In the result and loading states, key 2 is passed to the panel's select.
                if ((state == 17) || (state == 15) || (state == 16) ||
                    (state == 14) || (state == 13) || (state == 18)) {
                    textPanel.select();
                }
            }
        }
    }
    
    private void startPurchase() {
        paymentHandler.purchase("7063", "YOUR_SERVICE_ID");
    }
    /**
     * The clip is saved first and restored last, so clipping set by the menu or panel does not
     * leak into later drawing.
     */
    public final void render(Graphics g) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        switch (state) {
            case 0:
            case 2:
            case 5:
                currentMenu.paint(g);
                break;
            // State 6 clears the screen to black and then falls through to draw the text panel and
            // labels.
            case 6:
                g.setColor(0x000000);
                g.fillRect(0, 0, 320, 240);
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                
                textPanel.paint(g);
                // Both labels sit 4 pixels above the bottom edge. For example, a lineHeight of 16
                // gives y = 220, and the right label ends at x = 310.
                ft.drawString(g, 10, 236-ft.lineHeight, leftLabel);
                ft.drawString(g, 310 - ft.stringWidth(rightLabel), 236 - ft.lineHeight, rightLabel);
                break;
            // State 3 only blacks the screen. State 4 falls to the default case and draws nothing
            // here.
            case 3:
                g.setColor(0x000000);
                g.fillRect(0, 0, 320, 240);
                break;
            default:
                break;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Set by onSending. onSent resets it to 0 after the loading-screen path, and onError leaves it
     * unchanged.
     */
    private byte lastState = 0;
    public final void tick(KeyEvent event) {
        // While text is showing, tick only calls tick() on the panel and skips the rest.
        if ((state == 1) || (state == 6) || StringEncoder.inRange(state, (short)11, (short)18)) {
            textPanel.tick();
            return;
        }

        // While paused, the current menu still animates but title timing stops.
        if (paused) {
            if (isInputState(state))
                currentMenu.animate();

            return;
        }

        if (state == 3) {
            if (++tickCount > 40) {
                titles[titleIndex].visible = false;
                ++titleIndex;
                if (titleIndex == 1) {
                    releaseFirst();
                    titles[1].x = (short)((320 - titles[1].width) >> 1);
                    // The second title is centred across but sits on the bottom edge of the
                    // screen.
                    titles[1].y = (short)(240 - titles[1].height);
                    titles[1].visible = true;
                    // State 4 waits another 41 ticks, then releases title 1 and opens the confirm
                    // menu.
                    state = 4;
                    tickCount = 0;

                    return;
                } else {
                    titles[titleIndex].visible = true;
                    tickCount = 0;
                    return;
                }
            }
            return;
        }
        if (state == 4) {
            if (++tickCount > 40) {
                releaseSecond();
                showMenu(confirmMenu, (byte)5);
                return;
            }
            return;
        }
    }

    public final void activate() {}
    /**
     * Event 100 returns to the main menu from any state. Event ids other than 55, 77 and 100 are
     * ignored.
     */
    public final void onEvent(byte eventId, Sprite source, Object param) {
        switch (eventId) {
            case 55:
                paused = true;
                break;
            case 77:
                paused = false;
                break;
            case 100:
                showMenu(mainMenu, (byte)0);
                break;
        }
    }
    public final boolean isOpen() 
    {
        return redraw;
    }

    /**
     * Hides both arrows and the cursor of the current menu, if there is one.
     */
    private void hideArrows() {
        upArrow.visible = false;
        downArrow.visible = false;
        if (currentMenu != null)
            currentMenu.cursor.visible = false;
        redraw = true;
    }

    /**
     * The loading text is wrapped to 240 pixels. The top text goes on the left label and the game
     * title on the right.
     */
    private void showLoading() {
        hideArrows();
        rightLabel = Game.strings[Game.GAMETITLEIDX];

        String[] text = StringEncoder.wrapText(Game.strings[Game.LOADINGTEXTIDX], 240, ft);
        leftLabel = Game.strings[Game.TOPTEXTIDX];
        textPanel.setItems(text, true, false, true);
        state = 17;
    }

    /**
     * NumberSender calls this before a send, and state 12 shows the wrapped sending text with no
     * labels.
     */
    public final void onSending() {
        // The current state is remembered so that onError and onSent can tell a request
        // started from the loading screen (state 17).
        lastState = state;
        hideArrows();
        leftLabel = "";
        rightLabel = "";

        String[] text = StringEncoder.wrapText(Game.strings[Game.SENDINGIDX], 240, ft);
        textPanel.setItems(text, true, false, true);
        state = 12;
    }

    /**
     * A failure that began on the loading screen returns to it. Any other failure shows the error
     * text in state 14.
     */
    public final void onError(Throwable reason) {
        if ((state == 17) || (lastState == 17))
            showLoading();
        else {
            hideArrows();
            leftLabel = "";
            rightLabel = Game.strings[Game.rightLabelIndex];
            String[] text = StringEncoder.wrapText(Game.strings[Game.ERRORIDX], 240, ft);
            textPanel.setItems(text, true, false, true);
            state = 14;
        }
    }
    public final void onSent() {
        // After loading, the retry hint is shown and lastState is cleared so the next call takes
        // the other branch. Otherwise the sent text is shown in state 13.
        if ((state == 17) || (lastState == 17)) {
            hideArrows();
            leftLabel = "";
            rightLabel = Game.strings[Game.rightLabelIndex];
            String[] text = StringEncoder.wrapText(Game.strings[Game.RETRYHINTIDX], 240, ft);
            textPanel.setItems(text, true, false, true);
            lastState = 0;
            state = 15;
        } else {
            hideArrows();
            leftLabel = "";
            rightLabel = Game.strings[Game.rightLabelIndex];
            String[] text = StringEncoder.wrapText(Game.strings[Game.SENTIDX], 240, ft);
            textPanel.setItems(text, true, false, true);
            state = 13;

        }
    }
}
