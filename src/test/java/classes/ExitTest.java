/*
 * Checks that options and level progress survive a full restart. The first test sets Game.options
 * and leaves through Exit, with the record stores kept in files under a new temporary home. It
 * then runs the nested Restarted test in a second JVM pointed at the same home. The child's exit
 * status decides the result, and its output becomes the failure message.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Almaznik;

public class ExitTest {
  @Test
  public void optionsAndProgressSurviveARestart() throws Exception {
    String home = Files.createTempDirectory("phone").toString();
    // Both properties must be set before Phone is first used, since Phone's static initializer
    // starts the emulator and reads phone.rms only once.
    System.setProperty("user.home", home);
    System.setProperty("phone.rms", "file");
    Phone.mainMenu();
    Game.options[0] = 1;
    Game.options[1] = 1;
    Game.options[3] = 2;
    Phone.choose("Exit");
    // Exit must have ended the MIDlet, and so written its stores, before the second JVM reads
    // them.
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Almaznik.instance);
    Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
        "-Dphone.rms=file", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "org.junit.runner.JUnitCore", Restarted.class.getName()).redirectErrorStream(true).start();
    String printed = new String(restart.getInputStream().readAllBytes());
    // JUnitCore exits with 0 only when every test it ran passed, so a failure in Restarted shows
    // up here with its printed trace.
    assertEquals(printed, 0, restart.waitFor());
  }

  /** The new start, in a JVM of its own on the record stores the first one saved at exit. */
  public static class Restarted {
    @Test
    public void showsWhatWasSaved() {
      Phone.start();
      Phone.waitFor("the sound question", () -> Phone.menuState() == 5 && Phone.idle());
      Phone.press(Phone.DOWN);
      Phone.waitFor("the scroll", Phone::idle);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the main menu", () -> Phone.menuState() == 0 && Phone.idle());
      OptionMenu menu = (OptionMenu) Phone.field(Phone.dialog(), "mainMenu");
      assertTrue("Continue", menu.enabledItems[0]);
      assertTrue("Select level", menu.enabledItems[1]);
      Phone.choose("Options");
      Phone.waitFor("the options", () -> Phone.menuState() == 2);
      OptionMenu options = (OptionMenu) Phone.field(Phone.dialog(), "currentMenu");
      assertEquals("Sound {1}", options.labels[0]);
      assertEquals("vibration on", 1, options.itemButtons[1].state);
    }
  }
}
