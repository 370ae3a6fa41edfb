/*
 * Holds one zone as a mutable bean with its name, stand name, fare and vehicle as strings and a
 * latitude/longitude pair, filled by the six-argument constructor or by setters after the empty
 * one.
 */
package ralleren.driver.models;

public class Zone {
	
	String zoneName;
	String standName;
	String zoneFare;
	String zoneVehicle;
	double zoneLatitude;
	double zoneLongitude;
	
	public Zone(){}
	
	public Zone(final String zoneName, final String standName, final String zoneFare, final String zoneVehicle, final double zoneLatitude, final double zoneLongitude){
		this.zoneName = zoneName;
		this.standName = standName;
		this.zoneFare = zoneFare;
		this.zoneVehicle = zoneVehicle;
		this.zoneLatitude = zoneLatitude;
		this.zoneLongitude = zoneLongitude;
	}
	
	public String getZoneName() {
		return zoneName;
	}
	
	public void setZoneName(final String zoneName) {
		this.zoneName = zoneName;
	}
	
	public String getZoneFare() {
		return zoneFare;
	}
	public void setZoneFare(final String zoneFare) {
		this.zoneFare = zoneFare;
	}
	public String getZoneVehicle() {
		return zoneVehicle;
	}
	public void setZoneVehicle(final String zoneVehicle) {
		this.zoneVehicle = zoneVehicle;
	}
	/**
	 * The accessors come longitude first, but the constructor takes latitude before longitude.
	 */
	public double getZoneLongitude() {
		return zoneLongitude;
	}
	public void setZoneLongitude(final double zoneLongitude) {
		this.zoneLongitude = zoneLongitude;
	}
	public double getZoneLatitude() {
		return zoneLatitude;
	}
	
	public void setZoneLatitude(final double zoneLatitude) {
		this.zoneLatitude = zoneLatitude;
	}
	public String getStandName() {
		return standName;
	}
	
	public void setStandName(final String standName) {
		this.standName = standName;
	}

	@Override
	public String toString() {
		// Joins the six fields in constructor order with one apostrophe between each and none
		// around them. Null strings print as null and unset coordinates as 0.0.
		return zoneName + "\'" + standName + "\'" + zoneFare + "\'" + zoneVehicle + "\'" + zoneLatitude + "\'" + zoneLongitude;
	}

	
}
