package classes;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's sounds, one MMAPI Player a file. A file whose Player fails to open is left out, and
 * the calls that would play it do nothing.
 */
final class SoundManager {
  private static final String[] CONTENT_TYPES = {"audio/midi"};
  private final Hashtable players = new Hashtable();
  /** Volume 0..100 that every player is set to. */
  private int volume;

  SoundManager(byte volume) {
    this.volume = volume;
  }

  /** Opens a player for the file: format 0 is MIDI; stage 1 realizes it, 2 also prefetches it. */
  final void loadFile(String path, byte format, int stage) {
    try {
      // format indexes CONTENT_TYPES, so only 0 is valid; any other fails here and the file is
      // left out.
      Player player = Manager.createPlayer(getClass().getResourceAsStream(path), CONTENT_TYPES[format]);
      player.realize();
      if (stage > 1) {
        player.prefetch();
      }
      // Stored only after it has realized, so every stored player can start.
      players.put(path, player);
    } catch (Exception e) {
    }
  }

  /** Sets every player's volume to level, 0..100. */
  final void setVolume(byte level) {
    volume = level;
    for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
      applyVolume((Player) e.nextElement());
    }
  }

  private void applyVolume(Player player) {
    // A player without volume control keeps its own level.
    javax.microedition.media.control.VolumeControl control =
        (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(volume);
    }
  }

  final void playMusic(String path) {
    playFile(path, (byte) -1, true);
  }

  /** Plays the file loops times (-1 for ever); exclusive stops the other sounds first. */
  final void playFile(String path, byte loops, boolean exclusive) {
    if (exclusive) {
      stopAll();
    }
    Player player = (Player) players.get(path);
    // A player already started is left running, so asking for the same music again does not
    // restart it.
    if (player == null || player.getState() == Player.STARTED) {
      return;
    }
    try {
      // -1 loops until stopped.
      player.setLoopCount(loops);
      // Volume is applied at each start, so a level set while it was stopped still holds.
      applyVolume(player);
      player.start();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  final void stopAll() {
    for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
      try {
        ((Player) e.nextElement()).stop();
      } catch (MediaException ex) {
      }
    }
  }

  final void releaseAll() {
    for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
      ((Player) e.nextElement()).close();
    }
    // After this every play call finds nothing and does nothing until files are loaded again.
    players.clear();
  }
}
