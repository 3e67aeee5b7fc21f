/*
 * Queues cloud login, logout and terminate requests as Android Handler messages on one background
 * HandlerThread, and runs them there one at a time. Each login request method packs its inputs and
 * a chosen acceptor endpoint into a Bundle. It skips the request if the same type is already
 * queued or running, and otherwise sends it with a delay based on how many attempts have been
 * processed so far. processMessage sets up the native Zcloud library once, configures it for the
 * acceptor and tenant, and calls the matching process method. That method hands the native return
 * code to notifyLoginResult, which maps it onto a LoginListener callback. The last request is kept
 * so retryLogin can resend it with the same backoff, and logout or terminate reset the shared
 * state.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.LicenseKeyException;
import com.prinevia.config.Version;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.DeviceIdHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Processes logins to the cloud on a worker thread through a message queue.
 * Listen for progress updates via the LoginListener interface.
 */
class LoginHandler {

    /**
     * Returns whether a login of the given type is queued or being processed
     */
     private boolean isLoginQueuedOrActive(LoginType type) {
        // Both checks are needed. hasMessages only sees messages still waiting in the queue, while
        // processingType covers the one the worker thread is handling, so a duplicate request is
        // refused in either phase.
        return (messageHandler.hasMessages(type.ordinal()) || type == processingType);
    }

    /**
     * Set after the native setup in processMessage completes and cleared by processTerminate, so
     * the first login after a terminate runs that setup again.
     */
    private boolean initialized = false;

    /**
     * Callbacks run on the worker thread from processMessage and notifyLoginResult. A login that
     * gets past the loggedIn check gets onLoginStarted first, then one result callback from
     * notifyLoginResult, or onLoginException if a step throws.
     */
    interface LoginListener {
        void onLoginStarted(LoginType type, String endPoint);
        void onLoginSucceeded(LoginType type, String returnToken, String username);
        void onLoginMissingCredentials(LoginType type);
        void onLoginInvalid(LoginType type);
        void onLoginException(Exception e);
        void onLoginLocked(LoginType type);
        void onLoginDenied(LoginType type);
        void onLogout();
    }

    // keys to extra data to store in messages
    private final String ACCEPTOR_KEY = "acceptor";
    private final String USERNAME_KEY = "username";
    private final String PASSWORD_KEY = "password";
    private final String ACTIVATION_ID_KEY = "activationId";
    private final String TOKEN_KEY = "token";
    private final String EMAIL_KEY = "email";
    private final String ID_TOKEN_KEY = "id_token";
    private final String ACCESS_TOKEN_KEY = "access_token";
    private final String PROVIDER_KEY = "provider";
    private final String TENANT_ID_KEY = "tenantId";

    /**
     * Stays -1 until setAppId is called; initZcloudNative forwards it to Zcloud only when it is
     * positive, so zero or negative values are never sent.
     */
    private int appId = -1;
    private String defaultTenantId = "";
    private String devAcceptor;
    private String liveAcceptor;
    private String testAcceptor;
    private String customAcceptor;
    private LoginListener listener;
    private Context context;
    private String deviceId;
    /**
     * Counts login messages that got past the loggedIn check in processMessage. It is written on
     * the worker thread and read by the request methods through getRetryDelay to pick the delay
     * for the next message.
     */
    private int loginAttempts = 0;
    /**
     * Wall-clock time of the first attempt in the current series, set when loginAttempts becomes
     * 1; 0 means no series has started, and getLoginDuration then reports 0.
     */
    private long loginStartTime = 0;
    private String commDatAcceptor;
    private String configAcceptor;
    private LoginType lastLoginType;
    /**
     * Copy of the last processed request's Bundle, kept with lastLoginType so retryLogin can
     * resend the same inputs; null means there is nothing to retry.
     */
    private Bundle lastLoginBundle;
    private Handler messageHandler;
    /**
     * The type the worker thread is currently handling, or null once notifyLoginResult or the end
     * of processMessage clears it; isLoginQueuedOrActive reads it to refuse duplicates.
     */
    private LoginType processingType;
    /**
     * True after a successful login until processLogout runs; while it is set, processMessage
     * drops new login messages before any listener call.
     */
    private boolean loggedIn = false;
    private String loggedInAcceptor;

    /**
     * Null before the first success, the acceptor of the last successful login afterwards, and an
     * empty string after a logout.
     */
    public String getLoggedInAcceptor() {
        return loggedInAcceptor;
    }

    /**
     * The delay depends only on loginAttempts, never on the type. Traced values: 0 attempts gives
     * 0 ms, so a first request goes out at once; 1 to 11 give 30,000 ms; 12 gives 300,000; 13
     * gives 900,000; 14 gives 1,800,000; 15 gives 3,600,000; 16 gives 5,400,000; and 17 or more
     * stay at 7,200,000.
     */
    private long getRetryDelay(LoginType type) {
        long millis = 0;
        if (loginAttempts > 0) {
            if (loginAttempts > 11) {
                if (loginAttempts == 12) {
                    millis = TimeUnit.MINUTES.toMillis(5);
                } else if (loginAttempts == 13) {
                    millis = TimeUnit.MINUTES.toMillis(15);
                } else if (loginAttempts == 14) {
                    millis = TimeUnit.MINUTES.toMillis(30);
                } else if (loginAttempts == 15) {
                    millis = TimeUnit.HOURS.toMillis(1);
                } else if (loginAttempts == 16) {
                    millis = TimeUnit.HOURS.toMillis(1) +
                            TimeUnit.MINUTES.toMillis(30);
                } else {
                    millis = TimeUnit.HOURS.toMillis(2);
                }
            } else {
                millis = TimeUnit.SECONDS.toMillis(30);
            }
        }
        return millis;
    }

    /**
     * Takes effect on the next processed login, when initZcloudNative forwards it to Zcloud.
     */
    void setAppId(int appId) {
        log("setAppId: " + appId);
        this.appId = appId;
    }

    /**
     * Read by initZcloudNative on each processed login, and saved through DeviceIdHandler after a
     * successful one.
     */
    void setDeviceId(String deviceId) {
        log("setDeviceId(" + deviceId + ")");
        this.deviceId = deviceId;
    }

    /**
     * Starts the dedicated looper thread before any request can be sent. Every message, logout and
     * terminate included, is handled on it in queue order, so the Zcloud calls made from
     * processMessage never overlap.
     */
    LoginHandler(String deviceID, LoginListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.deviceId = deviceID;

        HandlerThread handlerThread = new HandlerThread("zCloudWorkerThread");
        handlerThread.start();
        
        messageHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };

    }

    private void processMessage(Message msg) {

        // Relies on msg.what being a LoginType ordinal, as every sender in this class sets it; an
        // out-of-range code would throw here, outside the try block.
        LoginType type = LoginType.values()[msg.what];
        processingType = type;

        log("processMessage(" + type + ")");

        try {
            // Logout and terminate are handled before the init and Bundle steps, so they work even
            // before any login and with a message that carries no Bundle, which is how terminate
            // is sent.
            if (type == LoginType.LOGOUT) {
                this.processLogout();
            } else if (type == LoginType.TERMINATE) {
                this.processTerminate();
            } else {
                // Native setup runs once per initialized cycle: the local path first, then init2
                // with the external storage path, which falls back to an empty string when Android
                // returns no directory.
                if (!initialized) {
                    String localPath = this.context.getFilesDir().getAbsolutePath();
                    log("\tCalling the native init().");
                    log("\tsetLocalPath: " + localPath);
                    Zcloud.setLocalPath(localPath);

                    File extFileDir = Environment.getExternalStorageDirectory();
                    String extPath =  (extFileDir == null) ? "" : extFileDir.getAbsolutePath();

                    Zcloud.init2(ZDetectionInternal.getTrackingId1(), ZDetectionInternal.getTrackingId2(), extPath);
                    Zcloud.checkDefaultTRM();
                    PinnedCertStore.getInstance();
                    initialized = true;
                }

                Bundle data = (Bundle)msg.obj;
                String acceptor = data.getString(ACCEPTOR_KEY);
                // The acceptor is persisted before the loggedIn check, so even a bypassed request
                // overwrites the saved COMMUNICATION_CHANNEL that calculateAcceptor reads first.
                this.setCustomAcceptor(acceptor);

                if (loggedIn) {
                    log("\tAlready logged in. Bypass attempt.");
                    return; // Bypass the rest of the method. This prevents the listener from getting called.
                }

                // Sent with the acceptor from the Bundle before the entitlement check and the
                // native login, so the listener learns of the attempt even if a later step throws.
                this.listener.onLoginStarted(type, acceptor);

                // When setupEntitlement reports a new entitlement, detection is stopped and
                // started again before the login goes out.
                if (ZDetectionInternal.setupEntitlement(context)) {
                    log("New entitlement detected. Restart engine.");
                    Zips.stopDetection();
                    Zips.startDetection();
                }

                // Incremented only for attempts that pass the loggedIn check; getRetryDelay reads
                // this count. Only logout and reset bring it back to 0.
                loginAttempts++;
                // Only the first attempt of a series records the start time, so getLoginDuration
                // measures from there across every retry until logout or reset sets both fields
                // back to zero.
                if (loginAttempts == 1)
                {
                    loginStartTime = System.currentTimeMillis();
                }

                // Has the calling SDK provided an custom tenantId for any reason?
                String tenantId = data.getString(TENANT_ID_KEY);
                // Only a missing key falls back to the default; an empty tenant id from the caller
                // is passed on as it is.
                if (tenantId == null) {
                    tenantId = this.defaultTenantId;
                }
                // Must run before the process method, because every login variant depends on the
                // tenant, app, channel and device id it pushes into Zcloud; TENANT_DEVICE_ID has
                // no other way to pass its tenant id.
                initZcloudNative(acceptor, tenantId);

                // Capture this login info in case we have to retry again
                lastLoginBundle = (Bundle) data.clone();
                lastLoginType = type;

                // One branch runs for each login type; a type with no branch here leaves
                // loginResult false, which marks the device as not logged in.
                boolean loginResult = false;
                if (type == LoginType.AUTH_TOKEN) {
                    loginResult = this.processAuthTokenLogin(data);
                } else if (type == LoginType.CONFIG) {
                    loginResult = this.processConfigFileLogin(data);
                } else if (type == LoginType.AUTO_HASH) {
                    loginResult = this.processAutoHashLogin();
                } else if (type == LoginType.MANUAL) {
                    loginResult = this.processManualLogin(data);
                } else if (type == LoginType.GOOD_TOKEN) {
                    loginResult = this.processGoodTokenLogin(data);
                } else if (type == LoginType.INTUNE_TOKEN) {
                    loginResult = this.processInTuneLogin(data);
                } else if (type == LoginType.LICENSE_TOKEN) {
                    loginResult = this.processLicenseLogin(data);
                } else if (type == LoginType.IAM_TOKEN) {
                    loginResult = this.processIamTokenLogin(data);
                } else if (type == LoginType.ACTIVATION_TOKEN) {
                    loginResult = this.processActivationTokenLogin(data);
                } else if (type == LoginType.TENANT_DEVICE_ID) {
                    loginResult = this.processTenantDeviceIdLogin(data);
                }

                // Each process method returns true only when notifyLoginResult took the success
                // path, so this flag matches what the listener was told.
                loggedIn = loginResult;

                if (loggedIn) {
                    loggedInAcceptor = acceptor;
                    // The device id is saved through DeviceIdHandler only after a success, and
                    // only when it is non-empty.
                    if (!TextUtils.isEmpty(this.deviceId)) {
                        DeviceIdHandler.setUniqueDeviceId(context, this.deviceId);
                    }
                }
            }
        } catch (Exception e) {
            // An exception from init, configuration or the login call ends up here. loggedIn keeps
            // its earlier value, the worker thread keeps running, and the next message is handled
            // normally.
            listener.onLoginException(e);
        }

        processingType = null;
    }

    /**
     * For a license login the listener receives the device id as the username, not a user name.
     */
    private boolean processLicenseLogin(Bundle data) {
        log("processLoginWithLicenseJWT()");
        String token = data.getString(TOKEN_KEY);
        String result = Zcloud.loginWithJWT(token);
        log("\treturnCode=" + result);
        return notifyLoginResult(LoginType.LICENSE_TOKEN, result, getDeviceId());
    }

    /**
     * Maps the native return code onto exactly one listener call and returns true only for
     * success. Null, blank or "-2" go to onLoginMissingCredentials; "-1" goes to onLoginInvalid;
     * "-3" goes to onLoginLocked, apart from the AUTO_HASH case handled below; "-4" goes to
     * onLoginDenied. Any other string counts as success and is passed on as the return token. For
     * example, "-3" on a MANUAL login gives onLoginLocked and returns false.
     */
    private boolean notifyLoginResult(LoginType type, String returnCode, String emailOrHash) {
        log("notifyLoginTokenResult(" + type + ") username=" + emailOrHash + " returnToken=" + returnCode);

        // Cleared before the listener runs, so a listener that queues a new request of the same
        // type is not refused as still active.
        this.processingType = null;

        // The null check must come first, because equals and trim would throw on a null code.
        if (returnCode == null || returnCode.equals("-2") || returnCode.trim().equals("")) {
            listener.onLoginMissingCredentials(type);
        } else if (returnCode.equals("-1") || returnCode.equals("-3")) {

            if (returnCode.equals("-1") || type == LoginType.AUTO_HASH) {
                //A locked result of the auto hash login is reported as invalid
                listener.onLoginInvalid(type);
                return false;
            }

            listener.onLoginLocked(type);
        } else if (returnCode.equals("-4")) {
        	listener.onLoginDenied(type);
        } else {
            listener.onLoginSucceeded(type, returnCode, emailOrHash);
            return true;
        }

        return false;
    }

    /**
     * The USERNAME_KEY slot holds the device id that loginForInTune stored there, and that is what
     * the native call receives; the email only reaches the listener.
     */
    private boolean processInTuneLogin(Bundle data) {
        log("processLoginWithInTune()");
        String token = data.getString(TOKEN_KEY);
        String email = data.getString(EMAIL_KEY);
        String username = data.getString(USERNAME_KEY);

        String returnCode = Zcloud.loginWithInTune(username,token);

        log("\tuser=" + username);
        log("\temail=" + email);
        log("\ttoken=" + redact(token));
        log("\treturnCode=" + returnCode);

        return notifyLoginResult(LoginType.INTUNE_TOKEN, returnCode, email);
    }

    /**
     * Configures the native library for one attempt, in this order: tenant, app id if positive,
     * secure channel for the acceptor, device id, log level, client version fields, and the
     * connection type read at call time.
     */
    private void initZcloudNative(String acceptor, String defaultTenantId) {
        int connectionType = ZcloudInfoFetcher.getConnectionStateType(context);

        log("initZcloudNative:");
        log("\tsetSecureCommunicationChannel: " + acceptor);
        log("\tsetUniqueDeviceId: " + this.deviceId);
        log("\tsetConnectionState: " + connectionType);
        log("\tsetDefaultTenantId: " + defaultTenantId);

        Zcloud.setTenantId(defaultTenantId);

        if (appId > 0)
        {
            log("\tsetApp: " + appId);
            Zcloud.setApp(appId);
        }

        Zcloud.setSecureCommunicationChannel(acceptor, "zKey");

        Zcloud.setUniqueDeviceId(this.deviceId);
        Zcloud.setVerboseLevel(Version.LOG_LEVEL);
        Zcloud.setVersion("4", "7.2", "Multi", "7423");
        Zcloud.setConnectionState(connectionType);
    }

    /**
     * The TOKEN_KEY value is the name given to loginForGood; the listener gets a fixed label in
     * place of a user name.
     */
    private boolean processGoodTokenLogin(Bundle data) {
        log("processLoginWithGood()");
        String token = data.getString(TOKEN_KEY);
        String result = Zcloud.loginForGood(token);

        log("\ttoken=" + redact(token));
        log("\treturnCode=" + result);

        return notifyLoginResult(LoginType.GOOD_TOKEN, result, "LoginForGood");
    }

    /**
     * All four values are read as iamTokenLogin stored them, and any of them may be null; the two
     * tokens are logged only through redact.
     */
    private boolean processIamTokenLogin(Bundle data) {
        log("processIamTokenLogin()");

        String email = data.getString(EMAIL_KEY);
        String iamAccessToken = data.getString(ACCESS_TOKEN_KEY);
        String iamProvider = data.getString(PROVIDER_KEY);
        String iamIdentityToken = data.getString(ID_TOKEN_KEY);

        log("\tiamAccessToken:" + redact(iamAccessToken));
        log("\tiamProvider: " + iamProvider);
        log("\tiamIdentityToken: " + redact(iamIdentityToken));
        log("\tiamEmail:" + email);

        String result = Zcloud.loginWithIam(iamAccessToken, iamProvider, iamIdentityToken, email);

        return notifyLoginResult(LoginType.IAM_TOKEN, result, email);
    }

    /**
     * The stripped name is used for both the native login and the listener, so "user@dev" logs in
     * as "user". A null username throws inside cleanUserName, and processMessage reports it
     * through onLoginException.
     */
    private boolean processManualLogin(Bundle data) {
        log("processManualLogin()");
        String username = data.getString(USERNAME_KEY);
        String password = data.getString(PASSWORD_KEY);
            
        username = cleanUserName(username);
        String result = Zcloud.login(username, password);

        return notifyLoginResult(LoginType.MANUAL, result, username);
    }

    private boolean processAuthTokenLogin(Bundle data) {
        log("processAuthTokenLogin()");

        // This literal key has no constant and must match the one loginWithAuthToken writes.
        String token = data.getString("authToken");
        String result = Zcloud.login(token);

        log("\ttoken=" + redact(token));
        log("\treturnCode=" + result);

        return notifyLoginResult(LoginType.AUTH_TOKEN, result, "");
    }

    /**
     * Every message goes through ZLog with a common prefix; token and key values are passed
     * through redact before they reach it.
     */
    private static void log (String msg) {
        ZLog.i("LoginHandler: " + msg);
    }

    // Keeps credentials out of the log.
    private static String redact(String secret) {
        // Only whether the value is null shows in the log: null prints "null", and any other value
        // prints the same placeholder.
        return secret == null ? "null" : "<hidden>";
    }

    /**
     * Sends the same empty credentials as the auto-hash login. The tenant id reached Zcloud
     * earlier through initZcloudNative, and unlike AUTO_HASH a "-3" result here is reported as
     * locked.
     */
    private boolean processTenantDeviceIdLogin(Bundle data) {
        log("processLoginWithTenantId()");

        String result = Zcloud.login("","");

        log("\treturnCode=" + result);

        return notifyLoginResult(LoginType.TENANT_DEVICE_ID, result, "");
    }

    /**
     * The listener receives a fixed label, because an activation login has no user name.
     */
    private boolean processActivationTokenLogin(Bundle data) {
        log("processLoginWithActivationToken()");

        String activationId = data.getString(ACTIVATION_ID_KEY);

        log("\tUsing the [activationId]: " + redact(activationId));

        String result = Zcloud.loginWithActivationId(activationId);

        return notifyLoginResult(LoginType.ACTIVATION_TOKEN, result, "PRE-SET");
    }

    private boolean isInternalAccount(String email) {
        // Matches the four internal suffixes. calculateAcceptor gives "@bad" no acceptor of its
        // own, so it falls through to the release/staging default.
        return !TextUtils.isEmpty(email) && (email.endsWith("@dev") || email.endsWith("@live") || email.endsWith("@test") || email.endsWith("@bad"));
    }

    /**
     * Picks the endpoint in priority order. First comes a non-empty channel saved in the "zcloud"
     * preferences. Next, for an internal suffix, comes the matching dev, live or test acceptor;
     * for other accounts, the comm.dat acceptor and then the config acceptor. Last is the live
     * acceptor on release builds, or the test acceptor otherwise. For example, with nothing saved,
     * "user@dev" returns devAcceptor even when a comm.dat value is set.
     */
    private String calculateAcceptor(String email) {
        log("calculateAcceptor(" + email + ")");

        SharedPreferences sharedPref = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        String accept = sharedPref.getString("COMMUNICATION_CHANNEL", "");
        // Once processMessage has handled a request with a non-empty acceptor, that value is saved
        // and wins here over every other source until an empty acceptor clears it.
        if (!TextUtils.isEmpty(accept)) {
            log("\tUsing the saved acceptor value:" + accept);
            return accept;
        }

        if (isInternalAccount(email)) {
            if (email.endsWith("@dev")) {
                return devAcceptor;
            } else if (email.endsWith("@live")) {
                return liveAcceptor;
            } else if (email.endsWith("@test")) {
                return testAcceptor;
            }
        } else {
            if (!TextUtils.isEmpty(commDatAcceptor)) {
                log("\tUsing the value in the comm.dat: " + commDatAcceptor);
                return commDatAcceptor;
            }

            if (!TextUtils.isEmpty(configAcceptor)) {
                log("\tUsing the value in the config: " + configAcceptor);
                return configAcceptor;
            }
        }

        // Default when no specific endpoints provided and no acceptor found.

        if(Version.IS_RELEASE_VER) {
            log("\tUsing the release acceptor: " + liveAcceptor);
            return liveAcceptor;
        }

        log("\tUsing the staging acceptor: " + testAcceptor);
        return testAcceptor;
    }

    /**
     * A non-empty username takes priority over the activation id. When both are empty, no native
     * call is made, result stays null, and notifyLoginResult reports missing credentials.
     */
    private boolean processConfigFileLogin(Bundle data) {
        log("processLoginWithConfigFile()");
        String username= data.getString(USERNAME_KEY);
        String password= data.getString(PASSWORD_KEY);
        String activationId = data.getString(ACTIVATION_ID_KEY);

        String result = null;

        if (!TextUtils.isEmpty(username)) {

            username = cleanUserName(username);

            log("\tUsing the [user/pass] from the ConfigFile: " + username);

            result = Zcloud.login(username, password);
        }
        else if (!TextUtils.isEmpty(activationId)) {
            log("\tUsing the [activationId] from the ConfigFile: " + redact(activationId));

            result = Zcloud.loginWithActivationId(activationId);
        }

        return notifyLoginResult(LoginType.CONFIG, result, "PRE-SET");

    }

    /**
     * Strips at most one internal suffix from the end, checked in this order, so "user@test"
     * becomes "user" and "user@host" comes back unchanged.
     */
    private String cleanUserName(String username) {
        String origEmail = username;

        if (username.endsWith("@test")) { username = username.substring(0, username.length() - "@test".length()); }
        else if (username.endsWith("@dev")) { username = username.substring(0, username.length() - "@dev".length()); }
        else if (username.endsWith("@live")) { username = username.substring(0, username.length() - "@live".length()); }
        else if (username.endsWith("@bad")) { username = username.substring(0, username.length() - "@bad".length());}

        log("\tcleanUserName(" + origEmail + "): " + username);
        return username;
    }

    /**
     * Only the native session and the init flag are reset; loggedIn, the attempt count and the
     * saved acceptor keep their values.
     */
    private void processTerminate() {
        log("processTerminate()");
        Zcloud.terminate();
        this.initialized = false;
    }

    /**
     * Runs on the worker thread after logout has cleared the queue. Besides the native logout, it
     * clears the login flag, the retry series and the logged-in acceptor, then notifies the
     * listener if one is set.
     */
    private void processLogout() {
        log("processLogout()");
        Zcloud.logout();
        this.loggedIn = false;
        // The retry target is reset to AUTO_HASH, but lastLoginBundle is nulled, so retryLogin
        // returns false until a new login sets both again.
        lastLoginType = LoginType.AUTO_HASH;
        lastLoginBundle = null;
        loggedInAcceptor = "";
        loginAttempts = 0;
        loginStartTime = 0;
        if (this.listener != null) {
            listener.onLogout();
        }
    }

    /**
     * Calls the native login with an empty user and password; the listener is given the fixed
     * label "AUTO".
     */
    private boolean processAutoHashLogin() {
        log("processLoginWithDeviceHash()");

        String result = Zcloud.login("","");

        log("\treturnCode=" + result);

        return notifyLoginResult(LoginType.AUTO_HASH, result, "AUTO");
    }

    /**
     * Stores the license key, and the device id when one is given, on the caller's thread before
     * queuing. A LicenseKeyException from setLicenseKey goes to the listener and nothing is
     * queued. The acceptor is read from ConfigController after setLicenseKey has run.
     */
    void loginWithLicenseJWT(String prodID, String myDeviceID) {
        log ("loginWithLicenseJWT: token=" + redact(prodID) + " ID=" + myDeviceID);
        try {
            ConfigController.setLicenseKey(context, prodID.getBytes());
            if (!TextUtils.isEmpty(myDeviceID)) {
                setDeviceId(myDeviceID);
                ZDetectionInternal.setDeviceId(myDeviceID);
            }
            log ("\tLogin Attempts: " + loginAttempts);
            log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.LICENSE_TOKEN));
            if (!isLoginQueuedOrActive(LoginType.LICENSE_TOKEN)) {
                Bundle data = new Bundle();
                data.putString(ACCEPTOR_KEY, ConfigController.acceptor);
                data.putString(TOKEN_KEY, prodID);
                Message msg = messageHandler.obtainMessage(LoginType.LICENSE_TOKEN.ordinal(), data);
                long delay = getRetryDelay(LoginType.LICENSE_TOKEN);
                log("\tdelay: " + delay);
                messageHandler.sendMessageDelayed(msg, delay);
            }
        } catch (LicenseKeyException e) {
            log("\tException: " + e);
            listener.onLoginException(e);
        }
    }

    /**
     * The device id travels under USERNAME_KEY, and the acceptor comes from calculateAcceptor with
     * no email, so no internal suffix can apply.
     */
    void loginForInTune(String email, String myDeviceID, String token) {
        log ("loginForInTune: email=" + email + " deviceId=" + myDeviceID);

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.INTUNE_TOKEN));
        if (!isLoginQueuedOrActive(LoginType.INTUNE_TOKEN)) {
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, calculateAcceptor(""));
            data.putString(USERNAME_KEY, myDeviceID);
            data.putString(EMAIL_KEY, email);
            data.putString(TOKEN_KEY, token);
            Message msg = messageHandler.obtainMessage(LoginType.INTUNE_TOKEN.ordinal(), data);
            long delay = getRetryDelay(LoginType.INTUNE_TOKEN);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Arguments come in the order live, test, dev, then the comm.dat and config fallbacks.
     * calculateAcceptor reads these fields on every call, so a later call here changes the
     * endpoint for the next request.
     */
    void setAcceptors(String live, String test, String dev, String commDat, String config) {
        this.liveAcceptor = live;
        this.testAcceptor = test;
        this.devAcceptor = dev;
        this.commDatAcceptor = commDat;
        this.configAcceptor = config;
    }

    /**
     * The caller's acceptor is used as given, without calculateAcceptor; a null tenantId makes
     * processMessage fall back to defaultTenantId.
     */
    void iamTokenLogin(String acceptor, String iamAccessToken, String iamProvider, String iamIdentityToken, String emailOfZIPSUser, String tenantId) {
        log("iamTokenLogin: username=" + emailOfZIPSUser);

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.IAM_TOKEN));
        if (!isLoginQueuedOrActive(LoginType.IAM_TOKEN)) {

            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, acceptor);
            data.putString(ACCESS_TOKEN_KEY, iamAccessToken);
            data.putString(ID_TOKEN_KEY, iamIdentityToken);
            data.putString(PROVIDER_KEY, iamProvider);
            data.putString(EMAIL_KEY, emailOfZIPSUser);
            data.putString(TENANT_ID_KEY, tenantId);

            Message msg = messageHandler.obtainMessage(LoginType.IAM_TOKEN.ordinal(), data);
            long delay = getRetryDelay(LoginType.IAM_TOKEN);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    public String getDefaultTenantId() {
        return defaultTenantId;
    }

    /**
     * An empty or null url clears the saved channel, so calculateAcceptor falls back to its other
     * sources on the next call.
     */
    void setCustomAcceptor(String url) {
        log("setCustomAcceptor: " + url);
        this.customAcceptor = url;
        if (!TextUtils.isEmpty(customAcceptor)) {
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("COMMUNICATION_CHANNEL", customAcceptor).apply();
            ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", url);
        } else {
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("COMMUNICATION_CHANNEL", "").apply();
            ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
        }
    }

    /**
     * The acceptor is used as given. Because processMessage passes it to setCustomAcceptor, a null
     * or empty one also clears the saved channel.
     */
    void loginWithActivationToken(String acceptor, String token) {
        log ("loginWithActivitationToken: token=" + redact(token));

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.ACTIVATION_TOKEN));
        if (!isLoginQueuedOrActive(LoginType.ACTIVATION_TOKEN)) {
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, acceptor);
            data.putString(ACTIVATION_ID_KEY, token);
            Message msg = messageHandler.obtainMessage(LoginType.ACTIVATION_TOKEN.ordinal(), data);
            long delay = getRetryDelay(LoginType.ACTIVATION_TOKEN);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * The acceptor is worked out from the config user name, so an internal suffix selects its
     * endpoint unless a saved channel exists.
     */
    void loginWithConfigFile(String username, String password, String activationId){
        log ("loginWithConfigFile: ");

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.CONFIG));
        if (!isLoginQueuedOrActive(LoginType.CONFIG)) {

            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, calculateAcceptor(username));
            data.putString(USERNAME_KEY, username);
            data.putString(PASSWORD_KEY, password);
            data.putString(ACTIVATION_ID_KEY, activationId);

            Message msg = messageHandler.obtainMessage(LoginType.CONFIG.ordinal(), data);
            long delay = getRetryDelay(LoginType.CONFIG);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * A null id is stored as an empty string, so processMessage never falls back to a null tenant.
     */
    void setDefaultTenantId(String defaultTenantId) {
        log("setDefaultTenantId: " + defaultTenantId);
        if (defaultTenantId == null) {
            defaultTenantId = "";
        }
        this.defaultTenantId = defaultTenantId;
    }

    /**
     * A non-empty overridenAcceptor bypasses calculateAcceptor and, once the request is processed,
     * also becomes the saved channel for later requests.
     */
    void manualLogin(String username, String password, String overridenAcceptor) {
        log("manualLogin: username=" + username);

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.MANUAL));
        log ("\tExplicit Acceptor: " + overridenAcceptor);

        if (!isLoginQueuedOrActive(LoginType.MANUAL)) {

            Bundle data = new Bundle();
            if (!TextUtils.isEmpty(overridenAcceptor)) {
                data.putString(ACCEPTOR_KEY, overridenAcceptor);
            } else {
                data.putString(ACCEPTOR_KEY, calculateAcceptor(username));
            }
            data.putString(USERNAME_KEY, username);
            data.putString(PASSWORD_KEY, password);

            Message msg = messageHandler.obtainMessage(LoginType.MANUAL.ordinal(), data);
            long delay = getRetryDelay(LoginType.MANUAL);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    /**
     * Clears pending requests and then quits the looper. After this the worker thread ends and
     * messages sent to the handler are not delivered, so the instance cannot be used again.
     */
    void dispose() {
        log("dispose()");

        clearQueue();
        messageHandler.getLooper().quit();
    }

    /**
     * The tenant id travels in the Bundle and reaches Zcloud through initZcloudNative; the
     * acceptor is worked out with no email.
     */
    public void loginWithTenantDeviceId(String tenantId) {

        log ("loginWithTenantDeviceId: tenantId=" + tenantId + ", deviceId=" + getDeviceId());
        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.TENANT_DEVICE_ID));

        if (!isLoginQueuedOrActive(LoginType.TENANT_DEVICE_ID)) {
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, calculateAcceptor(""));
            data.putString(TENANT_ID_KEY, tenantId);

            Message msg = messageHandler.obtainMessage(LoginType.TENANT_DEVICE_ID.ordinal(), data);
            long delay = getRetryDelay(LoginType.TENANT_DEVICE_ID);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }


    /**
     * Sent without a duplicate check or delay, after any message that is already due. A later
     * clearQueue, or a logout, can remove it before it runs.
     */
    void terminate() {
        log("terminate()");

        messageHandler.sendEmptyMessage(LoginType.TERMINATE.ordinal());
    }

    /**
     * The name is stored under TOKEN_KEY and is logged only in redacted form.
     */
    void loginForGood(String username) {
        log ("loginForGood: username" + redact(username));

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.GOOD_TOKEN));

        if (!isLoginQueuedOrActive(LoginType.GOOD_TOKEN)) {
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, calculateAcceptor(""));
            data.putString(TOKEN_KEY, username);

            Message msg = messageHandler.obtainMessage(LoginType.GOOD_TOKEN.ordinal(), data);
            long delay = getRetryDelay(LoginType.GOOD_TOKEN);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Time since the first attempt of the current series; for example, a series started 90,000 ms
     * ago gives 90,000. It is 0 when no series has started.
     */
    long getLoginDuration() {
        if (loginStartTime <= 0) {
            return 0;
        }
        return (System.currentTimeMillis() - loginStartTime);
    }

    void loginWithAuthToken(String token) {
        log ("loginWithAuthToken: token" + redact(token));

        log ("\tLogin Attempts: " + loginAttempts);
        log ("\tRetry Already Queued: " + isLoginQueuedOrActive(LoginType.AUTH_TOKEN));

        if (!isLoginQueuedOrActive(LoginType.AUTH_TOKEN)) {
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, calculateAcceptor(""));
            data.putString("authToken", token);

            Message msg = messageHandler.obtainMessage(LoginType.AUTH_TOKEN.ordinal(), data);
            long delay = getRetryDelay(LoginType.AUTH_TOKEN);
            log("\tdelay: " + delay);
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Restarts the backoff, so the next request goes out without delay; loggedIn, the queue and
     * the retry target are left as they are.
     */
    void reset() {
        log ("reset()");
        loginAttempts = 0;
        loginStartTime = 0;
    }

    /**
     * Removes waiting messages of every type, TERMINATE and LOGOUT included; a message already
     * being handled keeps running.
     */
    void clearQueue() {
        log ("clearQueue()");
        LoginType[] values = LoginType.values();
        for (LoginType t : values) {
            messageHandler.removeMessages(t.ordinal());
        }
    }

    void logout() {
        log ("logout()");
        // clearQueue runs first so no queued login can run after the logout and log the device
        // back in.
        if (!isLoginQueuedOrActive(LoginType.LOGOUT)) {
            clearQueue();
            Bundle data = new Bundle();
            data.putString(ACCEPTOR_KEY, ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR"));
            Message m = messageHandler.obtainMessage(LoginType.LOGOUT.ordinal(), data);
            // If a logout is already queued or running, the whole block is skipped and the queue
            // is not cleared; otherwise the logout runs as soon as the worker is free.
            messageHandler.sendMessageDelayed(m, 0);
        }
    }


    /**
     * Requeues the last processed request with its saved Bundle and the current backoff, and
     * returns true. It returns false after a logout or before any login has been processed. Unlike
     * the request methods, it does not check for the same type already being queued. For example,
     * after 12 processed attempts the retry waits 300,000 ms.
     */
    boolean retryLogin() {
        log ("retryLogin():");
    	log("\ttype="+lastLoginType);
    	if (null != lastLoginBundle) {
	        long delay = getRetryDelay(lastLoginType);

            ZipsStatistics.logEvent ("Retrying in " + TimeUnit.MILLISECONDS.toSeconds(getLoginDuration()) + " seconds.");

            log("\tdelay (" + TimeUnit.MILLISECONDS.toSeconds(delay) + ") seconds. Been trying for (" +
                    TimeUnit.MILLISECONDS.toMinutes(getLoginDuration()) + ") minutes");

            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(lastLoginType.ordinal(), lastLoginBundle), delay);
	        return true;
    	}

        log ("\tThere is no value for lastLoginBundle.");
    	return false;
    }

    /**
     * Ordinals double as Message "what" codes. Adding values is safe only at the end, and
     * clearQueue removes every value listed here.
     */
    enum LoginType {
        TERMINATE,
        LOGOUT,
        AUTH_TOKEN,
        CONFIG,
        AUTO_HASH,
        MANUAL,
        INTUNE_TOKEN,
        GOOD_TOKEN,
        IAM_TOKEN,
        ACTIVATION_TOKEN,
        LICENSE_TOKEN,
        TENANT_DEVICE_ID,
    }

    /**
     * Sums up the init flag, the logged-in acceptor and the acceptor last passed to
     * setCustomAcceptor, for use in log lines.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("LoginHandler: ");
        sb.append("initialize=");
        sb.append(this.initialized);
        sb.append(" loggedInAcceptor=");
        sb.append(this.loggedInAcceptor);
        sb.append(" zCloudAcceptor=");
        sb.append(this.customAcceptor);

        return sb.toString();
    }
}
