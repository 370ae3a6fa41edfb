/*
 * Holds a driver message's type, text and parsed timestamp, a sent flag starting true, and a
 * broadcast flag.
 */
package ralleren.driver.classes;

import ralleren.driver.common.StaticDeclarations;

import java.text.ParseException;
import java.util.Date;

public class DriverMessage
{
	public int latestThanThisID = -1;
	public int iLatestThanThisID;
	public boolean sentMsgStatus = true; // the status (sent / not sent) of a message

	public String type;
	public Date dateTime;
	public String message;
	public boolean isBroadcast;

	/**
	 * Throws ParseException if the shared format rejects the timestamp; isBroadcast is always
	 * false after this constructor.
	 */
	public DriverMessage(String _type, String _message, String _dateTime) throws ParseException
	{
		this.type = _type;
		this.dateTime = StaticDeclarations.mrmsDateTimeFormat.parse(_dateTime);

		this.message = _message;
		this.isBroadcast = false;
	}
}
