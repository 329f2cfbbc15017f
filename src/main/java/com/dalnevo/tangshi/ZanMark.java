/*
 * Keeps one list of integers per process, created on the first getZanMark call and returned by
 * reference for callers to read and change.
 */
package com.dalnevo.tangshi;

import java.util.ArrayList;

public class ZanMark {

	private ArrayList<Integer> allzan;
	private static ZanMark zm;

	public static ZanMark getZanMark() {
		if (zm == null) {
			zm = new ZanMark();
		}
		return zm;
	}

	private ZanMark() {
		if (allzan == null) {
			allzan = new ArrayList<Integer>();
		}
	}

	public ArrayList<Integer> getAllzan() {
		return allzan;
	}

}
