/*
 * Holds a dispatcher message's type, text and parsed timestamp, with a sent flag that starts true.
 */
package ralleren.driver.classes;

import ralleren.driver.common.StaticDeclarations;

import java.text.ParseException;
import java.util.Date;

public class DispatcherMessage
{
	public int latestThanThisID = -1;
	public int iLatestThanThisID;
	public boolean sentMsgStatus = true; // the status (sent / not sent) of a message

	public String type;
	public Date dateTime;
	public String message;

	/**
	 * Throws ParseException when the shared date-time format can't parse the timestamp string.
	 */
	public DispatcherMessage(String _type, String _message, String _dateTime) throws ParseException
	{
		this.type = _type;
		this.dateTime = StaticDeclarations.mrmsDateTimeFormat.parse(_dateTime);

		this.message = _message;
	}
}
