package classes;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Almaznik;

public class ExitTest {
  @Test
  public void exitSavesOptionsAndEnds() throws Exception {
    Phone.mainMenu();
    Game.options[1] = 1;
    Game.options[3] = 2;
    Phone.choose("Exit");
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Almaznik.instance);
    RecordStore store = RecordStore.openRecordStore("RMS.Almaz.options", false);
    byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    assertArrayEquals(Game.options, saved);
  }
}
