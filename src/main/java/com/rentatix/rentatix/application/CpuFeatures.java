package com.rentatix.rentatix.application;

public class CpuFeatures {
	private static boolean libraryLoaded;
	static {
		try {
			System.loadLibrary("rentatix_cpufeatures");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// no native library on this device: report no Neon
			libraryLoaded = false;
		}
	}
	
	/**
	 * Read once at class load, after the static block has loaded the native library that hasNeon
	 * needs.
	 */
	private static boolean cpuHasNeon = libraryLoaded && hasNeon();
	private static boolean cameraSupportsNeon = true;

	/**
	 * Sets whether the camera supports Neon.
	 * 
	 * @param hasNeon Whether the camera supports Neon.
	 */
	public static void setCameraNeonSupport(boolean hasNeon) {
		cameraSupportsNeon = hasNeon;
	}
	
	/**
	 * Whether the processor as reported on load had Neon and whether the camera currently supports Neon.
	 * @return True if the processor has Neon and the camera supports Neon.
	 */
	public static boolean canUseNeon() {
		// Both must hold: a CPU without Neon can't be turned on by the camera flag.
		return (cpuHasNeon && cameraSupportsNeon);
	}
	
	private static native boolean hasNeon();
}
