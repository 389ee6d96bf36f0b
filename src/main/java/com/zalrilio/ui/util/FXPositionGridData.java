package com.zalrilio.ui.util;

/**
 * Position grid data: the side of the position a row belongs to.
 */
public class FXPositionGridData {

	public enum FXPositionType {
		OPEN_POSITION,
		CLOSE_POSITION
	}
}
