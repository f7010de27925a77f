/*
 * Follows a first start from the title pictures (menu states 3 and 4) through the sound question
 * to the main menu, answering down then fire. It then checks the sound level and the first menu
 * items.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void titleSoundQuestionThenMainMenu() {
    Phone.start();
    Phone.waitForScreen(3);
    Phone.waitFor("the title", () -> Phone.menuState() == 3);
    Phone.waitFor("the second title picture", () -> Phone.menuState() == 4);
    Phone.waitFor("the sound question", () -> Phone.menuState() == 5);
    // Down moves the answer; waiting for paused to clear lets the scroll finish before fire takes
    // the answer.
    Phone.press(Phone.DOWN);
    Phone.waitFor("the scroll", () -> !(Boolean) Phone.field(Phone.dialog(), "paused"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.menuState() == 0);
    assertEquals("keeping the sound keeps its level", 3, Game.options[0]);
    OptionMenu menu = (OptionMenu) Phone.field(Phone.dialog(), "mainMenu");
    assertEquals("New game", menu.labels[menu.selectedIndex]);
    Phone.press(Phone.DOWN);
    Phone.waitFor("the menu to move", () -> menu.selectedIndex != 2);
    assertEquals("Endless", menu.labels[menu.selectedIndex]);
    assertTrue(menu.enabledItems[7]);
  }
}
