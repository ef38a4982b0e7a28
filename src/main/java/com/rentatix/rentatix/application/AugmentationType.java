/*
 * Lists the augmentation kinds, each with a fixed integer code; codes are not in declaration order
 * (SlamDunk is 1000), so getcVal, not ordinal(), gives the code.
 */
package com.rentatix.rentatix.application;

public enum AugmentationType {

	Unknown(0),
	Image(1),
	Video(2),
	StaticModel(3),
	AnimatedModel(4),
	SlamDunk(1000),
	App_Crossword(2000),
	App_WonkaFactory(5),
	Animation(6),
	Application(7),
	ModelAGF(8);
	
	private final int cVal;
		
	AugmentationType(int cVal)
	{
		this.cVal = cVal;
	}
	
	/**
	 * Scans all values; an unmatched code such as 9 gives Unknown, as does a null or unmatched
	 * name in fromString.
	 */
	public static AugmentationType getFromCVal(int cVal)
	{
		for(AugmentationType t : AugmentationType.values())
		{
			if(t.cVal == cVal)
			{
				return t;
			}
		}
		
		return Unknown;
	}
	
	public static AugmentationType fromString(String val)
	{
		if(null != val)
		{
			for(AugmentationType t : AugmentationType.values())
			{
				if(val.toLowerCase().equalsIgnoreCase(t.name().toLowerCase()))
				{
					return t;
				}
			}
		}
		
		return Unknown;
	}
	
	/**
	 * @return the cVal
	 */
	public int getcVal() {
		return cVal;
	}
	
	
	
};
