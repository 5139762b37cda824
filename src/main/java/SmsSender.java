/*
 * Sends one text message to a phone number on its own thread and reports the outcome with a
 * message page on the active slot.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender
implements Runnable
{
	private String phoneNumber;
	private String messageText;

	public SmsSender(String phoneNumber, String messageText)
	{
		this.phoneNumber = phoneNumber;
		this.messageText = messageText;
	}

    public final void send()
    {
        (new Thread(this)).start();
    }

	public final void run()
	{
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection)Connector.open("sms://" + phoneNumber);
			TextMessage smsMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			smsMsg.setPayloadText(messageText);
			conn.send(smsMsg);
			PageLoader.create(Strings.getString(58),
								Strings.getString(212),
								1, 0, 0, THJava.activeSlot);
		}
		catch (Exception ex)
		{
			PageLoader.create(Strings.getString(52),
					Strings.getString(213),
					1, 0, 0, THJava.activeSlot);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory only reclaims memory; no page is shown.
			THJava.reclaimMemory(THJava.memoryReserve, null);
		}
		finally
		{
			try { if (conn != null) conn.close(); } catch (Exception e) {}
		}
	}
}
