/*
 * Pairs a serializable value with an integer SQL type code, both public and mutable.
 */
package com.zalrilio.model;

import java.io.Serializable;

public class ParamItem
{
	public Serializable value;
	public int SQLType;

	public ParamItem(Serializable value, int SQLType)
	{
		this.value=value;
		this.SQLType=SQLType;
	}
}
