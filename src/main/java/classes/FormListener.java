package classes;

/**
 * Told how a message started from a form fares: sending started, sent, or failed.
 */
interface FormListener {
  void returnToMenu();

  void onSaved();

  void onError(Throwable error);
}
