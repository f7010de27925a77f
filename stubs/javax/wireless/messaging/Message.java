/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members the
 * game calls. See stubs/org/microemu/cldc/sms/Connection.java for the connection behind it.
 */
package javax.wireless.messaging;

public interface Message {
}
