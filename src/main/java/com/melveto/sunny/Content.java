package com.melveto.sunny;

/**
 * The content being played and the position in it.
 */
public class Content {
	private String name;
	private long position;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(long position) {
		this.position = position;
	}
}
