package com.prinevia.zdetection.internal.internalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The engine's data requests (Zcloud.runnerEvent with an internal event): each is answered with
 * its command, carrying what the host reports.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {
    /**
     * The application Robolectric builds for this test class; each test runs with a fresh one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startSdk() {
        // The stubs record every command the SDK sends, so they are emptied first; answer() needs
        // exactly one per name, and a command left over from an earlier test would break that
        // count.
        ShadowZcloud.reset();
        ShadowZips.reset();
        // The SDK keeps its position manager for the process; each test has a new application.
        ReflectionHelpers.setStaticField(ZDetectionInternal.class, "positionManager", null);
        ZDetection.initialize(app);
    }

    @After
    public void shutdown() {
        // The engine is shut down, the device id a test set is put back to null, and the proxy
        // properties are cleared.
        ZDetection.shutdownZIAPEngine();
        ZDetection.setDeviceId(null);
        // System properties belong to the whole JVM, so without clearing them the next test's
        // proxy answer would carry these values.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The request reaches the SDK as serialized envelope bytes through Zcloud.runnerEvent, so it
     * is parsed just as any other incoming envelope.
     */
    private static void engineAsks(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(name))
                .setZipsInternalEvent(event)
                .build().toByteArray());
    }

    /**
     * A request with no parameters carries the default, empty event.
     */
    private static void engineAsks(ZipsInternal.zips_event_names name) {
        engineAsks(name, ZipsInternal.zIPSEvent.getDefaultInstance());
    }

    private static List<ZipsInternal.zIPSCommand> sent(ZipsInternal.zips_command_names name) {
        List<ZipsInternal.zIPSCommand> commands = new ArrayList<>();
        // The stub records every command envelope. Only internal commands count here, so the type
        // and the name must both match.
        for (ZipsProto.CommandEnvelope envelope : ShadowZcloud.getSentCommands()) {
            if (envelope.getCommandData().getCommandType() == ZipsProto.CommandType.ZIPS_INTERNAL_COMMAND
                    && envelope.getCommandData().getZipsCommandName() == name) {
                commands.add(envelope.getZipsInternalCommand());
            }
        }
        return commands;
    }

    /** The one answer sent with that command name. */
    private static ZipsInternal.zIPSCommand answer(ZipsInternal.zips_command_names name) {
        List<ZipsInternal.zIPSCommand> commands = sent(name);
        // Exactly one answer: none, or a second one for the same request, fails the test.
        assertEquals(1, commands.size());
        return commands.get(0);
    }

    /** Waits for the count of commands of that name, sent from a thread of the SDK's. */
    private static List<ZipsInternal.zIPSCommand> awaitSent(ZipsInternal.zips_command_names name, int count) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about 5 s. The final check also fails
        // when more than count commands have been sent.
        for (int i = 0; i < 100 && sent(name).size() < count; i++) {
            Thread.sleep(50);
        }
        List<ZipsInternal.zIPSCommand> commands = sent(name);
        assertEquals(count, commands.size());
        return commands;
    }

    @Test
    public void baseStationIsTheRegisteredCell() throws Exception {
        // Only the first cell is registered, so the answer must not be the second. The two cells
        // differ in every field.
        List<CellInfo> cells = Arrays.<CellInfo>asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(123456).setPci(7).setTac(4021).build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("410").setCi(999).setPci(90).setTac(77).build()).build());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(cells);

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_BASE_STATION);

        // The base station comes back as a JSON string. The builder took mcc and mnc as strings,
        // but they are read back as numbers.
        JSONObject cell = new JSONObject(answer(ZipsInternal.zips_command_names.COMMAND_GET_BASE_STATION)
                .getResponseGetBaseStation().getBaseStation());
        assertEquals("LTE", cell.getString("type"));
        assertEquals(310, cell.getInt("mcc"));
        assertEquals(260, cell.getInt("mnc"));
        assertEquals(123456, cell.getInt("ci"));
        assertEquals(7, cell.getInt("pci"));
        assertEquals(4021, cell.getInt("tac"));
    }

    @Test
    public void deviceIdIsTheOneTheAppSet() {
        // The engine started in startSdk is shut down, so the id is in place before the SDK starts
        // again.
        ZDetection.shutdownZIAPEngine();
        ZDetection.setDeviceId("fleet-device-0042");
        ZDetection.initialize(app);

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_ZCORE_UNIQUE_ID);

        assertEquals("fleet-device-0042", answer(ZipsInternal.zips_command_names.COMMAND_GET_ZCORE_UNIQUE_ID)
                .getResponseGetZCoreUniqueID().getID());
    }

    private void lastKnown(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(provider, true);
        locationManager.setLastKnownLocation(provider, location);
    }

    @Test
    public void streetLevelLocationIsTheNewestFix() {
        // The GPS fix is 900 000 ms (15 minutes) newer than the network fix and is set second. The
        // answer must be the GPS fix.
        lastKnown(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522, 1_700_000_000_000L);
        lastKnown(LocationManager.GPS_PROVIDER, 52.5200, 13.4050, 1_700_000_900_000L);

        // At STREET_LEVEL the answer carries coordinates but no city name.
        engineAsks(ZipsInternal.zips_event_names.EVENT_UPDATE_LAST_KNOWN_LOCATION, ZipsInternal.zIPSEvent.newBuilder()
                .setActionGetLastKnownLocation(ZipsInternal.zEventGetLastKnownLocation.newBuilder()
                        .setAccuracy(ZipsInternal.location_type.STREET_LEVEL))
                .build());

        ZipsInternal.zCommandGetLastKnownLocation location = answer(ZipsInternal.zips_command_names.COMMAND_UPDATE_LAST_KNOWN_LOCATION)
                .getResponseGetLastKnownLocation();
        assertEquals(52.5200, location.getLatitude(), 1e-9);
        assertEquals(13.4050, location.getLongitude(), 1e-9);
        assertFalse(location.hasCityName());
    }

    /** The platform geocoder, answering one place for its coordinates. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderOfOnePlace {
        /**
         * Robolectric creates the shadow instances itself, so each test sets the place through
         * this static field before it sends the request.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates are compared exactly. Any other point gets an empty list.
            return place.getLatitude() == latitude && place.getLongitude() == longitude
                    ? Collections.singletonList(place) : Collections.<Address>emptyList();
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderOfOnePlace.class)
    public void locationWithoutAccuracyIsOnlyTheCity() {
        lastKnown(LocationManager.GPS_PROVIDER, 45.4642, 9.1900, 1_700_000_000_000L);
        Address milan = new Address(java.util.Locale.ITALY);
        milan.setLatitude(45.4642);
        milan.setLongitude(9.1900);
        milan.setCountryName("Italy");
        milan.setAdminArea("Lombardy");
        milan.setLocality("Milan");
        ShadowGeocoderOfOnePlace.place = milan;

        // When no accuracy is set, the answer holds country, state and city from the geocoder and
        // no coordinates.
        engineAsks(ZipsInternal.zips_event_names.EVENT_UPDATE_LAST_KNOWN_LOCATION, ZipsInternal.zIPSEvent.newBuilder()
                .setActionGetLastKnownLocation(ZipsInternal.zEventGetLastKnownLocation.getDefaultInstance())
                .build());

        ZipsInternal.zCommandGetLastKnownLocation location = answer(ZipsInternal.zips_command_names.COMMAND_UPDATE_LAST_KNOWN_LOCATION)
                .getResponseGetLastKnownLocation();
        assertEquals("Italy", location.getCountryName());
        assertEquals("Lombardy", location.getStateName());
        assertEquals("Milan", location.getCityName());
        assertFalse(location.hasLatitude());
        assertFalse(location.hasLongitude());
    }

    @Test
    public void installedAppsAreListedWithVersionAndTitle() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionName = "2.4.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Field Notes";
        shadowOf(app.getPackageManager()).installPackage(notes);

        engineAsks(ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS);

        ZipsInternal.InstalledAppList.InstalledApp listed = null;
        // The list may hold other packages too, so the installed one is picked out by name. If it
        // is missing, listed stays null and the next line throws.
        for (ZipsInternal.InstalledAppList.InstalledApp installed : answer(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS)
                .getResponseListInstalledApps().getApplist().getAppsList()) {
            if (installed.getPackageName().equals("org.example.notes")) {
                listed = installed;
            }
        }
        assertEquals("2.4.1", listed.getVersion());
        assertEquals("Field Notes", listed.getPackageTitle());
    }

    @Test
    public void macAddressIsTheWifiInterfaces() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("a4:5e:60:c1:22:9f");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS);

        assertEquals("a4:5e:60:c1:22:9f", answer(ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS)
                .getResponseGetMacAddress().getMacAddress());
    }

    @Test
    public void phoneNumberIsTheSimsLineNumber() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100123");

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_PHONE_NUMBER);

        assertEquals("+15550100123", answer(ZipsInternal.zips_command_names.COMMAND_GET_PHONE_NUMBER)
                .getResponseGetPhoneNumber().getPhonenumber());
    }

    @Test
    public void proxySettingsAreTheHttpProxyProperties() {
        System.setProperty("http.proxyHost", "proxy.corp.example");
        System.setProperty("http.proxyPort", "3128");

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_PROXY_SETTINGS);

        ZipsInternal.zCommandGetProxySettings proxy = answer(ZipsInternal.zips_command_names.COMMAND_GET_PROXY_SETTINGS)
                .getResponseGetProxySettings();
        assertEquals("proxy.corp.example", proxy.getProxyHost());
        assertEquals("3128", proxy.getProxyPort());
    }

    @Test
    public void versionDataNamesTheAppAndHashesTheEngineFiles() throws Exception {
        // This sets the version name of the app's own package, which is the app under test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2.0";
        byte[] classifier = "classifier model v12".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "classifier.bin"))) {
            out.write(classifier);
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "notes.txt"))) {
            // This file sits in the same directory but is not one of the engine's files, so it
            // must not show up in the list.
            out.write(1);
        }

        engineAsks(ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA);

        ZipsInternal.VersionData version = answer(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA)
                .getResponseGetVersionFiles().getVersionData();
        assertEquals("com.vellerio.ips", version.getApplicationBundleId());
        assertEquals("3.2.0", version.getApplicationVersionDistribution());
        // The engine's files: the malware database the SDK extracted from its assets, and the classifier.
        Map<String, String> files = new HashMap<>();
        for (int i = 0; i < version.getFilesCount(); i++) {
            files.put(version.getFiles(i).getName(), version.getFiles(i).getHash());
        }
        // The names must match exactly, so an extra file fails the test just as a missing one
        // does.
        assertEquals(new HashSet<>(Arrays.asList("classifier.bin", "zdb.bin")), files.keySet());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(classifier)) {
            // The expected hash is lowercase hex with two digits per byte: SHA-256 gives 32 bytes,
            // which makes 64 characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), files.get("classifier.bin"));
    }

    @Test
    public void accessPointsAreTheScanWithTheConnectedOneMarked() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:1a:2b:3c:4d:5e", "[WPA2-PSK-CCMP][ESS]", -48, 5180),
                ShadowScanResult.newInstance("Lobby", "66:77:88:99:aa:bb", "[ESS]", -71, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID is in upper case while the scan result has it in lower case. "Office" must
        // still be marked as connected.
        shadowOf(info).setBSSID("00:1A:2B:3C:4D:5E");
        shadowOf(wifi).setConnectionInfo(info);

        engineAsks(ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS);

        List<ZipsInternal.AccessPointList.AccessPoint> points = answer(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS)
                .getResponseListWifiAccessPoints().getAplist().getAccesspointsList();
        // The points keep the scan order, and every scanned network is listed, the connected one
        // included.
        assertEquals(2, points.size());
        assertEquals("Office", points.get(0).getSsid());
        assertEquals(5180, points.get(0).getFrequency());
        assertEquals(-48, points.get(0).getLevel());
        assertTrue(points.get(0).getIsConnected());
        assertEquals("Lobby", points.get(1).getSsid());
        assertFalse(points.get(1).getIsConnected());
    }

    @Test
    public void contentProviderSettingsCarryTheStoredSettingsAndWhitelist() throws Exception {
        ContentValues trusted = new ContentValues();
        trusted.put("bssid", "00:1a:2b:3c:4d:5e");
        // The insert alone makes the SDK push its settings once. Waiting for that push first keeps
        // it from being taken for the answer.
        app.getContentResolver().insert(ZDetectionProvider.getContentUriWhitelistWifi(app), trusted);
        awaitSent(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, 1);

        engineAsks(ZipsInternal.zips_event_names.EVENT_CONTENT_PROVIDER_SETTINGS);

        // The second command is the answer to the request.
        ZipsZcloud.zEventSendApplicationSettings settings = awaitSent(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, 2)
                .get(1).getResponseContentProviderSettings().getLocalSettings();
        assertEquals(Collections.singletonList("00:1a:2b:3c:4d:5e"), settings.getBssidWhitelistList());
        // The test never sets the polling interval. 1800 is the value the stored settings already
        // hold.
        assertEquals(1800, settings.getPollingInterval());
    }
}
