/*
 * Turns a named stamp position into an (x, y) pair for a stamp of the given size on a page. x is
 * the stamp's left edge, and y is its bottom edge measured down from the page top. For example, a
 * 600×800 page with a 100×40 stamp at CENTER gives x = 300 − 50 = 250 and y = 400 + 20 = 420.
 */
package com.zalvadex;

import android.util.Pair;

public class PositionCalculator {
	public static Pair<Integer, Integer> getCoordinates(RubberStampPosition position, int pageWidth, int pageHeight, int stampWidth, int stampHeight) {
		switch (position) {
			case TOP_LEFT:
				return new Pair<Integer, Integer>(0, stampHeight);
			case TOP_CENTER:
				// Integer division truncates, so odd sizes shift the stamp up to one unit left.
				return new Pair<Integer, Integer>((pageWidth / 2) - (stampWidth / 2), stampHeight);
			case TOP_RIGHT:
				return new Pair<Integer, Integer>(pageWidth - stampWidth, stampHeight);
			case CENTER_LEFT:
				return new Pair<Integer, Integer>(0, (pageHeight / 2) + (stampHeight / 2));
			case CENTER:
				return new Pair<Integer, Integer>((pageWidth / 2) - (stampWidth / 2), (pageHeight / 2) + (stampHeight / 2));
			case CENTER_RIGHT:
				return new Pair<Integer, Integer>(pageWidth - stampWidth, (pageHeight / 2) + (stampHeight / 2));
			case BOTTOM_LEFT:
				return new Pair<Integer, Integer>(0, pageHeight);
			case BOTTOM_CENTER:
				return new Pair<Integer, Integer>((pageWidth / 2) - (stampWidth / 2), pageHeight);
			case BOTTOM_RIGHT:
				return new Pair<Integer, Integer>(pageWidth - stampWidth, pageHeight);
			default:
				// Any other position falls back to the CENTER result.
				return new Pair<Integer, Integer>((pageWidth / 2) - (stampWidth / 2), (pageHeight / 2) + (stampHeight / 2));
		}
	}
}
