package classes;

/**
 * A row of the score table: the date it was made, and the score.
 */
final class ScoreEntry {
  /**
   * Holds the date text the row was made, not a player's name.
   */
  final String name;
  final int score;

  ScoreEntry(String name, int score) {
    this.name = name;
    this.score = score;
  }
}
