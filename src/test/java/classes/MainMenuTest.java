/*
 * Checks that the main menu's enabled items follow the progress saved in Game.options. A fresh
 * profile offers New game. A won mode swaps New game for Continue, which leads into the mode
 * chooser. Six finished levels remove Continue.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void itemsFollowProgress() {
    OptionMenu menu = Phone.mainMenu();
    assertTrue("New game", menu.enabledItems[2]);
    assertFalse("Continue", menu.enabledItems[0]);
    assertFalse("Buy stays disabled", menu.enabledItems[8]);
    assertTrue("the FriendSMS property shows Send to a friend", menu.enabledItems[7]);
    assertTrue("the link property shows the web link", menu.enabledItems[10]);
    Game.options[5] = 1;
    // mainMenu builds a new main menu, so the items reflect the option just set.
    menu = Phone.mainMenu();
    assertFalse("a won mode replaces New game", menu.enabledItems[2]);
    assertTrue(menu.enabledItems[1]);
    Phone.choose("Continue");
    Phone.waitForScreen(6);
    assertEquals(1, Game.instance.worldIndex);
    assertEquals("the won mode is marked", 2, Game.instance.level.actorSlots[2].state);
    assertEquals("the first mode not won is chosen", 1, Game.instance.level.actorSlots[1].state);
    Game.options[3] = 6;
    menu = Phone.mainMenu();
    assertFalse("Continue goes once all six levels are done", menu.enabledItems[0]);
  }
}
