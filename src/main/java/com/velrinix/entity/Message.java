/*
 * Serializable message holding an id, a shot value, an author and text. It is built either empty
 * or from all four values through the full constructor, and every field has a getter but no
 * setter.
 */
package com.velrinix.entity;

import java.io.Serializable;

public class Message implements Serializable{
	
	private int id;
	private int shot;
	private String author;
	private String message;
	public Message() {
		super();
	}
	public Message(int id, int shot, String author, String message) {
		super();
		this.id = id;
		this.shot = shot;
		this.author = author;
		this.message = message;
	}
	public int getId() {
		return id;
	}
	public int getShot() {
		return shot;
	}
	public String getAuthor() {
		return author;
	}
	public String getMessage() {
		return message;
	}
	
	
}
