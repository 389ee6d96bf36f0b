package com.zalrilio.ui.util;

import java.io.Serializable;

/**
 * Section header row of the open position listing; only its title is shown.
 */
public class FXOrderConsolidateSectionItem implements Serializable, FXOrderItem
{
	private static final long serialVersionUID = 1L;

	private String sTitle;

	public FXOrderConsolidateSectionItem(String title)
	{
		this.sTitle = title;
	}

	public boolean isSection()
	{
		return true;
	}

	public String getTitle()
	{
		return sTitle;
	}
}
