package com.prinevia.zdetection.db.contentprovider;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.common.SettingsProtoConverter;
import com.prinevia.zdetection.common.ThreatInternalIds;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.apisecurity.EncryptedJsonCursor;
import com.prinevia.zdetection.db.DetectionDatabaseHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Collection;
import java.util.Set;

/**
 * Content Provider for ZIPS data
 */
public class ZDetectionProvider extends ContentProvider {
    private UriMatcher uriMatcher;

    private DetectionDatabaseHelper dbHelper;

    // --------------------------------------------------------------------------------------
    // Static initializer
    static {
        // makes sure the database helper has registered its model classes
        DetectionDatabaseHelper.initialize();
    }

    private void prepareOperation() {
    }

    /**
     * Throws only when key matches compareKey and the looked-up value is null, so a caller can
     * test one key against many pairs.
     */
    private void validateSettingPair(ZConfigs key, ZConfigs compareKey, Enum<?> value) {
        if (key == compareKey) {
            if (value == null)
                throw new RuntimeException("Invalid settings value for key:" + key);
        }
    }

    private void logMessage(String message) {
        ZLog.i("ZDetectionProvider(" + Thread.currentThread().getName() + "): " + message);
    }

    /**
     * Rejects a key that matches no ZConfigs text key, and for keys that map to a settings enum, a
     * value that the enum does not define.
     */
    private void checkSettingValue(String key, int value) {
        ZConfigs config = null;
        // No break, so if several text keys were equal the last one would win.
        for (ZConfigs i : ZConfigs.values()) {
            if (i.getTextKey().equals(key)) {
                config = i;
            }
        }
        if (config == null) {
            throw new RuntimeException("Invalid settings key: " + key);
        }

        // Every valueOf runs whatever the key is; only the result for the matching key is checked.
        validateSettingPair(config, ZConfigs.DETECTION_ENGINE_STATE, ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(value));
        validateSettingPair(config, ZConfigs.DETECTION_MODIFIED_FROM, ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(value));
        validateSettingPair(config, ZConfigs.LOCAL_EVENT_DETAIL, ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(value));
        validateSettingPair(config, ZConfigs.LOCAL_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
        validateSettingPair(config, ZConfigs.REMOTE_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
    }

    /**
     * The read and the native send run on the calling thread, so errors thrown inside reach the
     * caller's catch in notifyListeners.
     */
    private void sendSettingsToNative() {
        logMessage("Sending app settings to native");

        ZipsZcloud.zEventSendApplicationSettings.Builder letfoverSettings = ZipsZcloud.zEventSendApplicationSettings.newBuilder();

        QueryResultIterable<ZConfig> cursor = CupboardFactory.getInstance()
                .withDatabase(dbHelper.getReadableDatabase())
                .query(ZConfig.class)
                .query();

        // Every stored setting is folded into one builder, so a later row for the same
        // field overwrites an earlier one.
        try {
            for (ZConfig config : cursor) {
                SettingsProtoConverter.applySetting(letfoverSettings, config);
            }
        } finally {
            // The first cursor is closed before the second query opens.
            cursor.close();
        }

        QueryResultIterable<WifiWhitelist> cursorBssicList = CupboardFactory.getInstance()
                .withDatabase(dbHelper.getReadableDatabase())
                .query(WifiWhitelist.class)
                .query();

        try {
            for (WifiWhitelist wifi : cursorBssicList) {
                letfoverSettings.addBssidWhitelist(wifi.bssid);
            }
        } finally {
            cursorBssicList.close();
        }

        ZipsInternal.zCommandContentProviderSettings settingsMsg = ZipsInternal.zCommandContentProviderSettings.newBuilder()
                .setLocalSettings(letfoverSettings)
                .setTimestamp(System.currentTimeMillis())
                .build();
        ZipsInternal.zIPSCommand command = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseContentProviderSettings(settingsMsg)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, command);
        logMessage("Done: Sending app settings to native");
    }

    /**
     * Every change is broadcast. Settings and whitelist changes are also pushed to native on a new
     * thread, and any failure there resets the settings to defaults on that thread.
     */
    private void notifyListeners(Uri uri) {
        logMessage("Start: Notifying listeners about content provider changes: notifyUri=" + uri);

        getContext().getContentResolver().notifyChange(uri, null);

        // Callers pass the result of getNotificationUri, so only the base settings and whitelist
        // URIs match here.
        if (uri.equals(getContentUriSettings(getContext())) ||
                uri.equals(getContentUriWhitelistApp(getContext())) ||
                uri.equals(getContentUriWhitelistWifi(getContext()))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSettingsToNative();
                    } catch (Exception e) {
                        ZLog.errorException("Error sending content settings to native - invalid setting has been set in content provider", e);
                        ZLog.w("Resetting content provider to default settings");
                        // All ZConfig rows are wiped before the defaults are written again, so no
                        // setting set by a client survives.
                        CupboardFactory.getInstance().withDatabase(dbHelper.getWritableDatabase())
                                .delete(ZConfig.class, null);
                        dbHelper.insertDefaultSettings(dbHelper.getWritableDatabase());
                        try {
                            sendSettingsToNative();
                        } catch (Exception e2) {
                            ZLog.errorException("Error sending content settings to native - reset settings failed", e2);
                        }
                    }
                }
            }).start();
        }

        logMessage("End: Notifying listeners about content provider changes: notifyUri=" + uri);
    }

    /**
     * The authority depends on the package name, so each app embedding this provider gets its own
     * authority. A fixed name is used if the package name cannot be read.
     */
    public static String getAuthority(Context contex) {
        String authority = "";
        try {
            authority = contex.getPackageName() + ".zdetection.provider";
        } catch (Exception e) {
            ZLog.infoException("Can't get current package name", e);
            authority = "com.prinevia.zdetection.zdetection.provider";
        }
        return authority;
    }

    /**
     * the base content URI of this provider
     *
     * @return the base content URI
     */
    public static Uri getContentUri(Context contex) {
        return Uri.parse("content://" + getAuthority(contex));
    }

    /**
     * Get the settings URI
     *
     * @return an encoded URI for settings operations
     */
    public static Uri getContentUriSettings(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/settings");
    }

    /**
     * Get the internal settings update URI
     *
     * @return an encoded URI for internal settings updates
     */
    public static Uri getContentUriSettingsUpdateInternal(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/settings_update_internal");
    }

    /**
     * a URI for threat table operations
     *
     * @return URI for threat operations
     */
    public static Uri getContentUriThreats(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/threats");
    }

    /**
     * a URI for app threats
     *
     * @return URI for app threat operations
     */
    public static Uri getContentUriThreatsApps(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/threats/apps");
    }

    /**
     * a URI for device threats
     *
     * @return URI for device threat operations
     */
    public static Uri getContentUriThreatsDevice(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/threats/device");
    }

    public static Uri getContentUriThreatsNetwork(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/threats/network");
    }

    /**
     * a text URI for white listed apps
     *
     * @return a text URI for app whitelist operations
     */
    public static Uri getContentUriWhitelistApp(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/appwhitelist");
    }

    /**
     * a text URI for white listed BSSIDs
     *
     * @return a text URI for whitelist operations
     */
    public static Uri getContentUriWhitelistWifi(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/wifiwhitelist");
    }

    /**
     * a URI for wifi connection operations
     *
     * @return URI for wifi connection operations
     */
    public static Uri getContentUriWifi(Context contex) {
        return Uri.parse("content://" + getAuthority(contex) + "/wifi");
    }

    /**
     * Perform a delete operation.
     *
     * @param uri           item to delete or URI type
     * @param selection     selection to specify where-clause of the delete operation
     * @param selectionArgs arguments to bind query parameters
     * @return the number of deleted rows
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        prepareOperation();
        logMessage("start: delete: " + uri);
        // The long count is cast to int. An unmatched URI throws before any notification is sent.
        int retVal = (int) deleteInternal(uri, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));
        logMessage("end: delete: " + uri);
        return retVal;
    }

    /**
     * Groups item URIs under their collection URI, so observers of a list also hear of changes to
     * a single row in it.
     */
    private Uri getNotificationUri(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1: // fall through. Getting the list of all settings returns ZConfig data.
            case 2: // fall through. Getting a single setting returns ZConfig data.
            case 10: // fall through. The internal settings update URI.
                return getContentUriSettings(getContext());

            case 5: // fall through: getting the list of WiFi whitelist entries
            case 6: // fall through: getting a single WiFi whitelist entry
                return getContentUriWhitelistWifi(getContext());

            case 7: // fall through: getting the list of all threats
            case 8: // fall through: getting a single threat by the SQL database id
            case 9: // fall through: getting a single threat by the UUID
                return getContentUriThreats(getContext());

            case 14: // fall through: getting the list of Wifi connections
            case 15: // fall through: getting the list of Wifi connections for a specific BSSID
                return getContentUriWifi(getContext());
        }

        // any other URI gets the generic base content URI
        return getContentUri(getContext());
    }

    /**
     * Get the mime type for the URI content.
     *
     * @param uri item to match to a type
     * @return a Cursor type
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.settings";
            case 2:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.settings";
            case 5:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case 6:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case 7:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case 8:
            case 9:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
            case 14:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifi";
            case 15:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
            default:
                return null;
        }
    }

    /**
     * Perform an insert operation.
     *
     * @param uri    item to insert
     * @param values row to be inserted
     * @return URI of the newly inserted row
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logMessage("start: insert: " + uri);
        prepareOperation();
        try {
            // A constraint failure skips the notification, because nothing was changed.
            Uri retVal = insertInternal(uri, values);
            notifyListeners(getNotificationUri(uri));
            logMessage("end: insert: " + uri);
            return retVal;
        } catch (SQLiteConstraintException e) {
            // duplicate entries are ignored
            ZLog.infoException("Error trying to insert duplicate, ignoring...", e);
            logMessage("end: insert: " + uri);
            return null;
        }
    }

    /**
     * The projection and sortOrder parameters are not used; each branch picks its own columns and
     * order.
     */
    public Cursor internal_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logMessage("start: internal_query: " + uri);
        int matchedUri = uriMatcher.match(uri);
        switch (matchedUri) {
            case 1: // Returns the list of all settings.
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(ZConfig.class)
                        .getCursor();

            case 2: // Returns a single setting.
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(ZConfig.class)
                        .withSelection("key = ?", uri.getPathSegments().get(1))
                        .getCursor();

            case 5: // Returns the list of white listed WiFi SSID
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(WifiWhitelist.class)
                        .getCursor();

            case 6: // Returns a single WiFi SSID in the white list, if it has been inserted
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(WifiWhitelist.class)
                        .withSelection("bssid = ?", uri.getPathSegments().get(1))
                        .getCursor();

            // Ignored threat ids are always excluded. The caller's selection is added with AND, so
            // its arguments still bind to its own placeholders.
            case 7: { // Returns the list of cached threats from the database.
                DatabaseCompartment.QueryBuilder<Threat> query = CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(Threat.class);

                Collection<?> ignoreInternalIds = ZDetectionInternal.getThreatResponseManager().getIgnoredThreatIds();

                boolean haveIgnoredIds = ignoreInternalIds.size() > 0;

                StringBuilder whereBuilder = new StringBuilder();
                if (haveIgnoredIds) {
                    // The ids are joined straight into the SQL text, not bound as arguments.
                    whereBuilder.append("threatInternalId NOT IN (" + TextUtils.join(",", ignoreInternalIds) + ")");
                }
                if (!TextUtils.isEmpty(selection)) {
                    if (haveIgnoredIds) {
                        whereBuilder.append(" AND ");
                    }
                    whereBuilder.append("(" + selection + ")");
                }
                selection = whereBuilder.toString();

                // When there are no ignored ids and no caller selection, the string is empty and
                // no WHERE clause is applied.
                if (!TextUtils.isEmpty(selection)) {
                    query.withSelection(selection, selectionArgs);
                }
                logMessage("end: internal_query: " + uri);
                // Threat rows are wrapped so that stored forensic JSON is read through
                // EncryptedJsonCursor, matching the encryption done on insert.
                return new EncryptedJsonCursor(query.orderBy("threatTime DESC").getCursor());
            }

            case 8: // Returns a single threat from the database based on its row id.
                logMessage("end: internal_query: " + uri);
                return new EncryptedJsonCursor(CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(Threat.class)
                        .withSelection("_id = ?", uri.getPathSegments().get(2))
                        .getCursor());

            case 9: // Returns a single threat from the database based on its UUID.
                logMessage("end: internal_query: " + uri);
                return new EncryptedJsonCursor(CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(Threat.class)
                        .withSelection("threatUUID = ?", uri.getPathSegments().get(2))
                        .getCursor());

            case 11: // Returns a list of cached network threats from the database.
                // fall through
            case 13: // Returns a list of cached app threats from the database.
                // fall through
            case 12: // Returns a list of cached device threats from the database.
                DatabaseCompartment.QueryBuilder<Threat> queryNetworkApp = CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(Threat.class);

                Set<?> sampleThreats;
                if (matchedUri == 11) {
                    sampleThreats = ThreatInternalIds.getNetworkThreatIds();
                } else if (matchedUri == 13) {
                    sampleThreats = ThreatInternalIds.getAppThreatIds();
                } else { // else matchedUri == 12
                    sampleThreats = ThreatInternalIds.getDeviceThreatIds();
                }

                // The set comes from ThreatInternalIds and is modified in place, so later callers
                // may see fewer ids.
                sampleThreats.removeAll(ZDetectionInternal.getThreatResponseManager().getIgnoredThreatIds());


                StringBuilder whereBuilderSelect = new StringBuilder();
                // If every id is ignored, the list is empty and the clause reads "IN ()".
                whereBuilderSelect.append("threatInternalId  IN (" + TextUtils.join(",", sampleThreats) + ")");
                if (!TextUtils.isEmpty(selection)) {
                    whereBuilderSelect.append(" AND ");
                    whereBuilderSelect.append("(" + selection + ")");
                }

                selection = whereBuilderSelect.toString();

                logMessage("\t6");
                queryNetworkApp.withSelection(selection, selectionArgs);

                logMessage("end: internal_query: " + uri);
                return new EncryptedJsonCursor(queryNetworkApp.orderBy("threatTime DESC").getCursor());

            case 14: // Returns the list of WiFi connections.
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(WifiConnection.class)
                        .withSelection(selection, selectionArgs)
                        .orderBy("connectTime DESC")
                        .getCursor();

            case 15:
                // Returns WiFi connection data for a specific BSSID.
                logMessage("end: internal_query: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getReadableDatabase())
                        .query(WifiConnection.class)
                        .withSelection("bssid = ?", uri.getPathSegments().get(2))
                        .orderBy("connectTime DESC")
                        .getCursor();

            default: // Returns an error.
                throw new RuntimeException("Unknown URI");
        }
    }

    /**
     * Sets up the URI matcher and the database helper.
     *
     * @return true
     */
    @Override
    public boolean onCreate() {
        logMessage("start: onCreate");
        // The codes are not in path order: 13 means apps and 12 means device. getNotificationUri,
        // getType and the internal methods must all use the same numbers.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(getContext()), "settings", 1);
        uriMatcher.addURI(getAuthority(getContext()), "settings/*", 2);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist", 5);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist/*", 6);
        uriMatcher.addURI(getAuthority(getContext()), "threats", 7);
        uriMatcher.addURI(getAuthority(getContext()), "threats/id/*", 8);
        uriMatcher.addURI(getAuthority(getContext()), "threats/uuid/*", 9);
        uriMatcher.addURI(getAuthority(getContext()), "settings_update_internal", 10);
        uriMatcher.addURI(getAuthority(getContext()), "threats/network", 11);
        uriMatcher.addURI(getAuthority(getContext()), "threats/apps", 13);
        uriMatcher.addURI(getAuthority(getContext()), "threats/device", 12);
        uriMatcher.addURI(getAuthority(getContext()), "wifi", 14);
        uriMatcher.addURI(getAuthority(getContext()), "wifi/bssid/*", 15);

        // The helper only opens the database on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new DetectionDatabaseHelper(getContext());
        logMessage("end: onCreate");
        return true;
    }

    /**
     * Query the underlying database.
     *
     * @param uri           table to query
     * @param projection    which columns to return in the query result
     * @param selection     selection to specify where-clause of the query operation
     * @param selectionArgs arguments to bind query parameters
     * @param sortOrder     column by which the results are sorted
     * @return a Cursor containing the results of the query
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        logMessage("start: query: " + uri);
        prepareOperation();
        Cursor cursor = internal_query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            //noinspection ConstantConditions
            cursor.setNotificationUri(getContext().getContentResolver(), getNotificationUri(uri));
        }
        logMessage("end: query: " + uri);
        return cursor;
    }

    /**
     * Perform an update operation.
     *
     * @param uri           item to update
     * @param values        update on one or more rows of the underlying database
     * @param selection     selection to specify where-clause of the update operation
     * @param selectionArgs arguments to bind query parameters
     * @return the number of updated rows
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        prepareOperation();
        logMessage("start: update: " + uri);
        int retVal = (int) updateInternal(uri, values, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));
        logMessage("end: update: " + uri);
        return retVal;
    }

    // --------------------------------------------------------------------------------------
    // internal update
    private long updateInternal(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) {
        long id = -1;

        logMessage("start: updateInternal: " + uri);
        switch (uriMatcher.match(uri)) {
            case 2:
                logMessage("updateInternal: pathsegment" + uri.getPathSegments().get(1));
                // The value is checked before any write. A missing "value" yields null, and
                // unboxing it to int throws.
                checkSettingValue(uri.getPathSegments().get(1), values.getAsInteger("value"));
                // Changing the engine state also sets DETECTION_MODIFIED_FROM to 1, which marks
                // the change as made through this provider.
                if (uri.getPathSegments().get(1).equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
                    ContentValues setSettingsFileModified = new ContentValues();
                    setSettingsFileModified.put("value", 1);
                    id = CupboardFactory.getInstance()
                            .withDatabase(dbHelper.getWritableDatabase())
                            .update(ZConfig.class, setSettingsFileModified, "key = ?", ZConfigs.DETECTION_MODIFIED_FROM.getTextKey());
                    logMessage("Update detection modified from rows" + id);
                }

                logMessage("end: updateInternal: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .update(ZConfig.class, values, "key = ?", uri.getPathSegments().get(1));
            case 6:
                logMessage("end: updateInternal: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .update(WifiWhitelist.class, values, "bssid = ?", uri.getPathSegments().get(1));
            case 14:
                logMessage("end: updateInternal: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .update(WifiConnection.class, values, selection, selectionArgs);
        }
        throw new RuntimeException("Uri " + uri + " does not allow updates");
    }

    // --------------------------------------------------------------------------------------
    // internal insert
    private Uri insertInternal(Uri uri, ContentValues values) {
        logMessage("start: insertInternal");
        switch (uriMatcher.match(uri)) {
            case 5: // fall through
            case 6: {
                CupboardFactory.getInstance().withDatabase(dbHelper.getWritableDatabase()).put(WifiWhitelist.class, values);
                logMessage("end: insertInternal");
                // The returned URI is built from the supplied bssid, not from the row id.
                return Uri.parse(getContentUriWhitelistWifi(getContext()) + "/" + values.getAsString("bssid"));
            }
            case 7: // fall through
            case 8: // fall through
            case 9: {
                // Encrypt the JSON being added to the database.
                values.put("threatForensicJSON", EncryptedJsonCursor.encryptJson(values.getAsString("threatForensicJSON")));

                long rowID = CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .put(Threat.class, values);

                logMessage("end: insertInternal");
                // Return URI for accessing the row by the SQL database id.
                return Uri.parse(getContentUriThreats(getContext()) + "/id/" + rowID);
            }
            // Writes nothing; inserting here only triggers the settings notification and the push
            // to native.
            case 10: //special case insert options
                logMessage("end: insertInternal");
                return getContentUriSettingsUpdateInternal(getContext());
            case 14: {
                CupboardFactory.getInstance().withDatabase(dbHelper.getWritableDatabase()).put(WifiConnection.class, values);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriWifi(getContext()) + "/bssid/" + values.getAsString("bssid"));
            }
        }
        throw new RuntimeException("Uri " + uri + " does not allow inserts");
    }

    // --------------------------------------------------------------------------------------
    // internal delete
    private long deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        long retVal = -1;

        logMessage("start: deleteInternal: " + uri);
        switch (uriMatcher.match(uri)) {
            case 5:
                logMessage("end: deleteInternal: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .delete(WifiWhitelist.class, selection, selectionArgs);
            case 6:
                logMessage("end: deleteInternal: " + uri);
                return CupboardFactory.getInstance()
                        .withDatabase(dbHelper.getWritableDatabase())
                        .delete(WifiWhitelist.class, "bssid = ?", uri.getPathSegments().get(1));
            case 7:
                // Path "threats" always has exactly one segment, so this check never fails for
                // code 7.
                if (uri.getPathSegments().size() != 1) {
                    throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");
                }
                // Delete all cached threats.
                logMessage("Deleting all threats...");
                QueryResultIterable<Threat> cursor = null;
                try {
                    retVal = 0;
                    cursor = CupboardFactory.getInstance()
                            .withDatabase(dbHelper.getWritableDatabase())
                            .query(Threat.class)
                            .query();

                    // Rows are deleted one at a time through the model, so the count equals the
                    // rows iterated.
                    for (Threat threat : cursor) {
                        retVal++;
                        CupboardFactory.getInstance()
                                .withDatabase(dbHelper.getWritableDatabase())
                                .delete(threat);
                    }
                } finally {
                    // always close the Cursor object when you are done with it
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                logMessage("Deleted: " + retVal);
                logMessage("end: deleteInternal: " + uri);
                return retVal;
        }
        throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + uriMatcher.match(uri));
    }
}
