package ralleren.driver.models;

import ralleren.driver.classes.ExtrasItem;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rate Information based on Class of Service ID
 */
public class ClassOfServiceRates {
		
	// Attributes needed for calculating distances and pricing.
	/** Class of service ID */
	double iClassofServiceID; /*COS ID */
	/** Pick-up Fee */
	double ambPickupFee; /* APF */
	/** Pick-up miles */
	double puMiles; /* PUM */
	/** Pick-up time */
	double puTime; /*PUT*/
	/** Additional Distance Unit */
	double additionalDistanceUnit; /* ADU */
	/** Additional Distance Unit Cost */
	double additionalDistanceUnitCost; /*ADC*/
	/** Additional Time Unit */
	double additionalTimeUnit; /*ATU*/
	/** Additional Time Unit Cost */
	double additionalTimeUnitCost; /*ATC*/
	/** APC */
	double APC; /* APC */
	/** CPC */
	double CPC; /* CPC */
	/** bDefaultClassOfService */
	boolean bDefaultClassofService; /*bDefaultClassofService*/
	/** InitialExtra */
	double InitialExtra; /* InitialExtra */
	/** ExtrasJump */
	double ExtrasJump; /* ExtrasJump */
		

	/**
	 * Takes every rate field explicitly, in the same order as the fields are declared.
	 */
	public ClassOfServiceRates(double iClassofServiceID, double ambPickupFee, double puMiles, double puTime, double additionalDistanceUnit, double additionalDistanceUnitCost, double additionalTimeUnit, double additionalTimeUnitCost, double APC, double CPC, boolean bDefaultClassofService, double initialExtra, double extrasJump) {
		this.iClassofServiceID=iClassofServiceID; // COS ID
		this.ambPickupFee=ambPickupFee; // APF
		this.puMiles=puMiles; /* PUM */
		this.puTime=puTime; /*PUT*/
		this.additionalDistanceUnit=additionalDistanceUnit; /* ADU */
		this.additionalDistanceUnitCost=additionalDistanceUnitCost; /*ADC*/
		this.additionalTimeUnit=additionalTimeUnit; /*ATU*/
		this.additionalTimeUnitCost=additionalTimeUnitCost; /*ATC*/
		this.APC=APC; /* APC */
		this.CPC=CPC; /* CPC */
		this.bDefaultClassofService=bDefaultClassofService; /*bDefaultClassofService*/
		this.InitialExtra=initialExtra; /* InitialExtra */
		this.ExtrasJump=extrasJump; /* ExtrasJump */
	}
	
	/**
	 * Built-in fallback rates used when no server rate is given: class 1, pickup fee 4, 0.25
	 * distance unit at 0.5, marked default, extras jump 0.5.
	 */
	public ClassOfServiceRates() {
		this.iClassofServiceID=1; // COS ID
		this.ambPickupFee=4; // APF
		this.puMiles=0; /* PUM */
		this.puTime=0; /*PUT*/
		this.additionalDistanceUnit=0.25; /* ADU */ 
		this.additionalDistanceUnitCost=0.5; /*ADC*/
		this.additionalTimeUnit=0; /*ATU*/
		this.additionalTimeUnitCost=0; /*ATC*/
		this.APC=1; /* APC */
		this.CPC=0; /* CPC */
		this.bDefaultClassofService=true;
		this.InitialExtra=0;
		this.ExtrasJump=0.5;
	}
	
	/**
	 * Refills the global rate list from "ClassOfServiceRates", and the extras list from
	 * "ExtrasList" when that key is present. A parse error is reported with the session kept open.
	 */
	public static void fromJson(JSONObject jSonObject, ExceptionListener exceptionListener) {
		JSONArray newClassOfServiceRates;

		try {
			newClassOfServiceRates = jSonObject.getJSONArray("ClassOfServiceRates");
			// The list is cleared only after the array is found. A reply without the key therefore
			// leaves the old rates in place, but an error partway through leaves a partial list.
			StaticDeclarations.classOfServiceRates.clear();

			for (int i = 0; i < newClassOfServiceRates.length(); i++) {
				JSONObject obj = newClassOfServiceRates.getJSONObject(i);
				// Starts from the default constructor, though every field below is then
				// overwritten from JSON.
				ClassOfServiceRates cRates = new ClassOfServiceRates();

				// All keys are required. getDouble also accepts numeric strings, while a missing
				// or non-numeric value throws and stops the loop.
				cRates.iClassofServiceID = obj.getDouble("iClassOfServiceID");
				cRates.ambPickupFee = obj.getDouble("APF");
				cRates.puMiles = obj.getDouble("PUM");
				cRates.puTime = obj.getDouble("PUT");
				cRates.additionalDistanceUnit = obj.getDouble("ADU");
				cRates.additionalDistanceUnitCost = obj.getDouble("ADC");
				cRates.additionalTimeUnit = obj.getDouble("ATU");
				cRates.additionalTimeUnitCost = obj.getDouble("ATC");
				cRates.APC = obj.getDouble("APC");
				cRates.CPC = obj.getDouble("CPC");
				cRates.bDefaultClassofService = obj.getBoolean("bDefaultClassofService");
				cRates.InitialExtra = obj.getDouble("InitialExtra");
				cRates.ExtrasJump = obj.getDouble("ExtrasJump");

				/* Adding object to array list */
				StaticDeclarations.classOfServiceRates.add(cRates);

			}
			// Extras are only replaced when the key exists, so without it the earlier extras stay.
			if (jSonObject.has("ExtrasList")) {
				StaticDeclarations.extrasItems.clear();
				JSONArray extras = jSonObject.getJSONArray("ExtrasList");
				for (int i = 0; i < extras.length(); i++) {
					JSONObject extra_item = extras.getJSONObject(i);
					// Each "rate" is read as a string and parsed to float. A non-numeric rate
					// throws NumberFormatException, which the handler below reports as it does a
					// JSON error.
					ExtrasItem extra = new ExtrasItem(extra_item.getString("item"),
							Float.parseFloat(extra_item.getString("rate")));
					StaticDeclarations.extrasItems.add(extra);
				}
			}

		} catch (JSONException | NumberFormatException e) {
			// JSON errors and rates that are no number are passed on without closing the
			// session.
			String exception = "[Exception in ClassOfServiceRates:fromJson] \n[" + e.getLocalizedMessage() + "]";
			exceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}
	
	/**
	 * The ID is held as a double because it is read through getDouble.
	 */
	public double getiClassofServiceID() {
		return iClassofServiceID;
	}

	public void setiClassofServiceID(double iClassofServiceID) {
		this.iClassofServiceID = iClassofServiceID;
	}

	public double getAmbPickupFee() {
		return ambPickupFee;
	}

	public void setAmbPickupFee(double ambPickupFee) {
		this.ambPickupFee = ambPickupFee;
	}

	public double getPuMiles() {
		return puMiles;
	}

	public void setPuMiles(double puMiles) {
		this.puMiles = puMiles;
	}

	public double getPuTime() {
		return puTime;
	}

	public void setPuTime(double puTime) {
		this.puTime = puTime;
	}

	public double getAdditionalDistanceUnit() {
		return additionalDistanceUnit;
	}

	public void setAdditionalDistanceUnit(double additionalDistanceUnit) {
		this.additionalDistanceUnit = additionalDistanceUnit;
	}

	public double getAdditionalDistanceUnitCost() {
		return additionalDistanceUnitCost;
	}

	public void setAdditionalDistanceUnitCost(double additionalDistanceUnitCost) {
		this.additionalDistanceUnitCost = additionalDistanceUnitCost;
	}

	public double getAdditionalTimeUnit() {
		return additionalTimeUnit;
	}

	public void setAdditionalTimeUnit(double additionalTimeUnit) {
		this.additionalTimeUnit = additionalTimeUnit;
	}

	public double getAdditionalTimeUnitCost() {
		return additionalTimeUnitCost;
	}

	public void setAdditionalTimeUnitCost(double additionalTimeUnitCost) {
		this.additionalTimeUnitCost = additionalTimeUnitCost;
	}

	public double getAPC() {
		return APC;
	}

	public void setAPC(double aPC) {
		APC = aPC;
	}

	public double getCPC() {
		return CPC;
	}

	public void setCPC(double cPC) {
		CPC = cPC;
	}

	public boolean isbDefaultClassofService() {
		return bDefaultClassofService;
	}

	public void setbDefaultClassofService(boolean bDefaultClassofService) {
		this.bDefaultClassofService = bDefaultClassofService;
	}

	public double getInitialExtra() {
		return InitialExtra;
	}

	public void setInitialExtra(double initialExtra) {
		InitialExtra = initialExtra;
	}

	public double getExtrasJump() {
		return ExtrasJump;
	}

	public void setExtrasJump(double extrasJump) {
		ExtrasJump = extrasJump;
	}
}
