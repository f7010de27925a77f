/*
 * Plays one endless game through the Phone helpers against a score store seeded with five records.
 * It reaches a second level, ends the game and checks the ranked score list, the record count, the
 * blinking new row and the after-game menu. Then it restarts and checks that a score below all
 * five kept ones still shows.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndlessTest {
  private static RecordStore scores() throws Exception {
    // The true argument creates the store if it does not exist yet.
    return RecordStore.openRecordStore("RMS.Almaz.score", true);
  }

  private static void addScore(int score) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The record leads with the score as an int, the layout ScoreComparator ranks by, followed by
    // a date string.
    out.writeInt(score);
    out.writeUTF("01.01.2026");
    RecordStore store = scores();
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  /** Ends the endless game with the score and returns the score list once it is open. */
  private static TextPanel endWith(Board board, int score) {
    synchronized (Game.instance) {
      Phone.set(board, "score", score);
      Phone.set(board, "timeLeft", 1);
    }
    ScoreScreen screen = (ScoreScreen) Phone.dialog();
    // The test treats state 12 with input unlocked as the score list being ready.
    Phone.waitFor("the score list", () -> ((Number) Phone.field(screen, "state")).intValue() == 12
        && !(Boolean) Phone.field(screen, "inputLocked"));
    return (TextPanel) Phone.field(screen, "list");
  }

  @Test
  public void endlessKeepsTheBestFive() throws Exception {
    Phone.start();
    for (int score : new int[] {100, 500, 300, 200, 400}) {
      addScore(score);
    }
    Phone.mainMenu();
    Phone.choose("Endless");
    Board board = Phone.board();
    assertEquals("the endless intro shows", 10, Phone.intro);
    assertEquals("once", 1, Game.options[2]);
    assertTrue("endless time starts full", (Integer) Phone.field(board, "timeLeft") > 3900);
    assertEquals(5, Game.instance.gameType);
    synchronized (Game.instance) {
      Phone.set(board, "score", 1000);
    }
    // A score of 1000 is enough to reach level 2, and that level raises the time limit to 4500.
    Phone.waitFor("the next level", () -> (Integer) Phone.field(board, "levelCount") == 2);
    assertEquals("each level adds time", 4500, Phone.field(board, "timeMax"));
    // The kept scores are 500, 400 and 300, then 350, then 200; so 350 lands in items[2], 200 in
    // items[4], and 100 drops out, leaving five records.
    TextPanel list = endWith(board, 350);
    String today = (String) Phone.field(Phone.dialog(), "currentDate");
    assertEquals(5, list.items.length);
    assertEquals("% " + today + " ...... 350", list.items[2]);
    assertTrue(list.items[4].endsWith(" 200"));
    assertEquals("the sixth record is deleted", 5, scores().getNumRecords());
    // The new row blinks by going empty on some ticks.
    Phone.waitFor("the new score to blink", () -> list.items[2].length() == 0);
    Phone.press(Phone.FIRE);
    ScoreScreen screen = (ScoreScreen) Phone.dialog();
    Phone.waitFor("the menu", () -> ((Number) Phone.field(screen, "state")).intValue() == 1
        && !(Boolean) Phone.field(screen, "inputLocked"));
    OptionMenu menu = (OptionMenu) Phone.field(screen, "selector");
    // After an endless game the menu disables Resume and the mode choice, so FIRE picks Restart.
    assertFalse("no Resume", menu.enabledItems[0]);
    assertFalse("no mode to choose", menu.enabledItems[2]);
    Phone.press(Phone.FIRE);
    Board again = Phone.board();
    assertEquals("Restart plays endless again", 5, Game.instance.gameType);
    TextPanel lower = endWith(again, 50);
    // 50 ranks below all five kept scores, so it shows as a sixth row with two spaces in place of
    // the "% " marker, and nothing is stored.
    Phone.waitFor("the blinking row", () -> lower.items[5].length() > 0);
    assertEquals("a score below the five shows as a sixth row", "  " + today + " ...... 50", lower.items[5]);
    assertEquals(5, scores().getNumRecords());
  }
}
