package com.syrivo.todonote.entity;

/**
 * A notes folder with its lock flag, passcode and the number of notes in it.
 */
public class NoteFolderEntity {

	private String name;
	private String locked;
	private String pwd;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocked() {
		return locked;
	}

	public void setLocked(String locked) {
		this.locked = locked;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
