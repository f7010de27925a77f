package classes;

import javax.microedition.rms.RecordComparator;

/**
 * Orders score records, which start with the score as an int, from the highest score down.
 */
final class ScoreComparator implements RecordComparator {
  public final int compare(byte[] a, byte[] b) {
    int scoreA = score(a);
    int scoreB = score(b);
    if (scoreA == scoreB) {
      return EQUIVALENT;
    }
    // Higher scores precede.
    return scoreA > scoreB ? PRECEDES : FOLLOWS;
  }

  private static int score(byte[] record) {
    // Big-endian, as DataOutputStream.writeInt writes it; the first byte carries the sign. A
    // record under 4 bytes throws.
    return (record[0] << 24) | ((record[1] & 0xFF) << 16) | ((record[2] & 0xFF) << 8) | (record[3] & 0xFF);
  }
}
