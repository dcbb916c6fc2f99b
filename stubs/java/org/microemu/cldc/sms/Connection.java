/*
 * Stand-in for the phone's SMS service: MicroEmulator opens "sms://number" through this class.
 * It sends nothing; send prints "SMS to <number>: <text>" on standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        System.out.println("SMS to " + number + ": " + ((Text) msg).text);
    }

    public void close()
    {
    }

    static class Text implements TextMessage
    {
        String text;

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
