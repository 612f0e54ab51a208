/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.pelnevan.ioliteschoolerp_studentend;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.pelnevan.ioliteschoolerp_studentend.permission.C2D_MESSAGE";
	}
}
