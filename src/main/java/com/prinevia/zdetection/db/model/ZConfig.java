/*
 * Key/value configuration row whose key is taken from a ZConfigs entry's text key and whose value
 * is stored as text.
 */
package com.prinevia.zdetection.db.model;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.utils.ZLog;

public class ZConfig
{
	public Long _id;

	public String key;
	public String value;

	public ZConfig()
	{
	}

	public ZConfig(ZConfigs key, int intValue)
	{
		this.key    = key.getTextKey();
		this.value  = Integer.toString(intValue);
	}

	public ZConfig(ZConfigs key, String value)
	{
		this.key    = key.getTextKey();
		this.value  = value;
	}

	public int getValueAsInt()
	{
		try
		{
			// For example, "42" gives 42; non-numeric text or a null value makes parseInt throw,
			// and the value is then logged and read as 0.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			ZLog.errorException("Value saved for " + key + " was not an int", e);
			return 0;
		}
	}
}
