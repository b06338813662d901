/*
 * Holds a single base host address as a shared string constant.
 */
package com.ixrevel.yiendoctor.comm;

public class CommUrl {
	public static final String HOST = "http://host.example";
}
