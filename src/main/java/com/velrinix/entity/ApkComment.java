/*
 * Serializable holder of a score and a client name, with a toString that prints both.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class ApkComment implements Serializable{
	private int score;
	private String clientname;
	@Override
	public String toString() {
		return "ApkComment [id=" + ", score=" + score
				+ ", clientname=" + clientname + "]";
	}
	
	
}
