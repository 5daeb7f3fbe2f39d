package com.chartboost.sdk;

/** Stand-in for the Chartboost ads SDK: it never shows anything, so Back is never its. */
public class Chartboost {
	public static boolean onBackPressed() {
		return false;
	}
}
