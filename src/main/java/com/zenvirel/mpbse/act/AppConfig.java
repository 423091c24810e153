package com.zenvirel.mpbse.act;

/** Settings of the viewer: this build is the production one, not UAT. */
public class AppConfig {

	/**
	 * Constant false: branches that depend on UAT never run in this build.
	 */
	public static boolean isUat() {
		return false;
	}
}
