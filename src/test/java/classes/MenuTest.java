/*
 * Drives the menu screens by pressing keys into the running game: the level and mode choosers, the
 * gallery, the options, help and about, the SMS form and the web link. Each test starts from a new
 * main menu through Phone.mainMenu. The tests that raise Game.options[3] put it back to 0, so
 * later tests in the same JVM see no finished levels. One test covers a press and release that
 * fall between two ticks.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import game.Almaznik;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
  @Test
  public void levelAndModeChooser() {
    // With one level done, the chooser opens on level 2, the first level not yet done.
    Game.options[3] = 1;
    Phone.mainMenu();
    Phone.choose("Select level");
    Phone.waitForScreen(5);
    Sprite[] items = Game.instance.level.actorSlots;
    assertEquals("level 1 is done", 4, items[1].state);
    assertEquals("level 2 is open and chosen", 3, items[2].state);
    assertEquals("level 3 is locked", 0, items[3].state);
    Phone.press(Phone.RIGHT);
    assertEquals("a locked level cannot be chosen", 3, items[2].state);
    // Left selects the done level 1, and its state goes from 4 to 5 once it is chosen.
    Phone.press(Phone.LEFT);
    assertEquals(5, items[1].state);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(6);
    assertEquals(1, Game.instance.worldIndex);
    assertEquals("every mode of a done level is marked won", 3, Game.instance.level.actorSlots[1].state);
    // Down from mode 1 lands on mode 3, the row below, and the move starts the sparks that the
    // next wait looks for.
    Phone.press(Phone.DOWN);
    Phone.waitFor("the sparks", () -> Game.instance.level.findActor((byte) 31) != null);
    assertEquals("down goes to the row below", 3, Game.instance.level.actorSlots[3].state);
    Phone.waitFor("the sparks to end", () -> Game.instance.level.findActor((byte) 31) == null);
    // Waiting for the first sparks to end before this press is what makes the check about energy
    // given back, rather than energy left over from the earlier move.
    Phone.press(Phone.UP);
    Phone.waitFor("sparks on a third move: ended sparks give their energy back",
        () -> Game.instance.level.findActor((byte) 31) != null);
    // Each right soft press backs out one screen: from the mode chooser to the level chooser, then
    // to the main menu.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(5);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
    Game.options[3] = 0;
  }

  @Test
  public void aPressAfterAReleaseNoTickSawStillCounts() {
    // The canvas key methods are called directly here, because Phone.press would wait for a tick
    // to see each key.
    Phone.modeChooser(1);
    GameScreen chooser = Phone.overlay();
    byte first = (Byte) Phone.field(chooser, "selected");
    Game.mainCanvas.keyPressed(Phone.RIGHT);
    Phone.waitFor("the first move", () -> (Byte) Phone.field(chooser, "selected") == first + 1);
    // Holding the monitor of Game.instance keeps the tick thread out of the game for the whole
    // block.
    synchronized (Game.instance) {
      // The tick thread has read the held key and waits for the game: it sees none of this.
      Phone.sleep(150);
      // This full press and release must still count as a second move even though no tick sees the
      // key held; the wait below expects selected to be two past its start.
      Game.mainCanvas.keyReleased(Phone.RIGHT);
      Game.mainCanvas.keyPressed(Phone.RIGHT);
      Game.mainCanvas.keyReleased(Phone.RIGHT);
    }
    Phone.waitFor("the second move", () -> (Byte) Phone.field(chooser, "selected") == first + 2);
  }

  @Test
  public void gallery() {
    // With two levels done, pictures 1 and 2 are open and the third shows as locked, with gameType
    // 0.
    Game.options[3] = 2;
    Phone.mainMenu();
    Phone.choose("Gallery");
    Phone.waitFor("picture 1", () -> Phone.screen() == 7 && Game.instance.gameType == 1);
    // The second wait also needs the picture screen's overlay to exist before a key is sent.
    Phone.waitForScreen(7);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("picture 2", () -> Phone.screen() == 7 && Game.instance.gameType == 2);
    Phone.waitForScreen(7);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the locked picture", () -> Phone.screen() == 7 && Game.instance.gameType == 0);
    Phone.waitForScreen(7);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
    Game.options[3] = 0;
  }

  @Test
  public void options() {
    Phone.mainMenu();
    Phone.choose("Options");
    Phone.waitFor("the options", () -> Phone.menuState() == 2 && Phone.idle());
    // options[0] is the sound level; right raises it by one and the label shows the new value in
    // braces.
    byte level = Game.options[0];
    Phone.press(Phone.RIGHT);
    assertEquals(level + 1, Game.options[0]);
    OptionMenu menu = (OptionMenu) Phone.field(Phone.dialog(), "currentMenu");
    assertEquals("Sound {" + (level + 1) + "}", menu.labels[0]);
    // Two lefts from level + 1 give level - 1, clamped at 0: from 0, right gives 1 and two lefts
    // give 0, not -1.
    Phone.press(Phone.LEFT, Phone.LEFT);
    assertEquals(Math.max(0, level - 1), Game.options[0]);
    byte vibration = Game.options[1];
    Phone.press(Phone.DOWN);
    Phone.waitFor("the vibration item", () -> menu.selectedIndex == 1 && Phone.idle());
    Phone.press(Phone.FIRE);
    assertEquals(1 - vibration, Game.options[1]);
    Phone.press(Phone.DOWN);
    Phone.waitFor("the back item", () -> menu.selectedIndex == 2 && Phone.idle());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
  }

  @Test
  public void helpAndAbout() {
    Phone.mainMenu();
    Phone.choose("Help");
    Phone.waitFor("the help text", () -> Phone.menuState() == 1);
    // This same panel object is read again after About opens, so the test relies on Help and About
    // sharing one text panel.
    TextPanel panel = (TextPanel) Phone.field(Phone.dialog(), "textPanel");
    Phone.waitFor("the page to open", () -> Phone.idle());
    // More than eight lines means the text pages, so down has somewhere to go.
    assertTrue(panel.items.length > 8);
    Phone.press(Phone.DOWN);
    // firstIndex is a short, so the expected value is cast to compare equal as a boxed Short
    // rather than an Integer.
    assertEquals("down pages on", (short) 1, Phone.field(panel, "firstIndex"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0 && Phone.idle());
    Phone.choose("About");
    Phone.waitFor("the about text", () -> Phone.menuState() == 1 && Phone.idle());
    assertEquals("Match Three", panel.items[0]);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
  }

  @Test
  public void sendToAFriend() throws Exception {
    Phone.mainMenu();
    Phone.choose("Send to a friend");
    Phone.waitFor("the form", () -> Display.getDisplay(Almaznik.instance).getCurrent() instanceof FriendNumberForm);
    FriendNumberForm form = (FriendNumberForm) Display.getDisplay(Almaznik.instance).getCurrent();
    form.commandAction((javax.microedition.lcdui.Command) Phone.field(form, "okCommand"), form);
    assertFalse("an empty number sends nothing", (Boolean) Phone.field(form, "sending"));
    form.numberField.setString("5551234");
    ((javax.microedition.lcdui.ChoiceGroup) Phone.field(form, "encodeChoice")).setSelectedIndex(0, true);
    // The SMS connection prints each message on standard output, so output is captured until the
    // menu reaches state 13 and restored in finally, even on a timeout.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      form.commandAction((javax.microedition.lcdui.Command) Phone.field(form, "okCommand"), form);
      Phone.waitFor("sent", () -> Phone.menuState() == 13);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("SMS to 5551234: Hi! Try this match-three puzzle on your phone."));
    assertTrue(Display.getDisplay(Almaznik.instance).getCurrent() instanceof KeyEvent);
    Phone.waitFor("the text", Phone::idle);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0 && Phone.idle());
    // This time the fire key is released on the form, which the canvas never hears of.
    Game.mainCanvas.keyPressed(Phone.FIRE);
    Phone.waitFor("the form", () -> Display.getDisplay(Almaznik.instance).getCurrent() instanceof FriendNumberForm);
    FriendNumberForm again = (FriendNumberForm) Display.getDisplay(Almaznik.instance).getCurrent();
    assertEquals("the last number is kept", "5551234", again.numberField.getString());
    again.commandAction((javax.microedition.lcdui.Command) Phone.field(again, "backCommand"), again);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0 && Phone.idle());
    // Phone.press sends a press and a release; this one press must open the form, even though the
    // earlier FIRE was never released on the canvas.
    Phone.press(Phone.FIRE);
    Phone.waitFor("one press to open the form again",
        () -> Display.getDisplay(Almaznik.instance).getCurrent() instanceof FriendNumberForm);
    FriendNumberForm third = (FriendNumberForm) Display.getDisplay(Almaznik.instance).getCurrent();
    third.commandAction((javax.microedition.lcdui.Command) Phone.field(third, "backCommand"), third);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
  }

  @Test
  public void webLink() {
    List<String> messages = new ArrayList<>();
    // MicroEmulator reports the link through its Message listeners; collecting each text lets the
    // wait find the request.
    Message.addListener((level, title, text, error) -> messages.add(text));
    Phone.mainMenu();
    Phone.choose("Web link");
    Phone.waitFor("the request", () -> messages.stream().anyMatch(m -> m.contains("http://localhost:8080/")));
  }
}
