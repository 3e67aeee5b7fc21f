package com.prinevia.zdetection.internal.zipscmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.zipsCommand;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The zIPS commands the engine passes on from the cloud, each sent as the engine does, through
 * Zcloud.cloudCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipsCommandsTest {
    /**
     * The permission callback appends here in the order the SDK asks, so the assertions below
     * compare whole lists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> permissionsAsked = new ArrayList<>();

    @Before
    public void startSdk() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        // The service starts with no app restrictions set.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        // A bind to ZcloudRunnerService from the SDK connects to the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
        // ZipsStatistics keeps the context it was first given, and with it the statistics of the test
        // that gave it: dropped now that the service has started the SDK, it takes this test's.
        ReflectionHelpers.setStaticField(ZipsStatistics.class, "instance", null);
        // Registered after startup, so the lists asserted below hold only the permissions asked
        // from here on.
        ZDetection.addPermissionRequiredCallback(permissions -> permissionsAsked.addAll(Arrays.asList(permissions)));
    }

    @After
    public void shutdown() {
        // The SDK keeps these in memory from test to test: back to the default threat responses,
        // and the danger zone checks off.
        ZDetectionInternal.getThreatResponseManager().updateTRM(ZipsZcloud.TRMUpdate.getDefaultInstance());
        ZDetection.getDangerZoneController(app).setRequestProximityMode(false);
        ZDetection.getDangerZoneController(app).stop();
        // The callback is static. Left set, it would keep adding to this instance's list during
        // later tests.
        ZDetection.addPermissionRequiredCallback(null);
        ZDetection.shutdownZIAPEngine();
        // Runs what the engine shutdown posted to the main thread, so none of it lands in the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one settings row from the provider, keyed by the setting's text key. The value comes
     * back as stored text, so false reads as "0".
     */
    private String setting(ZConfigs key) {
        return CupboardFactory.getInstance().withContext(app).get(
                ZDetectionProvider.getContentUriSettings(app).buildUpon().appendPath(key.getTextKey()).build(),
                ZConfig.class).value;
    }

    @Test
    public void threatResponseSettingsAreApplied() {
        // One command carries the whole TRM: features, keys, two threat responses, the danger zone
        // URL, the customer and two threat collections.
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .addSupportedFeatures(ZipsZcloud.SupportedFeatures.VULNERABLE_OS)
                        .addSupportedFeatures(ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT)
                        .setAndroidApiKey("safetynet-key")
                        .setKnoxLicenseKey("knox-key")
                        .addThreatResponses(ZipsZcloud.ThreatResponse.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ARP_MITM)
                                .setSeverity(ZipsZcloud.ThreatResponse.Severity.LOW)
                                .addResponses(ZipsZcloud.response_type.KNOX_BLOCK_WIFI_SSID)
                                .addLocalizedTexts(ZipsZcloud.ThreatResponse.LocalizedText.newBuilder()
                                        .setLangCode("eng")
                                        .setLocalizedText("Leave this network")
                                        .setLocalizedButtonLabel("Disconnect")
                                        .setMoreInfoLink("https://help.example.com/arp")))
                        .addThreatResponses(ZipsZcloud.ThreatResponse.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN)
                                .addResponses(ZipsZcloud.response_type.NETWORK_SINKHOLE))
                        .setDangerZoneUrl("https://dz.example.com/")
                        .setCustomerInfo(ZipsZcloud.TRMUpdate.CustomerInfo.newBuilder().setName("Vellerio"))
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY).setCollect(true))
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.DANGERZONE_NEARBY).setCollect(true)))
                .build());

        // Only the features listed in the TRM are turned on, so VULNERABLE_BLUEBORNE, which is not
        // listed, stays off.
        assertTrue(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_OS));
        assertTrue(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN));
        assertFalse(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE));
        assertEquals(ThreatSeverity.LOW, ZDetectionInternal.getThreatSeverity(ThreatType.ARP_MITM));
        int arp = ThreatType.ARP_MITM.getValue();
        // The texts come from the "eng" localized entry of the ARP_MITM response.
        assertEquals("Leave this network", ZDetectionInternal.getThreatResponseManager().getAlertText(arp));
        assertEquals("Disconnect", ZDetectionInternal.getThreatResponseManager().getButtonText(arp));
        assertEquals("https://help.example.com/arp", ZDetectionInternal.getThreatResponseManager().getMoreInfoUrl(arp));
        // Each key goes to its own preferences file under the same "apikey" name.
        assertEquals("safetynet-key", app.getSharedPreferences("safety_net", Context.MODE_PRIVATE).getString("apikey", null));
        assertEquals("knox-key", app.getSharedPreferences("knox", Context.MODE_PRIVATE).getString("apikey", null));
        // The responses in the TRM bring three permission requests in this order. An extra,
        // missing or repeated request fails this comparison.
        assertEquals(Arrays.asList("prinevia.mock.permission.deviceadmin", "prinevia.mock.permission.knox",
                "android.permission.BIND_VPN_SERVICE"), permissionsAsked);
        assertTrue(ZipsStatistics.getBooleanStat("STAT_VPN_IN_TRM_RESPONSE", false));
        assertEquals("https://dz.example.com/", UrlStore.getUrl("STAT_DANGERZONE_URL"));
        assertEquals("Vellerio", ZipsStatistics.getStat("STAT_CUSTOMER_NAME"));
        // Collecting ROGUE_ACCESS_POINT_NEARBY sets this stat, and collecting DANGERZONE_NEARBY
        // turns on proximity mode.
        assertTrue(ZipsStatistics.getBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", false));
        assertTrue(ZDetection.getDangerZoneController(app).getRequestProximityMode());
        // Only checked to be positive, because it is the time of the command.
        assertTrue(ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0L);
    }

    @Test
    public void appSettingsReachTheProviderAndTheSwitches() {
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(false)
                        .setDangerzoneEnabled(true)
                        .setSiteinsightEnabled(true)
                        .setCogitoEnabled(true)
                        .setCogitoThreshold(0.75f)
                        .setDangerZonePrefixUrl("https://dz.example.com/")
                        .setSiteInsightPrefixUrl("https://si.example.com/"))
                .build());

        // Turning the detection engine off stores "0" both for its state and for
        // DETECTION_MODIFIED_FROM.
        assertEquals("0", setting(ZConfigs.DETECTION_ENGINE_STATE));
        assertEquals("0", setting(ZConfigs.DETECTION_MODIFIED_FROM));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_DANGERZONE_ENABLED", false));
        // Turning the danger zone on marks location as required and asks for fine location exactly
        // once.
        assertTrue(ZipsStatistics.getBooleanStat("STAT_LOCATION_REQUIRED", false));
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION"), permissionsAsked);
        assertTrue(ZipsStatistics.getBooleanStat("STAT_SITEINSIGHT_ENABLED", false));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_COGITO_ENABLED", false));
        // A zero delta is enough because 0.75 is exact in a float.
        assertEquals(0.75f, ZipsStatistics.getFloatStat("STAT_COGITO_THRESHOLD", 0f), 0f);
        assertEquals("https://dz.example.com/", UrlStore.getUrl("STAT_DANGERZONE_URL"));
        assertEquals("https://si.example.com/", UrlStore.getUrl("STAT_SITEINSIGHT_URL"));
    }

    @Test
    public void sinkholeSettingsAreStoredAsJson() throws Exception {
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setSinkholeSettings(ZipsZcloud.SinkholeSettings.newBuilder()
                        .addBlacklistedDomains("ads.example.com")
                        .addBlacklistedAddresses(ZipsZcloud.SinkholeSettings.AddressRange.newBuilder()
                                .setAddress("203.0.113.0").setMask(24))
                        .setDefaultBlock(true))
                .build());

        SharedPreferences stored = app.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE);
        // With "{}" as the default, a missing value fails on getJSONArray rather than with a null.
        JSONObject settings = new JSONObject(stored.getString("SinkholeSettings", "{}"));
        assertEquals("ads.example.com", settings.getJSONArray("BlacklistedDomains").getString(0));
        // The stored JSON keeps each field under a capitalized name, with the mask as a number.
        assertEquals(24, settings.getJSONArray("BlacklistedAddresses").getJSONObject(0).getInt("Mask"));
        assertTrue(settings.getBoolean("DefaultBlock"));
        assertTrue(stored.getLong("update_time", 0L) > 0L);
    }

    @Test
    public void blueBorneVulnerabilityIsReportedThenMitigated() {
        // Hidden by default; a TRM that shows it gives it a severity.
        ZDetectionInternal.setThreatDefaultSeverity(app, ThreatType.BLUEBORNE_VULNERABLE, ThreatSeverity.IMPORTANT);

        // A vulnerable report sends a detection event, which is the first sent, and stores one
        // threat.
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(true))
                .build());

        assertEquals(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE,
                ShadowZcloud.getSentEvents().get(0).getZipsEvent().getThreatDetected().getType());
        List<Threat> threats = ThreatUtil.getAllThreats();
        assertEquals(1, threats.size());
        assertEquals(ThreatType.BLUEBORNE_VULNERABLE, threats.get(0).getThreatType());

        // A report that the device is not vulnerable removes the threat and sends the mitigation
        // event.
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(false))
                .build());

        assertTrue(ThreatUtil.getAllThreats().isEmpty());
        List<ZipsProto.ZipsEventEnvelope> sent = ShadowZcloud.getSentEvents();
        // Only the last event is checked, because other events may be sent before it.
        assertEquals(ZipsZcloud.zips_event_names.EVENT_BLUEBORNE_MITIGATED, sent.get(sent.size() - 1).getEvent().getZipsEventName());
    }
}
