/*
 * Maps device orientations to integer codes and back, falling back to Unknown for unmatched codes
 * or names.
 */
package com.rentatix.rentatix.application;

public enum OrientationType {
	DeviceOrientationPortrait(0), 
	DeviceOrientationLandscapeRight(1), 
	DeviceOrientationPortraitUpsideDown(2), 
	DeviceOrientationLandscapeLeft(3),
	/**
	 * Its code 10 lies outside the 0 to 3 orientation codes.
	 */
	Unknown(10);
	
	private final int cVal;
	
	OrientationType(int cVal) {
		this.cVal = cVal;
	}
	
	public static OrientationType getFromCVal(int cVal) {
		for (OrientationType type : values())
			if (type.cVal == cVal)
				return type;
		
		return Unknown;
	}

	/**
	 * Matches constant names ignoring case, so "devicetorientation"-style spellings need the exact
	 * letters; null or no match gives Unknown.
	 */
	public static OrientationType fromString(String stringVal) {
		if (stringVal != null)
			for (OrientationType type : values())
				if (stringVal.toLowerCase().equalsIgnoreCase(type.name().toLowerCase()))
					return type;
		
		return Unknown;
	}

	public int getcVal() {
	  return cVal;
  }
}
