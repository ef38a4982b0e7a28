package com.rentatix.rentatix;

/**
 * A 3-D anchor point of an augmentation, bound by Jackson from the "anchorPoints" array.
 */
public class Point3D {
	/**
	 * Plain public fields, so Jackson binds x, y and z without setters.
	 */
	public double x;
	public double y;
	public double z;
}
