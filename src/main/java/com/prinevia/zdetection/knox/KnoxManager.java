/*
 * Exposes Samsung Knox enterprise policies as static calls: application blacklist and state,
 * firewall rules, Bluetooth, VPN, cellular data, calls, SMS, Wi-Fi, storage encryption and runtime
 * permissions. setApiKey stores a key in private preferences, and activateLicense reads that key
 * and raises a shared activated flag. Most policy methods do nothing unless that flag is set, so
 * activateLicense must run first in each process. Each call fetches the EnterpriseDeviceManager
 * afresh, and failures are logged and swallowed rather than thrown. uninstallApplication skips the
 * flag check and also reports a successful removal to ThreatUtil.
 */
package com.prinevia.zdetection.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZLog;

import java.util.Arrays;
import java.util.List;

public class KnoxManager {

  public static final String KNOX_ANDROID_PERMISSION = "prinevia.mock.permission.knox";
  public static final String DEVICEADMIN_ANDROID_PERMISSION = "prinevia.mock.permission.deviceadmin";

  /**
   * Process-wide flag written only by activateLicense; it starts false on every process start, so
   * the gated methods below are no-ops until activation has been attempted in this process.
   */
  private static boolean activated = false;

  /**
   * Private "knox" store holding the "apikey" entry that setApiKey writes and activateLicense
   * reads.
   */
  private static SharedPreferences getPreferences(Context ctx) {
    return ctx.getSharedPreferences("knox", Context.MODE_PRIVATE);
  }

  private static void log(String format, Object... args) {
    ZLog.i("KnoxManager: " + format, args);
  }

  public static boolean activateLicense(Context ctx) {
    try {
      // Null if setApiKey has not stored a key yet; the null is still passed on, and only an
      // exception thrown below clears the flag.
      String key = getPreferences(ctx).getString("apikey", null);
      log("activating license with apikey");
      KnoxEnterpriseLicenseManager lm = KnoxEnterpriseLicenseManager.getInstance(ctx);
      // The flag is raised before the call, so it ends true whenever activateLicense returns
      // without throwing; it records that the request was made, not any license result, which this
      // method never reads.
      activated = true;
      lm.activateLicense(key);
    } catch (Exception e) {
      activated = false;
    }
    return activated;
  }


  /**
   * Removes the blacklist entry that blockApp adds for the same package name.
   */
  public static void allowApp(Context context, String uuid) {
    log("allowApp: " + uuid);
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getApplicationPolicy().removeAppPackageNameFromBlackList(uuid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void allowDataUnencrypted(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager.getInstance(context);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Paired with forceMinimumWifiSecurity: this passes 0 and that passes 3, so each call reverses
   * the other.
   */
  public static void allowMinimumWifiSecurity(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getWifiPolicy().setMinimumRequiredSecurity(0);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Removes a DENY IPv4 rule built field for field like the one denyPackageTraffic adds, so the
   * two calls undo each other for the same package.
   */
  public static void allowPackageTraffic(Context context, String uuid) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fr.setApplication(new AppIdentity(uuid, null));
        fw.removeRules(new FirewallRule[] { fr });
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void allowVpns(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().allowVpn(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void blockAllBluetooth(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().allowBluetooth(false);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Adds a DENY IPv4 rule with no address or application set, then switches the firewall on.
   */
  public static void blockAllNetworkWithFirewall(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fw.addRules(new FirewallRule[]{fr});
        fw.enableFirewall(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Adds the package to the blacklist; allowApp removes it.
   */
  public static void blockApp(Context context, String uuid) {
    log("blockApp: " + uuid);
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getApplicationPolicy().addAppPackageNameToBlackList(uuid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void blockCellularData(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().setCellularData(false);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void blockPhonecalls(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * The four toggles share one try block, so if one throws, the later ones are skipped and SMS/MMS
   * can end up only partly blocked.
   */
  public static void blockSMS(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getPhoneRestrictionPolicy().allowIncomingSms(false);
        edm.getPhoneRestrictionPolicy().allowIncomingMms(false);
        edm.getPhoneRestrictionPolicy().allowOutgoingSms(false);
        edm.getPhoneRestrictionPolicy().allowOutgoingMms(false);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void blockVpns(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().allowVpn(false);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Blocks the network by its SSID string; unblockWifiSSID removes the same entry.
   */
  public static void blockWifiSSID(Context context, String ssid) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getWifiPolicy().addBlockedNetwork(ssid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Has no try block and no activation check, so anything getAPILevel throws reaches the caller,
   * including a linkage error when the Knox classes are absent at runtime.
   */
  public static void checkClasses() {
    EnterpriseDeviceManager.getAPILevel();
  }

  /**
   * Ties the DENY rule to one package through an AppIdentity with a null signature, then enables
   * the firewall; allowPackageTraffic removes the matching rule.
   */
  public static void denyPackageTraffic(Context context, String uuid) {
    log("denyPackageTraffic: " + uuid);
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fr.setApplication(new AppIdentity(uuid, null));
        fw.addRules(new FirewallRule[]{fr});
        fw.enableFirewall(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * setDisableApplication here is reversed by enableApp's setEnableApplication for the same
   * package.
   */
  public static void disableApplication(Context context, String uuid) {
    log("disableApplication: " + uuid);
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getApplicationPolicy().setDisableApplication(uuid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void enableApp(Context context, String uuid) {
    log("enableApp: " + uuid);
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getApplicationPolicy().setEnableApplication(uuid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void enforceSiteInsight(Context ctx) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
        // ComponentName(Context, String) takes the package from this context, so the class named
        // here must be part of this app even though its package differs.
        ComponentName cn = new ComponentName(ctx, "com.prinevia.zips.insight.SIDefaultCheckActivity");
        edm.getApplicationPolicy().setDefaultApplication(ApplicationPolicy.OPEN_URL_TASK, cn);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Denies IPv4 traffic to one address and enables the firewall; unfirewallIP rebuilds the same
   * rule to remove it.
   */
  public static void firewallIP(Context context, String ip) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fr.setIpAddress(ip);
        fw.addRules(new FirewallRule[]{fr});
        fw.enableFirewall(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Both encryption settings share one try block, so a failure on external storage skips the
   * internal-storage call.
   */
  public static void forceDataEncrypted(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getDeviceSecurityPolicy().setExternalStorageEncryption(true);
        edm.getDeviceSecurityPolicy().setInternalStorageEncryption(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void forceMinimumWifiSecurity(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getWifiPolicy().setMinimumRequiredSecurity(3);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Returns true when not activated or when the query throws, so callers see an app as enabled
   * unless Knox reports otherwise.
   */
  public static boolean getApplicationStateEnabled(Context context, String packagename) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        return edm.getApplicationPolicy().getApplicationStateEnabled(packagename);
      } catch (Exception e) {
        log("\tException: " + e);
        return true;
      }
    }
    return true;
  }

  public static boolean isActivated() {
    return activated;
  }

  /**
   * Applies the denial to every permission the package lists in its requested permissions, not
   * just those currently granted.
   */
  public static void removeRuntimePermissions(Context context, String packageName) {
    if (activated) {
      try {
        // Throws NameNotFoundException for a package that is not installed; the catch below logs
        // it and nothing is applied.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        // Null when the package requests no permissions; Arrays.asList then throws
        // NullPointerException, which the catch logs.
        String[] perms = packageInfo.requestedPermissions;

        AppIdentity appIdentity = new AppIdentity(packageName, null);
        final List<String> permissions = Arrays.asList(perms);
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        // State 2 denies the permissions; 1 would grant them.
        edm.getApplicationPolicy().applyRuntimePermissions(appIdentity, permissions, 2);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * A null or empty key is only logged and leaves any stored key in place. apply() writes to disk
   * asynchronously, but the preferences object sees the new value at once, so an immediate
   * activateLicense call reads it.
   */
  public static void setApiKey(Context ctx, String apikey) {
    if ((apikey == null) || (apikey.isEmpty())) {
      log("Error, attempting to set blank apikey from TRM");
    } else {
      log("Received new apikey from TRM");
      getPreferences(ctx).edit().putString("apikey", apikey).apply();
    }
  }

  public static void unblockAllBluetooth(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().allowBluetooth(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Removes the catch-all DENY rule that blockAllNetworkWithFirewall adds but does not call
   * enableFirewall(false), so the firewall stays on with any per-IP or per-package rules.
   */
  public static void unblockAllNetworkWithFirewall(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fw.removeRules(new FirewallRule[] { fr });
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void unblockCellularData(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getRestrictionPolicy().setCellularData(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Passing false reverses the emergency-only call restriction that blockPhonecalls sets.
   */
  public static void unblockPhonecalls(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(false);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Mirrors blockSMS in one try block, so a throw partway leaves the later permissions unrestored.
   */
  public static void unblockSMS(Context context) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getPhoneRestrictionPolicy().allowIncomingSms(true);
        edm.getPhoneRestrictionPolicy().allowIncomingMms(true);
        edm.getPhoneRestrictionPolicy().allowOutgoingSms(true);
        edm.getPhoneRestrictionPolicy().allowOutgoingMms(true);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void unblockWifiSSID(Context context, String ssid) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        edm.getWifiPolicy().removeBlockedNetwork(ssid);
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  public static void unfirewallIP(Context context, String ip) {
    if (activated) {
      try {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        Firewall fw = edm.getFirewall();
        FirewallRule fr =
          new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
        fr.setIpAddress(ip);
        fw.removeRules(new FirewallRule[]{fr});
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
  }

  /**
   * Runs whether or not activated is set. Only a true result from Knox triggers
   * ThreatUtil.malwareThreatRemoved; a false result or an exception just logs and skips that call.
   */
  public static void uninstallApplication(Context context, String uuid, boolean removePrivateData) {
    log("uninstallApplication: " + uuid);
    try {
      EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
      if (edm.getApplicationPolicy().uninstallApplication(uuid, removePrivateData)) {
        ZLog.i("Knox uninstallApplication success");
        ThreatUtil.malwareThreatRemoved(uuid);
      } else {
        ZLog.i("Knox uninstallApplication fail");
      }
    } catch (Exception e) {
      log("\tException: " + e);
    }
  }
}
