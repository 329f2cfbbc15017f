/*
 * Serializable recommendation record linking a music item (id, name, path) to the recommending
 * member (id, name, picture), with a catalog id and name, an add time as a long and comments.
 * toString is its only method.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class RingRecommend implements Serializable{
	private int id;
	private int musicid;
	private String musicname;
	private String musicpath;
	private String memberpicture;
	private int memberid;
	private String membername;
	private String catalogname;
	private int catalog;
	private long addtime;
	private String comments;
	@Override
	public String toString() {
		return "RingRecommend [id=" + id + ", musicid=" + musicid
				+ ", musicname=" + musicname + ", musicpath=" + musicpath
				+ ", memberpicture=" + memberpicture + ", memberid=" + memberid
				+ ", membername=" + membername + ", catalogname=" + catalogname
				+ ", catalog=" + catalog + ", addtime=" + addtime
				+ ", comments=" + comments + "]";
	}
	
	
}
