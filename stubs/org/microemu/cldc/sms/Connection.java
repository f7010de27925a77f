/*
 * Stand-in for a phone's SMS sending: MicroEmulator's Connector opens "sms://NUMBER" through the class
 * org.microemu.cldc.sms.Connection. It delivers each text message by printing its number and text on
 * standard output, one line a message: "SMS to NUMBER: TEXT".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  private String number;

  public javax.microedition.io.Connection open(String name) throws IOException {
    number = name.substring(name.indexOf("://") + 3);
    return this;
  }

  /**
   * The type is ignored; JSR 120 gives a BinaryMessage for "binary".
   */
  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message message) throws IOException {
    System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    System.out.flush();
  }

  public void close() {
  }

  private static final class Text implements TextMessage {
    private String text;

    public void setPayloadText(String text) {
      this.text = text;
    }

    public String getPayloadText() {
      return text;
    }
  }
}
