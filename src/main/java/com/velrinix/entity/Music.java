/*
 * Serializable record for one poem, carried in server replies and stored one field per column in
 * the local music table.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class Music implements Serializable {
	/**
	 * Primary key in the local table, so saving two poems with the same id keeps only the last.
	 */
	private int id;
	private String name;
	private String pic;
	private String url;
	// 1 when the poem has been learned
	private int isread;
	private String artist;
	private String lyric;
	/**
	 * The spelling matches the local column simeplelyric, which both writing and reading use by
	 * name.
	 */
	private String simeplelyric;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getLyric() {
		return lyric;
	}

	public void setLyric(String lyric) {
		this.lyric = lyric;
	}

	public String getSimeplelyric() {
		return simeplelyric;
	}

	public void setSimeplelyric(String simeplelyric) {
		this.simeplelyric = simeplelyric;
	}
}
