/*
 * Map key pairing a processor name with an integer affiliate ID; equality ignores the name's case,
 * and a shared zero hash keeps case-variant keys findable.
 */
package ralleren.driver.models;

public class CCMapKey {
	private String ccProcessor;
	private int affID;
	private int hash;

	public CCMapKey(String ccProcessor, int affID) {
		this.ccProcessor = ccProcessor;
		this.affID = affID;
		// Constant hash, since equals compares the processor case-insensitively
		hash = 0;
	}

	@Override
	public boolean equals(Object o) {
		return ((CCMapKey) o).affID == affID
				&& ((CCMapKey) o).ccProcessor
						.equalsIgnoreCase(ccProcessor);
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
