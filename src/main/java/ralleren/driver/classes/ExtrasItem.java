/*
 * Holds one extra's name and price, with added and checked flags and an old price, all public
 * fields.
 */
package ralleren.driver.classes;

public class ExtrasItem
{
	public ExtrasItem()
	{
		_name = "";
		_price = 0;
	}

	public ExtrasItem(String name, double price)
	{
		_name = name;
		_price = price;
		isAdded = false;
		isChecked = false;
	}

	public String _name = null;
	public double _price = 0;
	public boolean isAdded;
	public boolean isChecked;
	public double old_price;
}
