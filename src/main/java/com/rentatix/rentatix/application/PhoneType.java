/*
 * Identifies the handset from Build.MODEL and exposes per-model flags for low power and a broken
 * YCC camera driver.
 */
package com.rentatix.rentatix.application;

import android.os.Build;

public enum PhoneType {
	HTC_DESIRE(false, true),
	HTC_DESIRE_HD(false, false),
	SAMSUNG_GALAXY_I9000(false, true),
	SAMSUNG_GALAXY_S2(false, false),
	NEXUS_S(false, false),
	GALAXY_TAB(false, true),
	SAMSUNG_GALAXY_TAB_101(false, false),
	MILESTONE2(false, true),
	XOOM(false, false),
	HTC_SENSANTION(false, false),
	HTC_EVO(false, false),
	/**
	 * The fallback for every model not listed in getPhoneType, so unknown devices are treated as
	 * having the broken YCC driver.
	 */
	OTHER_PHONE(false, true);

	/**
	 * Every constant passes false here, so isLowPoweredPhone returns false for all models.
	 */
	private final boolean isLowPoweredPhone;
	private final boolean hasBrokenYccDriver;

	PhoneType(boolean isLowPoweredPhone, boolean hasBrokenYccDriver) {
		this.isLowPoweredPhone = isLowPoweredPhone;
		this.hasBrokenYccDriver = hasBrokenYccDriver;
	}

	public static PhoneType getPhoneType() {
		final String buildModelString = Build.MODEL;
		
		// Each comparison is an exact, case-sensitive match of the whole model string; for example
		// "GT-I9100" gives SAMSUNG_GALAXY_S2, while "gt-i9100" falls through to OTHER_PHONE.
		return  "HTC Desire".equals(buildModelString) ? HTC_DESIRE :
							 "PC36100".equals(buildModelString) ? HTC_EVO :
							 "Desire HD".equals(buildModelString) ? HTC_DESIRE_HD :
							 "GT-I9000".equals(buildModelString) ? SAMSUNG_GALAXY_I9000 :
							 "GT-I9100".equals(buildModelString) ? SAMSUNG_GALAXY_S2 :
							 "GT-P7510".equals(buildModelString) ? SAMSUNG_GALAXY_TAB_101 :
							 "Nexus S".equals(buildModelString) ? NEXUS_S :
							 "GT-P1000".equals(buildModelString) ? GALAXY_TAB :
							 "MotoA953".equals(buildModelString) ? MILESTONE2 :
							 "Xoom".equals(buildModelString) ? XOOM :
							 "HTC Sensation XE with Beats Audio Z715e".equals(buildModelString) ? HTC_SENSANTION :
							 OTHER_PHONE;
	}

	public boolean isLowPoweredPhone() {
		return isLowPoweredPhone;
	}

	public boolean hasBrokenYccDriver() {
		return hasBrokenYccDriver;
	}
}
