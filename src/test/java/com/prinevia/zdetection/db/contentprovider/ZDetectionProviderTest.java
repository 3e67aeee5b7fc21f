package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionProviderTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // initialize stores the default settings, such as POLLING_INTERVAL at "1800".
        ZDetection.initialize(app);
    }

    @After
    public void tearDown() {
        ZDetection.shutdownZIAPEngine();
    }

    /**
     * The URI of one setting is the settings URI followed by the key's text key.
     */
    private Uri setting(ZConfigs key) {
        return ZDetectionProvider.getContentUriSettings(app).buildUpon().appendPath(key.getTextKey()).build();
    }

    private String settingValue(ZConfigs key) {
        return CupboardFactory.getInstance().withContext(app).get(setting(key), ZConfig.class).value;
    }

    private List<Threat> threats(Uri uri) {
        return CupboardFactory.getInstance().withContext(app).query(uri, Threat.class).list();
    }

    /**
     * All threats share time 1000. The forensic JSON names the UUID so that rows can be told
     * apart.
     */
    private Uri putThreat(String uuid, ThreatType type) {
        ContentValues values = new ContentValues();
        values.put("threatUUID", uuid);
        values.put("threatTime", 1000L);
        values.put("threatInternalId", type.getValue());
        values.put("threatForensicJSON", "{\"ThreatUuid\":\"" + uuid + "\"}");
        return resolver.insert(ZDetectionProvider.getContentUriThreats(app), values);
    }

    @Test
    public void keepsSettingsWifiWhitelistAndThreats() {
        assertEquals("1800", settingValue(ZConfigs.POLLING_INTERVAL));
        ContentValues off = new ContentValues();
        off.put("value", 0);
        // Exactly one row, the one setting, is updated. The int written is read back as the string
        // "0".
        assertEquals(1, resolver.update(setting(ZConfigs.DETECTION_ENGINE_STATE), off, null, null));
        assertEquals("0", settingValue(ZConfigs.DETECTION_ENGINE_STATE));
        // A change made through the provider also sets DETECTION_MODIFIED_FROM to "1".
        assertEquals("1", settingValue(ZConfigs.DETECTION_MODIFIED_FROM));

        Uri wifiList = ZDetectionProvider.getContentUriWhitelistWifi(app);
        ContentValues wifi = new ContentValues();
        wifi.put("bssid", "00:11:22:33:44:55");
        Uri entry = resolver.insert(wifiList, wifi);
        assertEquals("00:11:22:33:44:55", CupboardFactory.getInstance().withContext(app).get(entry, WifiWhitelist.class).bssid);
        // Deleting by the entry URI removes only that row, so the list is then empty.
        assertEquals(1, resolver.delete(entry, null, null));
        assertEquals(0, CupboardFactory.getInstance().withContext(app).query(wifiList, WifiWhitelist.class).list().size());

        Uri byId = putThreat("uuid-net", ThreatType.SSL_STRIP);
        putThreat("uuid-app", ThreatType.SIDELOADED_APP);
        putThreat("uuid-dev", ThreatType.DEVICE_ROOTED);
        Threat stored = CupboardFactory.getInstance().withContext(app).get(byId, Threat.class);
        assertEquals("uuid-net", stored.threatUUID);
        assertEquals("{\"ThreatUuid\":\"uuid-net\"}", stored.threatForensicJSON);
        Uri threatsUri = ZDetectionProvider.getContentUriThreats(app);
        // A single threat is found by UUID under "uuid/<uuid>" below the threats URI.
        assertEquals(ThreatType.DEVICE_ROOTED.getValue(), threats(threatsUri.buildUpon().appendPath("uuid").appendPath("uuid-dev").build()).get(0).threatInternalId);
        // Each category URI lists only its own kind: SSL_STRIP is under network, SIDELOADED_APP
        // under apps and DEVICE_ROOTED under device.
        assertEquals("uuid-net", threats(ZDetectionProvider.getContentUriThreatsNetwork(app)).get(0).threatUUID);
        assertEquals("uuid-app", threats(ZDetectionProvider.getContentUriThreatsApps(app)).get(0).threatUUID);
        List<Threat> device = threats(ZDetectionProvider.getContentUriThreatsDevice(app));
        assertEquals(1, device.size());
        assertEquals(ThreatCategory.DEVICE, device.get(0).getThreatCategory());

        // A delete on the base threats URI with no selection removes all 3 rows.
        assertEquals(3, resolver.delete(threatsUri, null, null));
        assertEquals(0, threats(threatsUri).size());
    }

    @Test
    public void updatesOneWifiWhitelistEntryAndListsWifiConnections() {
        Uri wifiList = ZDetectionProvider.getContentUriWhitelistWifi(app);
        ContentValues wifi = new ContentValues();
        wifi.put("bssid", "00:11:22:33:44:55");
        Uri entry = resolver.insert(wifiList, wifi);
        wifi.put("bssid", "66:77:88:99:aa:bb");
        resolver.insert(wifiList, wifi);
        wifi.put("bssid", "00:11:22:33:44:56");
        // An update through one entry's URI changes only that row; the other BSSID is left as it
        // was.
        assertEquals(1, resolver.update(entry, wifi, null, null));
        List<WifiWhitelist> entries = CupboardFactory.getInstance().withContext(app).query(wifiList, WifiWhitelist.class).list();
        assertEquals("00:11:22:33:44:56", entries.get(0).bssid);
        assertEquals("66:77:88:99:aa:bb", entries.get(1).bssid);

        WifiConnection connection = new WifiConnection();
        connection.bssid = "encrypted-bssid";
        CupboardFactory.getInstance().withContext(app).put(ZDetectionProvider.getContentUriWifi(app), connection);
        assertEquals(1, CupboardFactory.getInstance().withContext(app).query(ZDetectionProvider.getContentUriWifi(app), WifiConnection.class).list().size());
    }

    @Test
    public void refusesASettingValueOutOfRange() {
        ContentValues bad = new ContentValues();
        bad.put("value", 99);
        // 99 is out of range for LOCAL_EVENT_SEVERITY. The update throws and the stored "1" is
        // kept.
        assertThrows(RuntimeException.class, () -> resolver.update(setting(ZConfigs.LOCAL_EVENT_SEVERITY), bad, null, null));
        assertEquals("1", settingValue(ZConfigs.LOCAL_EVENT_SEVERITY));
    }
}
