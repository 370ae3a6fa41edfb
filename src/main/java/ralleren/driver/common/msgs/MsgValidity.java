/*
 * Four message validity levels as int constants, rising from 10 to 30.
 */
package ralleren.driver.common.msgs;

public final class MsgValidity 
{
	public final static int Short 	= 10;
	public final static int Medium 	= 15;
	public final static int Long  	= 20;
	public final static int XL 		= 30;
}
