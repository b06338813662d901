/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.ixrevel.yiendoctor;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String JPUSH_MESSAGE = "com.ixrevel.yiendoctor.permission.JPUSH_MESSAGE";
	}
}
