/*
 * Integer constants naming three acknowledgement kinds, numbered 0 to 2.
 */
package ralleren.driver.common.msgs;

public final class AckType
{
	public static final int NEW 				= 0;
	public static final int SACK 				= 1;
	public static final int DACK 				= 2;
}
