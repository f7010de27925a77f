/*
 * Stores the number and text in fields, then starts a thread whose run opens an SMS connection to
 * that number, sends the text as one message and reports back to the listener. Purchase goes
 * through the same path as send.
 */
package classes;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message in a thread of its own and tells the listener: sending started, then sent
 * or failed.
 */
final class NumberSender implements Runnable {
  private final FormListener listener;
  private String number;
  private String text;

  NumberSender(FormListener listener) {
    this.listener = listener;
  }

  public final void send(String number, String text) {
    this.number = number;
    this.text = text;
    // The fields are set before the thread starts, so run reads this call's values.
    new Thread(this).start();
  }

  public final void purchase(String number, String text) {
    send(number, text);
  }

  public final void run() {
    listener.onSending();
    try {
      MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
      try {
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        connection.send(message);
      } finally {
        // The connection is closed even when sending throws; a failing close also reaches onError
        // instead of onSent.
        connection.close();
      }
      listener.onSent();
    } catch (Throwable e) {
      listener.onError(e);
    }
  }
}
