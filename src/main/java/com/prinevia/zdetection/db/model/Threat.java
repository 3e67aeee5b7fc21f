/*
 * Database model for one detected threat, implementing the public threat and forensics interfaces.
 * Most details live in the stored forensic JSON string. The getters parse that string once into a
 * cached object and read values by key, giving empty strings or arrays when a key is absent. Alert
 * text, button text, link and severity come from the threat response manager, keyed by the
 * internal id, with hardcoded helper text as the fallback for alerts and summaries. The same id
 * picks the threat type and, by enum ordinal, its category. Assign threatForensicJSON before the
 * first getter call, because the parsed cache is never refreshed.
 */
package com.prinevia.zdetection.db.model;

import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.HardcodedHelper;
import com.prinevia.zdetection.api.v1.ThreatForensics;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threat.HumanReadableThreatMapper;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Threat implements com.prinevia.zdetection.api.v1.Threat,ThreatForensics
{
	/**
	 * Row id returned by getThreatId; it is boxed, so it can be null.
	 */
	public Long _id;

	public String threatUUID;
	public long	threatTime;
	/**
	 * Selects the threat type, the response-manager entries and, as an index into
	 * ThreatType.values(), the category.
	 */
	public int threatInternalId;
	/**
	 * Raw forensic JSON text; every key-based getter reads it through the parsed cache, while
	 * forensicsJSON parses it afresh.
	 */
	public String threatForensicJSON;

	/**
	 * Transient, so Java serialization skips it; it starts false and only setAlertVisible changes
	 * it.
	 */
	private transient Boolean _alertVisible = false;

	/**
	 * Parsed form of threatForensicJSON, filled on the first successful parse and never rebuilt,
	 * so later changes to the string are not seen by the cached getters.
	 */
	private transient JSONObject cachedJSON = null;

	// Keys copied from the stored forensics into forensicsJSON()
	private static final String[] filters = new String[]
	{
		"ThreatUuid",
		"Threat",
		"ApiVersion",
		"HumanThreatName",
		"PackageName",
		"ProcessName",
		"Bssid",
		"DeviceIp",
		"MalwareHash",
		"MalwareName",
		"MalwarePath",
		"MalwareSource",
		"FilePath",
		"Interface",
		"Severity",
	};

	private JSONObject getCachedJSON()
	{
		if(cachedJSON == null)
		{
			try
			{
				cachedJSON = new JSONObject(threatForensicJSON);
			}
			catch (Exception e)
			{
				ZLog.errorException("Error parsing json string " + threatForensicJSON, e);
				// A failed parse is not cached, so the next call parses and logs again, and each
				// failing call gets its own empty object.
				return new JSONObject();
			}
		}
		return cachedJSON;
	}

	private String[] getStringArrayFromJSON(String key)
	{
		// An absent key and a non-array value both give null here, which leads to the empty
		// result.
		JSONArray jsonArray = getCachedJSON().optJSONArray(key);

		if(jsonArray == null)
		{
			return new String[0];
		}

		String[] result = new String[jsonArray.length()];
		for(int i=0; i<result.length; i++)
		{
			// Each element is converted to text, with the empty string as the fallback.
			result[i] = jsonArray.optString(i,"");
		}

		return result;
	}

	private String getStringFromJSON(String key)
	{
		// A missing key yields the empty string instead of throwing.
		return getCachedJSON().optString(key,"");
	}

	/**
	 * Builds a reduced copy of the forensics holding only the keys in filters. It reparses the
	 * stored string rather than using the cache, so it reflects the current threatForensicJSON. A
	 * parse error is printed and the empty object is returned.
	 */
	@Override
	public JSONObject forensicsJSON()
	{
		JSONObject json = new JSONObject();

		try
		{
			JSONObject threatJSON = new JSONObject(this.threatForensicJSON);

			for (String filter : filters)
			{
				// Without a fallback, optString gives the empty string for a missing key, so every
				// filtered key appears in the output.
				String value = threatJSON.optString(filter);
				if(value != null)
					json.put(filter, value);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public CharSequence getAlertText()
	{
		// Placeholders in the configured text are filled from this threat before it is returned.
		String alertText = ZDetectionInternal.getThreatResponseManager().getAlertText(threatInternalId);

		// We show the hardcoded text as last option.
		if(!TextUtils.isEmpty(alertText))
		{
			return HardcodedHelper.replaceVariables(this, alertText);
		}

		return HardcodedHelper.getHardcodedAlertText(this);
	}

	@Override
	public long getAttackTime()
	{
		return threatTime;
	}

	public String getAttackerHost()
	{
		return getStringFromJSON("AttackerHost");
	}

	public String getAttackerIP()
	{
		return getStringFromJSON("AttackerIp");
	}

	public String getAttackerMAC()
	{
		return getStringFromJSON("AttackerMac");
	}

	public String getBSSID()
	{
		return getStringFromJSON("Bssid");
	}

	public String getBlockedDomain()
	{
		return getStringFromJSON("BlockedDomain");
	}

	@Override
	public String getButtonText()
	{
		return ZDetectionInternal.getThreatResponseManager().getButtonText(threatInternalId);
	}

	public String getDangerZoneNearbyNetwork()
	{
		return getStringFromJSON("DangerZoneNearbyNetworks");
	}

	public boolean getDetectedLocally()
	{
		// Case-insensitive: a stored "TRUE" lowercases to "true" and gives true, while a missing
		// key gives "" and false.
		return TextUtils.equals(getStringFromJSON("DetectedLocally").toLowerCase(), "true") ? true : false;
	}

	public String getDeviceIP()
	{
		return getStringFromJSON("DeviceIp");
	}

	public String getDeviceMAC()
	{
		return getStringFromJSON("DeviceMac");
	}

	public String getFilePath()
	{
		return getStringFromJSON("FilePath");
	}

	public String getGatewayIP()
	{
		return getStringFromJSON("GatewayIp");
	}

	public String getGatewayMAC()
	{
		return getStringFromJSON("GatewayMac");
	}

	@Override
	public String getHumanThreatName()
	{
		// The mapper's name for the internal id takes precedence; the stored HumanThreatName is
		// used only when the mapper returns empty text.
		String returnValue = HumanReadableThreatMapper.INSTANCE.getThreatName(threatInternalId).toString();

		if(TextUtils.isEmpty(returnValue))
		{
			returnValue = getStringFromJSON("HumanThreatName");
		}

		return returnValue;
	}

	@Override
	public CharSequence getHumanThreatSummary()
	{	
		// The hardcoded description comes first; if it is empty, this falls back to getAlertText,
		// which may reach the response manager.
		CharSequence returnValue = HardcodedHelper.getHardcodedDescription(this);
		
		if(TextUtils.isEmpty(returnValue))
		{
			returnValue = getAlertText();
		}
		  
		return returnValue;
	}

	@Override
	public String getHumanThreatType()
	{
		// Same precedence as getHumanThreatName: the mapper first, then the stored
		// HumanThreatType.
		String returnValue = HumanReadableThreatMapper.INSTANCE.getThreatTypeName(threatInternalId).toString();

		if(TextUtils.isEmpty(returnValue))
		{
			returnValue = getStringFromJSON("HumanThreatType");
		}

		return returnValue;
	}

	public String getInterface()
	{
		return getStringFromJSON("Interface");
	}

	public String getMaliciousUrl()
	{
		return getStringFromJSON("MaliciousUrl");
	}

	public String getMalwareHash()
	{
		return getStringFromJSON("MalwareHash");
	}

	@Override
	public String getMalwareName()
	{
		return getStringFromJSON("MalwareName");
	}

	public String getMalwarePath()
	{
		String path = getStringFromJSON("MalwarePath");
		
		if(TextUtils.isEmpty(path))
		{
			// With no stored path, the path is resolved from getPackageName, which for sideloaded
			// apps reads SideloadedAppPackage.
			path = ApkPathUtils.getApkPath(getPackageName());
		}

		return path;
	}

	public String getMalwareSource()
	{
		return getStringFromJSON("MalwareSource");
	}

	@Override
	public String getMoreInfoURL()
	{
		return ZDetectionInternal.getThreatResponseManager().getMoreInfoUrl(threatInternalId);
	}

	public String getPackageName()
	{
		// Sideloaded-app threats keep their package under a separate key.
		if(getThreatType() == ThreatType.SIDELOADED_APP)
			return getSideloadedAppPackage();
		else
			return getStringFromJSON("PackageName");
	}

	public String getProcessName()
	{
		return getStringFromJSON("ProcessName");
	}

	@Override
	public String getSSID()
	{
		return getStringFromJSON("Ssid");
	}

	@Override
	public String getSeverity()
	{
		// Name of the severity enum that the response manager assigns to this id.
		return getThreatSeverity().name();
	}

	public String getSideloadedAppDeveloper()
	{
		return getStringFromJSON("SideloadedAppDeveloper");
	}
	
	public String getSideloadedAppName()
	{
		return getStringFromJSON("SideloadedAppName");
	}
	
	public String getSideloadedAppPackage()
	{
		return getStringFromJSON("SideloadedAppPackage");
	}

	public String getTamperedUrl()
	{
		return getStringFromJSON("TamperedUrl");
	}

	@Override
	public ThreatCategory getThreatCategory()
	{
		// Indexes the enum by ordinal, so threatInternalId must lie between 0 and values().length
		// - 1; otherwise ArrayIndexOutOfBoundsException is thrown.
		ThreatType threat = ThreatType.values()[threatInternalId];
		
		switch(threat)
		{
			case ACCESS_POINT_CHANGE:
			case ARP_MITM:
			case ARP_SCAN:
			case CAPTIVE_PORTAL:
			case DANGERZONE_CONNECTED:
			case DANGERZONE_NEARBY:
			case DNS_CHANGE:
			case GATEWAY_CHANGE:
			case ICMP_REDIR_MITM:
			case INTERNAL_NETWORK_ACCESS:
			case IP_SCAN:
			case IP_SCAN6:
			case MALICIOUS_WEBSITE:
			case NETWORK_HANDOFF:
			case PROXY_CHANGE:
			case ROGUE_ACCESS_POINT:
			case ROGUE_ACCESS_POINT_NEARBY:
			case ROGUE_CELLULAR_TOWER_MITM:
			case SSL_MITM:
			case SSL_STRIP:
			case SUSPICIOUS_CELLULAR_TOWER_CHANGE:
			case SUSPICIOUS_NETWORK_CONNECTION:
			case SYN_SCAN:
			case TCP_SCAN:
			case TCP_SCAN6:
			case TEST_THREAT_ROGUE_NETWORK:
			case TEST_THREAT_ROGUE_SSL:
			case TLS_DOWNGRADE:
			case TRACEROUTE_MITM:
			case TRAFFIC_TAMPERING:
			case UDP_SCAN:
			case UDP_SCAN6:
			case UNSECURED_WIFI_NETWORK:
				return ThreatCategory.NETWORK;
				
			case ABNORMAL_PROCESS_ACTIVITY:		
			case ACCESSED_BLOCKED_DOMAIN:
			case ANDROID_BASIC_INTEGRITY:
			case ANDROID_COMPATIBILITY_TESTING:
			case ANDROID_NOT_UPDATED:
			case APP_COMPROMISED:
			case APPLICATION_CLOSED_BY_USER:
			case BENEVOLENT_PENTESTING_APP:
			case BLUEBORNE_VULNERABLE:
			case DAEMON_ANOMALY:
			case DEVELOPER_OPTIONS_ON:
			case DEVICE_ROOTED:
			case DEVICE_SERVICE_COMPROMISED:
			case DYNAMIC_LIBRARY_INJECTION:
			case EMAIL_SUSPECTED:
			case ENCRYPTION_NOT_ENABLED:
			case FILE_SUSPECTED:
			case FILES_SYSTEM_CHANGED:
			case FINGERPRINT_MISMATCH:
			case IOS_NOT_UPDATED:
			case KERNEL_ANOMALY:
			case MALICIOUS_WEBSITE_OPENED:
			case MEDIASERVER_ANOMALY:
			case PASSCODE_NOT_ENABLED:
			case RUNNING_AS_ROOT:
			case SELINUX_DISABLED:
			case SMS_CONFIG_CHANGED:
			case STAGEFRIGHT_ANOMALY:
			case STAGEFRIGHT_EXPLOIT:
			case STAGEFRIGHT_VULNERABLE:
			case SUSPICIOUS_PROFILE:
			case SUSPICIOUS_ROOT_PROCESS:
			case SUSPICIOUS_SMS:
			case SYSTEM_TAMPERING:
			case TEST_THREAT_DEVICE_COMPROMISED:
			case UNCLASSIFIED_CERTIFICATE:
			case UNKNOWN_SOURCES_ON:
			case UNTRUSTED_PROFILE:
			case USB_DEBUGGING_ON:
			case VULNERABILITY_MITIGATION:
			case WINDOWS_NOT_UPDATED:
			case ZIPS_NOT_RUNNING_ON_CONTAINER:
				return ThreatCategory.DEVICE;
				
			case APK_SUSPECTED:
			case COGITO_APK_DETECTION:
			case SIDELOADED_APP:
			case	SUSPICIOUS_IPA:
			case TEST_THREAT_MALICIOUS_APP:
				return ThreatCategory.APPLICATION;
				
			// Any enum constant not listed above is reported as UNKNOWN.
			default:
				return ThreatCategory.UNKNOWN;
		}
	}

	public String getThreatForensicJSON()
	{
		return threatForensicJSON;
	}

	@Override
	public Long getThreatId()
	{
		return _id;
	}

	@Override
	public int getThreatInternalID()
	{
		return threatInternalId;
	}

	public String[] getThreatResponses()
	{
		// An absent Responses key gives an empty array.
		return getStringArrayFromJSON("Responses");
	}

	@Override
	public ThreatSeverity getThreatSeverity()
	{
		return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatInternalId);
	}

	@Override
	public ThreatType getThreatType()
	{
		return ThreatType.getThreatType(threatInternalId);
	}

	@Override
	public String getThreatUUID()
	{
		return threatUUID;
	}

	@Override
	public boolean isAlertVisible()
	{
		return _alertVisible;
	}

	public void setAlertVisible(boolean visible)
	{
		_alertVisible = visible;
	}

	@Override
	public String toString(String format)
	{
		// Fills the caller's format string with this threat's values.
		return HardcodedHelper.replaceVariablesWithString(this, format);
	}

}
