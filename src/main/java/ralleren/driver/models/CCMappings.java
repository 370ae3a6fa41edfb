/*
 * Holds one mapping from a card type to a processing company for an affiliate, and rebuilds the
 * shared StaticDeclarations.CardMappings table from the "ccMaps" array of a JSON reply. Each entry
 * is keyed by CCMapKey on the uppercased card type and the parsed affiliate ID.
 */
package ralleren.driver.models;

import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCMappings {
	/**
	 * Credit Card Type
	 */
	private String CreditCardType;
	private String CreditCardCompany;
	private String iAffiliateID;

	public CCMappings(String ccType, String ccCompany, String affID) {
		this.CreditCardType = ccType;
		this.CreditCardCompany = ccCompany;
		this.iAffiliateID = affID;
	}

	public static void fromJson(JSONObject jSonObject, ExceptionListener exceptionListener) {
		// The map is replaced before parsing starts, so a failure midway leaves only the entries
		// read up to that point.
		StaticDeclarations.CardMappings = new HashMap<CCMapKey, CCMappings>();
		try {
			JSONArray jsonArray = jSonObject.getJSONArray("ccMaps");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				CCMappings ccMappings = new CCMappings("", "", "");
				// Uppercasing makes the stored and returned type uppercase, though the key would
				// match any case anyway.
				ccMappings.CreditCardType = obj.getString("CreditCardType").toUpperCase();
				ccMappings.CreditCardCompany = obj.getString("CreditCardCompany");
				ccMappings.iAffiliateID = obj.getString("iAffiliateID");
				// A later element with the same type and affiliate replaces an earlier one; a
				// non-numeric iAffiliateID throws here and ends the loop.
				StaticDeclarations.CardMappings.put(
						new CCMapKey(ccMappings.CreditCardType, Integer.parseInt(ccMappings.iAffiliateID)),
						ccMappings);
			}
		} catch (Exception e) {
			String exception = "[Exception in CCProcessingCompany:fromJson] \n[" + e.getLocalizedMessage() + "]";
			exceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}

	public String getCreditCardType() {
		// Getters trim on read; toString prints the stored, untrimmed values.
		return CreditCardType.trim();
	}

	public void setCreditCardType(String creditCardType) {
		CreditCardType = creditCardType;
	}

	public String getCardProcessingCompany() {
		return CreditCardCompany.trim();
	}

	public void setCardProcessingCompany(String cardProcessingCompany) {
		CreditCardCompany = cardProcessingCompany;
	}

	public String getiAffiliateID() {
		return iAffiliateID;
	}

	public void setiAffiliateID(String iAffiliateID) {
		this.iAffiliateID = iAffiliateID;
	}

	@Override
	public String toString() {
		return CreditCardType + "|" + CreditCardCompany + "|" + iAffiliateID;
	}
}
