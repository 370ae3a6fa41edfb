/*
 * Five message priority levels as int constants, ascending from Lowest 0 to Highest 4.
 */
package ralleren.driver.common.msgs;

public class MsgPriority
{
	public final static int Lowest 					= 0;
	public final static int BelowNormal 			= 1;
	public final static int Normal 					= 2;
	public final static int AboveNormal				= 3;
	public final static int Highest					= 4;
}
