/*
 * Maps the three danger-zone filter levels to and from two string forms: fixed lowercase keys from
 * toString, and localized labels read from string resources. fromString falls back to NORMAL on
 * any unmatched or null input, while fromLocaleString returns null when the label matches none of
 * the three resources.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.R;

public enum DangerZoneFilterMode
{
	NORMAL,
	HIGH,
	PARANOID;


	public static DangerZoneFilterMode fromLocaleString(Context context, String mode)
	{
		DangerZoneFilterMode filterMode = null;
		if (TextUtils.equals(mode, context.getString(R.string.dz_normal_mode)))
			filterMode = NORMAL;
		else if (TextUtils.equals(mode, context.getString(R.string.dz_high_mode)))
			filterMode = HIGH;
		else if (TextUtils.equals(mode, context.getString(R.string.dz_paranoid_mode)))
			filterMode = PARANOID;
		return filterMode;
	}


	public static DangerZoneFilterMode fromString(String s)
	{
		if (TextUtils.equals(s, PARANOID.toString()))
			return PARANOID;
		else if (TextUtils.equals(s, HIGH.toString()))
			return HIGH;
		else if (TextUtils.equals(s, NORMAL.toString()))
			return NORMAL;
		// Unknown or null text lands here, so fromString never returns null.
		return NORMAL;
	}


	public String toLocaleString(Context context)
	{
		String s = "";
		if (this == NORMAL)
			s = context.getString(R.string.dz_normal_mode);
		else if (this == HIGH)
			s = context.getString(R.string.dz_high_mode);
		else if (this == PARANOID)
			s = context.getString(R.string.dz_paranoid_mode);
		return s;
	}


	@Override
	public String toString()
	{
		// fromString compares against these exact keys, and DangerZoneManager.getFilterMode reads
		// such a key from preferences with "paranoid" as its default, so renaming one makes stored
		// values fall back to NORMAL.
		String s = "";
		if (this == NORMAL)
			s = "normal";
		else if (this == HIGH)
			s = "high";
		else if (this == PARANOID)
			s = "paranoid";
		return s;
	}
}
