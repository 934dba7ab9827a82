// Stand-in for the platform's com.matrixone.jsystem.util.Sys: reads the process environment.
package com.matrixone.jsystem.util;

public class Sys {
	/** The value of environment variable name, or null when it is not set. */
	public static String getEnvEx(String name) {
		return System.getenv(name);
	}
}
