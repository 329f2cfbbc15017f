/*
 * Serializable record of a file entry with ids, name, member name, picture names and url. Only id,
 * name, url and picurl have getters, and toString prints every field except picurl.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class Files implements Serializable {
	private int id;
	private int memberid;
	//文件名字
	private String name;
	private String membername;
	private String minpicture;
	private String picurl;
	public String getPicurl() {
		return picurl;
	}
	private String url;
	@Override
	public String toString() {
		return "Files [id=" + id + ", memberid=" + memberid + ", name=" + name
				+ ", membername=" + membername + ", minpicture=" + minpicture
				+ ", url=" + url + "]";
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	
	
	
}
