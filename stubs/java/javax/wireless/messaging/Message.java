/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no served jar has: a message to send.
 */
package javax.wireless.messaging;

public interface Message
{
}
