/*
 * Holds the SDK configuration and license state in static fields that callers read directly.
 * initConfig loads an encrypted JSON config from assets or private storage, or an older plain JSON
 * file. A Base64 license key is decrypted with password-based AES and read as JSON or as a
 * three-part JWT. Every one of these paths, and setGenericBase64JWT, ends in applyConfig, which
 * overwrites the shared fields. The license key is kept in the "configuration" preferences under
 * "license", so readSavedLicenseKey can apply it again later.
 */
package com.prinevia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigController {

  public static String  username;
  public static String  password;
  public static String  acceptor;
  public static int     appId;
  public static String  activationId;
  public static String  deviceId;
  public static String  entitlements;
  public static String  ignoreLoginBefore;
  /**
   * Set true by setLicenseKey(byte[], boolean) and by a successful setGenericBase64JWT, cleared by
   * clearLicenseKey and on license failures, and read through hasLicense.
   */
  private static boolean licensed;
  /**
   * Set by setLicenseKey(byte[], boolean) from whether the submitted key differs from the stored
   * one, and read through isForce.
   */
  private static boolean force = false;
  public static String  licenseJwt;

  /**
   * Written by setTenantId and by applyConfig; getTenantId falls back to a string resource when it
   * is empty.
   */
  private static String tenantId;

  private static final String INI_KEY = "configuration";
  private static final String INI_LICENSE_KEY = "license";

  /**
   * An empty string stands for no key. apply() writes to disk asynchronously, but later reads
   * through the same preferences see the new value at once.
   */
  private static void storeLicenseKey(final Context context, final String license) {
    final SharedPreferences sharedPref = context.getSharedPreferences(INI_KEY, Context.MODE_PRIVATE);
    final SharedPreferences.Editor edit = sharedPref.edit();
    edit.putString(INI_LICENSE_KEY, license).apply();
  }

  /**
   * Returns "" when nothing is stored, which callers test with TextUtils.isEmpty.
   */
  public static String getLicenseKey(final Context context) {
    final SharedPreferences sharedPref = context.getSharedPreferences(INI_KEY, Context.MODE_PRIVATE);
    return sharedPref.getString(INI_LICENSE_KEY,"");
  }

  /**
   * Only the flag and the stored key are cleared; fields set by an earlier applyConfig keep their
   * values.
   */
  public static void clearLicenseKey(final Context context) {
    licensed = false;
    storeLicenseKey(context, "");
  }


  /**
   * Copies in 4 KB chunks and closes both streams on every path. Errors are only logged, so the
   * caller cannot tell a partial copy from a complete one.
   */
  private static void copyStream(final InputStream is, final FileOutputStream fos) {
    logMessage("saveConfig()");
    try {
      final byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) !=-1) {
        fos.write(buf, 0, n);
      }
    }
    catch (Exception e) {
      ZLog.infoException("Error saving config file", e);
    }
    finally {
      try {
        is.close();
      } catch (Exception ignore) {
      }
      try {
        fos.close();
      } catch (Exception ignore) {
      }

    }
  }
  private static void logMessage(final String message) {
      ZLog.i("ConfigController: " + message);
  }

  /**
   * Reads the whole stream as text in the platform charset and applies it as JSON. Any failure
   * returns false, and the stream is always closed.
   */
  private static boolean readConfigStream(final Context context, final InputStream is) {
    logMessage("readConfig(InputStream)");
    try {

      final String jsonStr = new String(readFully(is));
      final JSONObject json = new JSONObject(jsonStr);
      return applyConfig(context, json);
    }
    catch (Exception e) {
      ZLog.infoException("Error reading config file", e);
    }
    finally {
      try {
        is.close();
      } catch (Exception ignore) {
      }
    }
    return false;
  }


  /**
   * Overwrites every config field. A missing string key becomes null and a missing appid becomes
   * 0. A null json throws inside the try and returns false. The password is logged only as "***".
   */
  private static boolean applyConfig(final Context context, final JSONObject json) {
    logMessage("readConfig()");
    try {
      username = json.optString("user", (String)null);
      password = json.optString("pass", (String)null);
      acceptor = json.optString("acceptor", (String)null);
      appId = json.optInt("appid", 0);
      activationId = json.optString("activation_id", (String)null);
      // getTenantId runs before the assignment, so a config without tenant_id keeps a tenant set
      // through setTenantId. With a null context the fallback is that value or "".
      tenantId = json.optString("tenant_id", getTenantId(context));
      ignoreLoginBefore = json.optString("ignore_login_before", (String)null);
      entitlements = json.optString("entitlements",(String)null);
      logMessage("\tuser=" +  username);
      logMessage("\tpass=" +  (password != null ? "***" : null));
      logMessage("\tacceptor=" + acceptor);
      logMessage("\tappid=" + appId);
      logMessage("\tactivationId=" + activationId);
      logMessage("\ttenantId=" + tenantId);
      logMessage("\tignore_login_before=" + ignoreLoginBefore);
      return true;
    }
    catch(Exception e) {
      logMessage("Error reading the config file.. ");
      ZLog.infoException("Error reading config file", e);
      return false;
    }
  }

  /**
   * Decrypts a Base64 encoded License Key and applies its JSON (or JWT)
   * payload to the config.
   *
   * @return true if the config was applied
   */

  private static boolean parseLicenseKey(final byte[] licenseKey) throws JSONException {
    // Makes at most two attempts: URL-safe Base64 first, then, if anything in the first pass
    // throws, Base64.DEFAULT. The loop stops as soon as plainText is set.
    int errCount = 0;
    int decodeFlags = Base64.URL_SAFE;
    byte[] plainText = null;
    do {
      try {
          final byte[] cipherText = Base64.decode(licenseKey, decodeFlags);
          final int PBE_ITERATION_COUNT = 100;
          final String PBE_PASSWORD = "PBE_PASSWORD_PLACEHOLDER";
          final String PBE_ALGORITHM = "PBEWITHMD5AND256BITAES-CBC-OPENSSL";
          final int ENCRYPT_SHORT_HEADER_SIZE = 8;
          final int SHORT_SALT_LENGTH = 8;

          // The decoded layout is an 8-byte header, an 8-byte salt, then the ciphertext. This
          // exception is caught by the catch below, so it also leads to the retry.
          if (cipherText.length < ENCRYPT_SHORT_HEADER_SIZE) {
              licensed = false;
              throw new LicenseKeyException(LicenseKeyException.ErrorCode.LICENSE_KEY_TOO_SMALL);
          }
          final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

          // For a 48-byte decoded key, the salt is bytes 8 to 15 and the 32 bytes from offset 16
          // are decrypted. Input of 8 to 15 bytes makes arraycopy throw, which is caught the same
          // way.
          final byte[] salt = new byte[SHORT_SALT_LENGTH];
          System.arraycopy(cipherText, ENCRYPT_SHORT_HEADER_SIZE, salt, 0,
                  SHORT_SALT_LENGTH);

          // Derives the AES key from the password, the salt and 100 iterations.
          // readEncryptedConfigStream uses the same scheme, so both formats share one layout.
          final SecretKeyFactory keyFactory = SecretKeyFactory
                  .getInstance(PBE_ALGORITHM, "BC");
          final PBEKeySpec keySpec = new PBEKeySpec(
                  PBE_PASSWORD.toCharArray(), salt,
                  PBE_ITERATION_COUNT);
          final SecretKey key = keyFactory.generateSecret(keySpec);

          cipher.init(Cipher.DECRYPT_MODE, key);
          plainText = cipher
                  .doFinal(
                          cipherText,
                          ENCRYPT_SHORT_HEADER_SIZE + SHORT_SALT_LENGTH,
                          cipherText.length - ENCRYPT_SHORT_HEADER_SIZE
                                  - SHORT_SALT_LENGTH);
      }
      catch (final Exception e) {
        ZLog.e("parseLicenseKey: exception=" + e.getMessage());
        decodeFlags = Base64.DEFAULT;
      }
    } while (++errCount < 2 && plainText == null);

    // Reached when both attempts threw, whatever the cause, and it is reported as
    // LICENSE_KEY_TOO_SMALL.
    if (plainText == null) {
      throw new LicenseKeyException(LicenseKeyException.ErrorCode.LICENSE_KEY_TOO_SMALL);
    }

    JSONObject json;
    final String jsonString = new String(plainText);
    // Reset here so licenseJwt holds a value only when the payload turned out to be a JWT.
    licenseJwt = null;
    try {
      json = new JSONObject(jsonString);
    }
    catch(JSONException e) {
      //check if it is jwt
      logMessage("License string is not JSON. Try JWT");

      JwtHelper jwt = new JwtHelper();
      final boolean jwtParsed = jwt.parseJwt(jsonString);

      if (!jwtParsed) {
        logMessage("parseLicenseKey: invalid JWT.");
        throw new LicenseKeyException(LicenseKeyException.ErrorCode.LICENSE_KEY_INVALID_JWT);
      }
      // If the decoded JWT payload is not JSON, the JSONException propagates to the caller.
      // licenseJwt keeps the original Base64 key text, not the decrypted token.
      json = new JSONObject(jwt.getPayload());
      licenseJwt = new String(licenseKey);
      logMessage("parseLicenseKey: JWT=***");
    }
    // A null context keeps applyConfig's tenant fallback away from resources.
    final boolean sucess =  applyConfig(null, json);
    if (sucess) licensed = false;
    return sucess;

  }
  /**
   * Reads to end of stream in 4 KB chunks; the >= 0 test also copes with zero-length reads. It
   * does not close the stream, so each caller does that itself.
   */
  private static byte[] readFully(final InputStream input) throws IOException
  {
    byte[] buffer = new byte[4096];
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    int n;
    while ((n = input.read(buffer)) >= 0 )
    {
      output.write(buffer,0,n);
    }
    return output.toByteArray();
  }

  /**
   * Uses the same decryption as parseLicenseKey, but on raw bytes with no Base64 step, no length
   * check and no JWT fallback. A file shorter than 16 bytes throws in arraycopy and returns false.
   */
  private static boolean readEncryptedConfigStream(final Context context, final InputStream is) {
      logMessage("readEncryptedConfig()");
      try {
          final byte[] encrypted = readFully(is);

          final int PBE_ITERATION_COUNT = 100;
          final String PBE_PASSWORD = "PBE_PASSWORD_PLACEHOLDER";
          final String PBE_ALGORITHM = "PBEWITHMD5AND256BITAES-CBC-OPENSSL";
          final int ENCRYPT_SHORT_HEADER_SIZE = 8;
          final int SHORT_SALT_LENGTH = 8;

          final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

          final byte[] salt = new byte[SHORT_SALT_LENGTH];
          System.arraycopy(encrypted, ENCRYPT_SHORT_HEADER_SIZE, salt, 0, SHORT_SALT_LENGTH);

          final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM, "BC");
          final PBEKeySpec keySpec = new PBEKeySpec(PBE_PASSWORD.toCharArray(), salt, PBE_ITERATION_COUNT);
          final SecretKey key = keyFactory.generateSecret(keySpec);

          cipher.init(Cipher.DECRYPT_MODE, key);
          final byte[] plainText = cipher.doFinal(encrypted, ENCRYPT_SHORT_HEADER_SIZE + SHORT_SALT_LENGTH,
                  encrypted.length - ENCRYPT_SHORT_HEADER_SIZE - SHORT_SALT_LENGTH);

          final String jsonStr = new String(plainText);
          final JSONObject json = new JSONObject(jsonStr);
          return applyConfig(context, json);
      }
      catch (final Exception e) {
          ZLog.infoException("Error reading config file", e);
      }
      finally {
          try {
              is.close();
          }
          catch (final Exception ignore) {
          }
      }
      return false;
  }

  /** initialize the config. Try the following:
   * 1. read from assets
   * 2. if not there, read from local storage
   * 3. if not there, read the old unencrypted config from local storage
   */
  public static void initConfig(final Context context) {

    //check if activation info is embedded in assets
    logMessage("initConfig()");
    boolean didReadConfig = false;
    // try assets
    try {
      String assetDir = "zdetection";
      boolean foundConfig = false;
      // The asset folder is listed first, so a missing config.json is skipped without opening it.
      final List<String> assetList = Arrays.asList(context.getAssets().list(assetDir));
      for (String asset : assetList) {
        if (asset.equals("config.json")) {
          foundConfig = true;
        }
      }
      // The asset is decrypted and applied first. Only if that succeeds is it reopened and copied,
      // still encrypted, to zdetection_config.json, so later runs without the asset can use the
      // copy.
      if (foundConfig && readEncryptedConfigStream(context, context.getAssets().open("zdetection/config.json"))) {
        didReadConfig = true;
        copyStream(context.getAssets().open("zdetection/config.json"), context.openFileOutput("zdetection_config.json", Context.MODE_PRIVATE));
      }
    }
    catch (Exception e) {
      ZLog.infoException("Error reading assets config", e);
    }
    logMessage( "\tdidReadConfig=" + didReadConfig);

    // try local storage
    try
    {
      // Storage is tried only when the asset failed: the encrypted copy first, then the older
      // plain-JSON config.json.
      if (!didReadConfig) {
        final File file = context.getFileStreamPath("zdetection_config.json");
        if (file.exists() && readEncryptedConfigStream(context, (new FileInputStream(file)))) {
          didReadConfig = true;
        } else {
          final File oldFile = context.getFileStreamPath("config.json");
          if (oldFile.exists() && readConfigStream(context, (new FileInputStream(oldFile)))) {
              didReadConfig = true;
          }
        }
      }
      ZLog.i("Config file", "didReadConfig", String.valueOf(didReadConfig));
    }
    catch (Exception ev) {
        ZLog.infoException("Error reading on disk config", ev);
    }

  }

  public static String getAcceptor() { return acceptor;}

  public static void setDeviceId(final String aDeviceId) {
    logMessage("setDeviceId: " + aDeviceId);
    deviceId = aDeviceId;
  }


    public static boolean setGenericBase64JWT(final Context context, final String encodeGenericJwt) throws Exception {
        // IS_RELEASE_VER is true in Version, so this always throws there.
        if (Version.IS_RELEASE_VER == true)
            throw new Exception("Not supported on Release builds.");

        JwtHelper jwt = new JwtHelper();
        // parseJwt checks only that there are three segments. On success, the JWT text itself is
        // stored as the license key. A malformed token clears the credentials and the stored key,
        // while a failed applyConfig changes nothing.
        boolean result = jwt.parseJwt(encodeGenericJwt);
        if (result) {
            logMessage("setGenericBase64JWT: jwt is used=" + jwt.getPayload());
            if(applyConfig(context, jwt.getPayloadJson())) {
                storeLicenseKey(context, encodeGenericJwt);
                licensed = true;
                return true;
            }
        }
        else {
            acceptor = "";
            username = "";
            password = "";
            storeLicenseKey(context, "");
        }
        return false;
    }


    public static boolean isForce () { return force;}
  public static String getLicenseJWT() { return licenseJwt; }

// get the feature value from entitlements.
  public static boolean isFeatureEnabled(final EntitlementFeature featureId) {

    // entitlements must start with "0x", and the rest is read as hex. For example, "0x0A" is 10,
    // which enables DONT_SEND_ZBLB_QUERY (2) and CONSUMER_EVENT (8) but not DEFAULT_TRM_CONSUMER
    // (4).
    if (entitlements != null && entitlements.substring(0,2).compareTo("0x") == 0)
    {
      final BigInteger entitlementBits = new BigInteger(entitlements.substring(2, entitlements.length()), 16);
        final String info = entitlementBits.toString(16) + ", " + featureId.getMask().toString(16);
        logMessage("isFeatureEnabled: " + info);
        return (entitlementBits.and(featureId.getMask()).signum() != 0);
    }
    return false;
  }

  public static boolean readSavedLicenseKey(final Context context) {

    // Any exception, including LicenseKeyException, ends in false.
    final String licenseKey = getLicenseKey(context);
    if (!TextUtils.isEmpty(licenseKey)) {
      try {
        return parseLicenseKey(licenseKey.getBytes());
      } catch (Exception e) {
        ZLog.infoException("readSavedLicenseKey: Error reading config file", e);
      }
    }
    return false;
  }

  public static boolean setLicenseKey(final Context context, final byte[] licenseKeyB) {

    // A null or empty key returns false before anything changes.
    final String licenseKey = (licenseKeyB!=null) ? new String(licenseKeyB): "";
    if(TextUtils.isEmpty(licenseKey)){
        logMessage("setLicenseKey: licenseKey is null.");
        return false;
    }

    final String oldLicenseKey = getLicenseKey(context);
    // True when nothing is stored or the text differs, so sending the stored key again keeps the
    // cloud session. Failures inside the overload propagate as LicenseKeyException and skip the
    // writes below.
    final boolean acceptorChanged = ((TextUtils.isEmpty(oldLicenseKey)) ||
    (oldLicenseKey.compareTo(licenseKey) != 0));

    final boolean valid = setLicenseKey(licenseKeyB, acceptorChanged);

    if (!valid) {
      return false;
    }
    // a new license key clears the stored cloud session
    if(acceptorChanged){
        // Two separate editors blank AUTH_TOKEN and COMMUNICATION_CHANNEL in the "zcloud"
        // preferences.
        SharedPreferences sharedPref = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        sharedPref.edit().putString("AUTH_TOKEN", "").apply();
        sharedPref.edit().putString("COMMUNICATION_CHANNEL", "").apply();
    }

    storeLicenseKey(context, licenseKey);
    return true;
  }

  /**
   * Returns true if user and password or an activation id are configured.
   * @return
   */
  public static boolean hasLogin() {
    return (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) || (activationId != null);
  }

  /**
   * Parses a base64 encoded licenseKey into the SDK config
   * @param licenseKey byte[] Base64 encoded String
   * @param force if acceptor or provisioning has changed
   * @return boolean true if it was able to decrypt the licenseKey else false
   */
  public static boolean setLicenseKey(final byte[] licenseKey, final boolean force) {
    // licensed and force are set once parseLicenseKey returns, whatever it returned.
    // IllegalArgumentException, including parseLicenseKey's own LicenseKeyException, becomes
    // LICENSE_DECRYPT_ERROR, and other exceptions such as JSONException become
    // LICENSE_KEY_NO_JSON.
    try {
        boolean valid =  parseLicenseKey(licenseKey);
        licensed = true;
        ConfigController.force = force;
        return valid;
    }
    catch (final IllegalArgumentException e) {
        licensed = false;
        logMessage("Error reading config file");
        throw new LicenseKeyException(LicenseKeyException.ErrorCode.LICENSE_DECRYPT_ERROR);
    } catch (Exception e) {
        licensed = false;
        ZLog.infoException("Error reading config file", e);
        throw new LicenseKeyException(LicenseKeyException.ErrorCode.LICENSE_KEY_NO_JSON);
    }
  }

  public static void setTenantId(final String tenantId) {
    ConfigController.tenantId = tenantId;
  }

  public static String getTenantId(Context context) {
    // The order is the set or configured value, then the tenant_id resource, then "" when there is
    // no context.
    if (!TextUtils.isEmpty(tenantId)) {
      return tenantId;
    }
    if (context != null) return context.getString(R.string.tenant_id);

    return "";
  }

  public static boolean hasLicense() {
    return licensed;
  }

}
