/*
 * Holds one card processor's account and gateway settings, and rebuilds the shared
 * StaticDeclarations.CCProcessorList from a "ccMaps" JSON array. fromJson creates one instance per
 * element and keys it by CCMapKey on the company abbreviation and the affiliate ID. In the same
 * loop it sets up StaticDeclarations.squareSdk according to each element's CompanyName. String
 * getters return trimmed values, except the affiliate ID; setters store values as given.
 */
package ralleren.driver.models;

import com.squareup.sdk.pos.PosSdk;

import ralleren.driver.classes.SquareSdk;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field defaults below last only until fromJson overwrites each one from its element; a
 * missing key throws before the entry is stored.
 */
public class CCProcessingCompany {
	/**
	 * The CompanyAbbreviation.
	 */
	private String _CompanyAbbreviation = "";
	/**
	 * The link of the service
	 */
	private String _ServiceLink = "";
	/**
	 * User Name
	 */
	private String _UserName = "0";

	/**
	 * The account password
	 */
	private String _AccountPassword = "";
	/**
	 * Merchant ID
	 */
	private String _MerchantId = "";

	/**
	 * Bank Id
	 */
	private String _BankId = "";
	/**
	 * The other details
	 */
	private String _Others = "";

	/**
	 * Gateway Variable 2.
	 */
	private String _iGatewayVariable2 = "0";
	/**
	 * Gateway Variable 3.
	 */
	private String _iGatewayVariable3 = "0";

	/**
	 * version
	 */
	private String _vVersion = "1.0";

	/**
	 * The product
	 */
	private String _vProduct = "";

	/**
	 * The vKey attribute
	 */
	private String _vKey = "";

	/**
	 * Whether the CAW key is a test key
	 */
	private boolean _isTestCAWKey = false;

	/**
	 * [PaymentProcessingMethod] The payment processing method.
	 */
	private String _PaymentProcessingMethod = "-1";

	/**
	 * Multi step scenario.
	 */
	private String _MultiStepScenario = "1";

	/**
	 * [iAffiliateID] The affiliate ID
	 */
	private String _iAffiliateID = "-1";

	
	public static void fromJson(JSONObject jSonObject, ExceptionListener exceptionListener) {
		// The map is replaced up front, so an exception partway keeps the entries already put,
		// drops the rest, and the previous map is lost either way.
		StaticDeclarations.CCProcessorList = new HashMap<CCMapKey, CCProcessingCompany>();
		try {
			JSONArray jsonArray = jSonObject.getJSONArray("ccMaps");
			for (int i = 0; i < jsonArray.length(); i++) {
				// A fresh instance for each element keeps values from leaking between elements.
				CCProcessingCompany CCProcessor = new CCProcessingCompany();
				JSONObject obj = jsonArray.getJSONObject(i);
				CCProcessor._CompanyAbbreviation = obj.getString("CompanyAbbreviation");
				CCProcessor._ServiceLink = obj.getString("ServiceLink");
				CCProcessor._UserName = obj.getString("UserName");
				CCProcessor._AccountPassword = obj.getString("AccountPassword");
				CCProcessor._MerchantId = obj.getString("MerchantId");
				CCProcessor._BankId = obj.getString("BankId");
				CCProcessor._Others = obj.getString("Others");
				CCProcessor._iGatewayVariable2 = obj.getString("iGatewayVariable2");
				CCProcessor._iGatewayVariable3 = obj.getString("iGatewayVariable3");
				CCProcessor._vVersion = obj.getString("vVersion");
				CCProcessor._vProduct = obj.getString("vProduct");
				CCProcessor._vKey = obj.getString("vKey");
				// getBoolean accepts a JSON boolean or the strings "true"/"false" in any case;
				// anything else throws.
				CCProcessor.set_isTestCAWKey(obj.getBoolean("bTestCAWKey"));
				CCProcessor._PaymentProcessingMethod = obj.getString("PaymentProcessingMethod");
				CCProcessor._MultiStepScenario = obj.getString("MultiStepScenario");
				CCProcessor._iAffiliateID = obj.getString("iAffiliateID");
				// An earlier entry with the same abbreviation (in any case) and affiliate is
				// replaced; a non-numeric iAffiliateID throws in parseInt before anything is
				// stored.
				StaticDeclarations.CCProcessorList.put(
						new CCMapKey(CCProcessor._CompanyAbbreviation, Integer.parseInt(CCProcessor._iAffiliateID)),
						CCProcessor);
				// This branch runs after the put, so a missing CompanyName throws but leaves this
				// entry stored. The Ingenico branch writes to whatever squareSdk exists at that
				// moment, so when both kinds appear, array order decides which object gets the
				// flag.
				if (obj.getString("CompanyName").equalsIgnoreCase("Ingenico")) {
					// The flag is set only when VehicleNum equals the driver's vehicle number
					// exactly, including case; otherwise it is left as it was.
					if (StaticDeclarations.driver.getVehicleNumber().equals(obj.getString("VehicleNum")))
						StaticDeclarations.squareSdk.isSquareEnabled = true;
				} else if (obj.getString("CompanyName").equalsIgnoreCase("Square")) {
					// Each Square element builds a new SquareSdk, which drops any earlier one and
					// its flag, then creates a PosSdk client from the app context and this
					// element's MerchantId.
					StaticDeclarations.squareSdk = new SquareSdk();
					StaticDeclarations.squareSdk.posClient = PosSdk
							.createClient(StaticDeclarations.GLOBAL_CONTEXT, obj.getString("MerchantId"));
					StaticDeclarations.squareSdk.isSquareEnabled = true;
				}
			}
		} catch (Exception e) {
			// Failures are reported with isHighPriority false and their stack trace is printed;
			// fromJson then returns normally with a partly filled map.
			String exception = "[Exception in CCProcessingCompany:fromJson] \n[" + e.getLocalizedMessage() + "]";
			exceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}

	/**
	 * Trimming happens on read only; the stored value keeps its whitespace, as toString shows.
	 */
	public String get_CompanyAbbreviation() {
		return _CompanyAbbreviation.trim();
	}

	public void set_CompanyAbbreviation(String _CompanyAbbreviation) {
		this._CompanyAbbreviation = _CompanyAbbreviation;
	}

	public String get_ServiceLink() {
		return _ServiceLink.trim();
	}

	public void set_ServiceLink(String _ServiceLink) {
		this._ServiceLink = _ServiceLink;
	}

	public String get_UserName() {
		return _UserName.trim();
	}

	public void set_UserName(String _UserName) {
		this._UserName = _UserName;
	}

	public String get_AccountPassword() {
		return _AccountPassword.trim();
	}

	public void set_AccountPassword(String _AccountPassword) {
		this._AccountPassword = _AccountPassword;
	}

	public String get_MerchantId() {
		return _MerchantId.trim();
	}

	public void set_MerchantId(String _MerchantId) {
		this._MerchantId = _MerchantId;
	}

	public String get_BankId() {
		return _BankId.trim();
	}

	public void set_BankId(String _BankId) {
		this._BankId = _BankId;
	}

	public String get_iGatewayVariable2() {
		return _iGatewayVariable2.trim();
	}

	public void set_iGatewayVariable2(String _iGatewayVariable2) {
		this._iGatewayVariable2 = _iGatewayVariable2;
	}

	public String get_vKey() {
		return _vKey.trim();
	}

	public void set_vKey(String _vKey) {
		this._vKey = _vKey;
	}

	public String get_vProduct() {
		return _vProduct.trim();
	}

	public void set_vProduct(String _vProduct) {
		this._vProduct = _vProduct;
	}

	public String get_vVersion() {
		return _vVersion.trim();
	}

	public void set_vVersion(String _vVersion) {
		this._vVersion = _vVersion;
	}

	public String get_iGatewayVariable3() {
		return _iGatewayVariable3.trim();
	}

	public void set_iGatewayVariable3(String iGatewayVariable3) {
		_iGatewayVariable3 = iGatewayVariable3;
	}

	public String get_Others() {
		return _Others.trim();
	}

	public void set_Others(String _Others) {
		this._Others = _Others;
	}

	public boolean get_isTestCAWKey() {
		return _isTestCAWKey;
	}

	public void set_isTestCAWKey(boolean _isTestCAWKey) {
		this._isTestCAWKey = _isTestCAWKey;
	}

	public String get_PaymentProcessingMethod() {
		return _PaymentProcessingMethod.trim();
	}

	public void set_PaymentProcessingMethod(String _PaymentProcessingMethod) {
		this._PaymentProcessingMethod = _PaymentProcessingMethod;
	}

	public String get_MultiStepScenario() {
		return _MultiStepScenario.trim();
	}

	public void set_MultiStepScenario(String _MultiStepScenario) {
		this._MultiStepScenario = _MultiStepScenario;
	}

	/**
	 * Unlike the other string getters, this one returns the value untrimmed.
	 */
	public String get_iAffiliateID() {
		return _iAffiliateID;
	}

	public void set_iAffiliateID(String _iAffiliateID) {
		this._iAffiliateID = _iAffiliateID;
	}

	@Override
	public String toString() {
		// A pipe-joined dump of eight raw fields; the gateway variables, version, product, key,
		// test flag, processing method and multi-step fields are left out.
		return _CompanyAbbreviation + "|" + _ServiceLink + "|" + _UserName + "|" + _AccountPassword + "|" + _MerchantId
				+ "|" + _BankId + "|" + _Others + "|" + _iAffiliateID;
	}
}
