package com.eagletsoft.mobi.common;

import java.util.ArrayList;
import java.util.List;

import com.eagletsoft.mobi.common.model.Position;

/**
 * Points spread evenly on a circle, for laying views out in a ring.
 */
public class CirclePositionHelper {

	/**
	 * count points on the circle of radius r around (centerX, centerY), the first at the top,
	 * the others following clockwise.
	 */
	public static List<Position> generationPosition(int centerX, int centerY, int r, int count) {
		List<Position> positions = new ArrayList<Position>();
		for (int i = 0; i < count; i++) {
			double angle = -Math.PI / 2 + 2 * Math.PI * i / count;
			positions.add(new Position((int) Math.round(centerX + r * Math.cos(angle)),
					(int) Math.round(centerY + r * Math.sin(angle))));
		}
		return positions;
	}
}
