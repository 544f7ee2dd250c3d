/*
 * Holds x and y, fixed at construction since no setters exist, and is Serializable with
 * serialVersionUID 1.
 */
package com.eagletsoft.mobi.common.model;

import java.io.Serializable;

/**
 * A point on the screen, in pixels.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	private int x;
	private int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
