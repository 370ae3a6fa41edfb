/*
 * Lists three ways a distance can be calculated: quickest, shortest, absolute shortest.
 */
package ralleren.driver.classes;

public enum DistanceCalculationMethod
{
	Quickest, Shortest, AbsoluteShortest
}
