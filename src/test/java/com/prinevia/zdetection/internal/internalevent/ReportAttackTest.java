package com.prinevia.zdetection.internal.internalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

@RunWith(RobolectricTestRunner.class)
public class ReportAttackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetEngine() {
        // The stubs are emptied so that events and commands from earlier tests do not count here.
        ShadowZcloud.reset();
        ShadowZips.reset();
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void engineAttackReportIsStoredEncryptedReachesCallbacksAndDisconnectsWifi() {
        List<Threat> all = new ArrayList<>();
        List<Threat> critical = new ArrayList<>();
        List<Threat> rogueNetwork = new ArrayList<>();
        List<Threat> maliciousApp = new ArrayList<>();
        // ARP_MITM must reach the all, critical and rogue-network listeners and must not reach the
        // malicious-app listener.
        ZDetection.detectAllThreats(context, (uri, threat) -> all.add(threat));
        ZDetection.detectCriticalThreats(context, (uri, threat) -> critical.add(threat));
        ZDetection.detectRogueNetwork(context, (uri, threat) -> rogueNetwork.add(threat));
        ZDetection.detectMaliciousApp(context, (uri, threat) -> maliciousApp.add(threat));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on first, so the DISCONNECT_WIFI response can be seen turning it off.
        wifi.setWifiEnabled(true);

        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                                .setThreatType(ZipsZcloud.threat_type.ARP_MITM)
                                .setThreatUuid("uuid-arp-1")
                                .setAttackTime(1700000000000L)
                                .setAttackInformation(ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                                        .setSsid("CoffeeShop")
                                        .setAttackerIp("192.0.2.66")
                                        .addResponses(ZipsZcloud.response_type.ALERT_USER)
                                        .addResponses(ZipsZcloud.response_type.DISCONNECT_WIFI))))
                .build().toByteArray());

        // The callbacks are checked right after runnerEvent returns, with no wait.
        assertEquals(1, all.size());
        assertEquals(ThreatType.ARP_MITM, all.get(0).getThreatType());
        assertEquals("uuid-arp-1", all.get(0).getThreatUUID());
        assertEquals(1, rogueNetwork.size());
        assertEquals(ThreatSeverity.CRITICAL, all.get(0).getThreatSeverity());
        assertEquals(1, critical.size());
        assertEquals(0, maliciousApp.size());
        assertFalse(wifi.isWifiEnabled());

        // Read through the provider, the forensic JSON is plain text and holds the attacker's IP.
        try (Cursor rows = context.getContentResolver().query(
                ZDetectionProvider.getContentUriThreats(context), null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertTrue(rows.getString(rows.getColumnIndexOrThrow("threatForensicJSON")).contains("192.0.2.66"));
        }
        // Read straight from the database file, the same row does not hold the IP, so the column
        // is stored encrypted.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("zdetection.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor raw = db.rawQuery("SELECT threatForensicJSON FROM Threat WHERE threatUUID = ?", new String[]{"uuid-arp-1"})) {
            assertTrue(raw.moveToFirst());
            assertFalse(raw.getString(0).contains("192.0.2.66"));
        }
    }
}
