/*
 * Lazily creates one shared description of what this client supports: an eight-bit mask of
 * capability flags plus two fixed version numbers. getCapabilities formats these as hex
 * mask;training version;model-AGF version. With bits 0, 1, 5 and 7 set, the mask is 1+2+32+128 =
 * 163 = A3, giving "A3;3;2".
 */
package com.rentatix.rentatix.data;

import java.util.BitSet;

public class PhoneCapability {
    
    private static PhoneCapability phoneCapability = null;
    
    private final BitSet capabilityBits;
    private static int NUM_CAPABILITY_BITS = 8;
    
    private static int ALLOW_ANIMATION_AUGS = 0;
    private static int ALLOW_MODEL_AUGS = 2;
    private static int ALLOW_APPLICATION_AUGS = 3;
    private static int ALLOW_MODELAGF_AUGS = 6;
    private static int ALLOW_ASYNC_ADD_AUG = 1;
    private static int ALLOW_MULTIPLE_LINK_GROUPS = 4;
    private static int ALLOW_ONLY_NEARBY = 5;
    private static int ALLOW_LOGIN_UNKNOWN_PROPERTIES = 7;
	
    private final int trainingVersion;
    private final int modelAGFVersion;
	private PhoneCapability()
	{
		// Sized for eight flags; all start false, so only the true settings below actually change
		// the mask.
		capabilityBits = new BitSet(NUM_CAPABILITY_BITS);
		
		//All values default is false

		//training version
		this.trainingVersion = 3;
		
		//modelagf version
		this.modelAGFVersion = 2;

		capabilityBits.set(ALLOW_ANIMATION_AUGS, true);
		capabilityBits.set(ALLOW_MODEL_AUGS, false);
		capabilityBits.set(ALLOW_MODELAGF_AUGS, false);
		capabilityBits.set(ALLOW_APPLICATION_AUGS, false);
		capabilityBits.set(ALLOW_ASYNC_ADD_AUG, true);
		capabilityBits.set(ALLOW_MULTIPLE_LINK_GROUPS, false);
		capabilityBits.set(ALLOW_ONLY_NEARBY, true);
		capabilityBits.set(ALLOW_LOGIN_UNKNOWN_PROPERTIES, true);
	}
	
	public static PhoneCapability getPhoneCapability()
	{
		if (phoneCapability == null)
		{
			phoneCapability = new PhoneCapability();
		}
		return phoneCapability;
	}
	
	public String getCapabilities()
	{
		final StringBuilder sb = new StringBuilder();
		
		double value = 0;
		
		// Adds 2^counter for each set bit; with at most eight bits the double sum is exact and
		// fits an int before hex formatting.
		for (int counter = 0; counter < NUM_CAPABILITY_BITS; counter++)
		{
			if (capabilityBits.get(counter))
			{
				value += Math.pow(2,counter);
			}
		}
		
		sb.append(Integer.toHexString((int)value).toUpperCase());
		sb.append(";");
		sb.append(trainingVersion);
		sb.append(";");
		sb.append(modelAGFVersion);
		
		return sb.toString();
	}
}
