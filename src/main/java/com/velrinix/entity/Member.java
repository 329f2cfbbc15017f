/*
 * Serializable member profile with nickname, age, messages, pictures, device id, money and hit
 * count. Getters cover id, nickname, messages, hit, age and both pictures, and hit is the only
 * field with a setter. toString leaves out hit and age.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class Member implements Serializable {
	private int money;
	private int id;
	private String nickname;
	private int hit;
	private String deviceid;
	private String messages;
	private int age;
	private String minpicture;
	private String picture;
	@Override
	public String toString() {
		return "Member [money=" + money + ", id=" + id + ", nickname="
				+ nickname + ", deviceid=" + deviceid + ", messages="
				+ messages + ", minpicture=" + minpicture + ", picture="
				+ picture + "]";
	}
	public int getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public String getMessages() {
		return messages;
	}
	public int getHit() {
		return hit;
	}
	public void setHit(int hit) {
		this.hit = hit;
	}
	public int getAge() {
		return age;
	}
	public String getMinpicture() {
		return minpicture;
	}
	public String getPicture() {
		return picture;
	}
	
	
	
	
}
