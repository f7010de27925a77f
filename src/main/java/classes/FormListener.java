package classes;

/**
 * Told how a message started from a form fares: sending started, sent, or failed.
 */
interface FormListener {
  /**
   * Called on the sender's thread: onSending first, then exactly one of onSent or onError.
   */
  void onSending();

  void onSent();

  void onError(Throwable error);
}
