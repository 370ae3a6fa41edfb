/*
 * Holds the numeric settings of one class of service as doubles starting at zero, plus a default
 * flag starting true, with getters to read them back. toString flattens them into one
 * '^'-separated line and appends the distance and currency units read from the shared handshake
 * response.
 */
package ralleren.driver.classes;

import ralleren.driver.common.StaticDeclarations;

public class ClassOfService
{
	public double _APF = 0;
	public double _PUM = 0;
	public double _ADU = 0;
	public double _ADC = 0;
	public double _ATU = 0;
	public double _ATC = 0;
	public double _AST = 0;
	public double _PUT = 0;
	public double _APC = 0;
	public double _CPC = 0;
	public double _ClassOfServiceID = 0;
	public boolean _DefaultClassOfService = true;
	public double _InitialExtra = 0;
	public double _ExtrasJump = 0;
	public double _TieredRange = 0;

	public ClassOfService()
	{

	}

	public double get_APF()
	{
		return _APF;
	}

	public double get_PUM()
	{
		return _PUM;
	}

	public double get_ADU()
	{
		return _ADU;
	}

	public double get_ADC()
	{
		return _ADC;
	}

	public double get_ATU()
	{
		return _ATU;
	}

	public double get_ATC()
	{
		return _ATC;
	}

	public double _AST()
	{
		return _AST;
	}

	public double get_PUT()
	{
		return _PUT;
	}

	public double get_APC()
	{
		return _APC;
	}

	public double get_CPC()
	{
		return _CPC;
	}

	public double get_ClassOfServiceID()
	{
		return _ClassOfServiceID;
	}

	public double get_InitialExtra()
	{
		return _InitialExtra;
	}

	public double get_ExtrasJump()
	{
		return _ExtrasJump;
	}

	public double get_TieredRange()
	{
		return _TieredRange;
	}

	@Override
	public String toString()
	{
		// Writes the ID, then _APF, _PUM, _PUT, _ADU, _ADC, _ATU, _ATC, _AST, _APC and _CPC, an
		// order that differs from the field order; the extras and tiered fields are left out.
		// Doubles print with a decimal, so an ID of 3 gives "3.0^". The shared handshake response
		// and its general settings must be non-null when this runs.
		return String.valueOf(this._ClassOfServiceID) + "^" + String.valueOf(this._APF) + "^"
				+ String.valueOf(this._PUM) + "^" + String.valueOf(this._PUT) + "^" + String.valueOf(this._ADU)
				+ "^" + String.valueOf(this._ADC) + "^" + String.valueOf(this._ATU) + "^" + String.valueOf(this._ATC)
				+ "^" + String.valueOf(this._AST) + "^" + String.valueOf(this._APC) + "^" + String.valueOf(this._CPC) + "^"
				+ this._DefaultClassOfService + "^" + StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance() + "^" + StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency();
	}
}
