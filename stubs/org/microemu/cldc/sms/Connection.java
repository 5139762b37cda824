/*
 * STAND-IN for the phone's SMS service (JSR-120), which cannot be had here. MicroEmulator opens
 * "sms://NUMBER" through the class org.microemu.cldc.sms.Connection; the one in
 * microemu-jsr-120 2.0.3 opens as null, so this class of the same name comes before that jar on
 * the class path (run.sh; the tests' class path puts target/classes before every jar). It sends
 * nothing: send() writes the message's address and text to standard output.
 * Only what SmsSender calls does anything (open, newMessage, setPayloadText, send).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Ignores type; JSR-120 makes a binary message for "binary".
     */
    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.address = address;
        return message;
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    /**
     * Always 1; JSR-120 counts the segments the message's length needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String address;
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
