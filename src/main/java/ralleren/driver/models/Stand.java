/*
 * Holds one stand as a mutable bean with an integer id, a display name and a latitude/longitude
 * pair, filled either by the four-argument constructor or field by field after the empty one.
 */
package ralleren.driver.models;

public class Stand {

	private int standId;
	private String standName;
	private double standLat;
	private double standLong;

	/**
	 * Leaves the id at 0, the name null and both coordinates at 0.0 until the setters run.
	 */
	public Stand() {
	}

	public Stand(final int standId, final String standName, final double standLat, final double standLong) {
		this.standId = standId;
		this.standName = standName;
		this.standLat = standLat;
		this.standLong = standLong;
	}

	public int getStandId() {
		return standId;
	}

	public void setStandId(final int standId) {
		this.standId = standId;
	}

	public String getStandName() {
		return standName;
	}

	public void setStandName(final String standName) {
		this.standName = standName;
	}

	public double getStandLat() {
		return standLat;
	}

	public void setStandLat(final double standLat) {
		this.standLat = standLat;
	}

	public double getStandLong() {
		return standLong;
	}

	public void setStandLong(final double standLong) {
		this.standLong = standLong;
	}

}
