package com.prinevia.zdetection.internal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The engine's own (generic) commands, each sent as the engine does, through Zcloud.cloudCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ZcloudRunnerService service;

    @Before
    public void startSdk() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // Creating the service starts the SDK. Registering its binder lets the SDK's own
        // bindService calls reach it.
        service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
        // ZipsStatistics keeps the context it was first given, and with it the statistics of the test
        // that gave it: dropped now that the service has started the SDK, it takes this test's.
        ReflectionHelpers.setStaticField(ZipsStatistics.class, "instance", null);
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
        // Work the SDK queued while shutting down is run now, so none of it lands in the next
        // test.
        idleSdk();
    }

    /**
     * Commands go through as generic commands, just as the engine sends them.
     */
    private static void send(ZipsProto.NativeCommand command, ZipsProto.NativeCommandData data) {
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandType(ZipsProto.CommandType.GENERIC_COMMAND)
                        .setGenericType(command))
                .setNativeCommandData(data)
                .build().toByteArray());
        // The SDK handles commands off the calling thread. Idling lets each command finish before
        // the test asserts.
        idleSdk();
    }

    /**
     * The auth token is kept in this file under "AUTH_TOKEN".
     */
    private SharedPreferences zcloudPrefs() {
        return app.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    }

    /**
     * The stored threat lets the logout test check that all threats are cleared.
     */
    private void storeThreat() {
        ContentValues values = new ContentValues();
        values.put("threatUUID", "uuid-1");
        values.put("threatTime", 1000L);
        values.put("threatInternalId", ThreatType.ARP_MITM.getValue());
        values.put("threatForensicJSON", "{\"ThreatUuid\":\"uuid-1\"}");
        app.getContentResolver().insert(ZDetectionProvider.getContentUriThreats(app), values);
    }

    /** Error lines the SDK logged, such as a command that reached no handler. */
    private static List<String> sdkErrors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZDetection")) {
            // The check uses Log.ERROR and above, so only ERROR and ASSERT lines count.
            if (item.type >= Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    @Test
    public void communicationChannelBecomesTheAcceptor() {
        send(ZipsProto.NativeCommand.COMMAND_SET_COMUNICATION_CHANNEL, ZipsProto.NativeCommandData.newBuilder()
                .setSetCommunicationChannel(ZipsProto.CommunicationChannel.newBuilder()
                        .setHost("acceptor.example.net").setPort(8443))
                .build());

        assertEquals("https://acceptor.example.net:8443/srx", service.getCurrentCommunicationChannel());
        assertEquals("https://acceptor.example.net:8443/srx", ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR"));
    }

    @Test
    public void loginResponseStoresTheAuthToken() {
        send(ZipsProto.NativeCommand.COMMAND_LOGIN_RESPONSE, ZipsProto.NativeCommandData.newBuilder()
                .setLoginResponse(ZipsProto.LoginResponse.newBuilder().setAuthToken("token-42"))
                .build());

        assertEquals("token-42", ZcloudRunnerService.getAuthToken(app));
        assertTrue(ZDetectionInternal.hasAuthToken(app));
    }

    @Test
    public void logoutClearsTheSessionStopsDetectionAndTellsTheApp() {
        List<String> messages = new ArrayList<>();
        ZDetectionInternal.addOnServerLogoutCallback(messages::add);
        // The token is written directly so that logout has one to clear.
        zcloudPrefs().edit().putString("AUTH_TOKEN", "token-42").commit();
        storeThreat();
        // Detection is started first so that the check that logout stops it means something.
        Zips.startDetection();

        send(ZipsProto.NativeCommand.COMMAND_LOGOUT, ZipsProto.NativeCommandData.newBuilder()
                .setLogout(ZipsProto.Logout.newBuilder().setMessage("Your device was removed"))
                .build());
        // Setting the callback to null keeps it out of later tests.
        ZDetectionInternal.addOnServerLogoutCallback(null);

        assertFalse(ZDetectionInternal.hasAuthToken(app));
        assertTrue(ThreatUtil.getAllThreats().isEmpty());
        assertEquals(0, Zips.isDetectionRunning());
        // Unlike the UNAUTH error, logout leaves the SDK stopped.
        assertFalse(ZDetectionInternal.hasZDetectionStarted());
        assertEquals(Arrays.asList("Your device was removed"), messages);
    }

    @Test
    public void unauthorisedErrorClearsTheStateAndRestartsDetection() {
        zcloudPrefs().edit().putString("AUTH_TOKEN", "token-42").commit();
        Zips.startDetection();
        // Services started during setup are cleared, so the next started service can only be the
        // restart.
        shadowOf(app).clearStartedServices();

        send(ZipsProto.NativeCommand.COMMAND_ERROR_OCCURED, ZipsProto.NativeCommandData.newBuilder()
                .setError(ZipsProto.ServerError.newBuilder().setErrorCode(ZipsProto.ErrorCode.UNAUTH))
                .build());

        // UNAUTH empties the whole "zcloud" file, not only the token.
        assertTrue(zcloudPrefs().getAll().isEmpty());
        assertEquals(0, Zips.isDetectionRunning());
        // The SDK is started again, through ZcloudRunnerService.
        assertTrue(ZDetectionInternal.hasZDetectionStarted());
        assertEquals(new ComponentName(app, ZcloudRunnerService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void collectionPolicyBecomesThePrivacySettings() {
        List<String> permissionsAsked = new ArrayList<>();
        ZDetection.addPermissionRequiredCallback(permissions -> permissionsAsked.addAll(Arrays.asList(permissions)));

        // dataTypes is a bit mask. 1 << INSTALLED_APPS selects installed apps only, and the second
        // policy's 0 selects nothing.
        send(ZipsProto.NativeCommand.COMMAND_UPDATE_COLLECTION_POLICY, ZipsProto.NativeCommandData.newBuilder()
                .setUpdateCollectionPolicy(ZipsProto.UpdateCollectionPolicy.newBuilder()
                        .setName("Standard")
                        .addPolicies(ZipsProto.CollectionPolicy.newBuilder()
                                .setLocationAccuracy(ZipsProto.CollectionPolicy.LocationAccuracy.STREET_LEVEL)
                                .setDataTypes(1 << ZipsProto.CollectionPolicy.DataType.INSTALLED_APPS.getNumber())
                                .setTrigger(ZipsProto.CollectionPolicy.Trigger.PERIODICALLY))
                        .addPolicies(ZipsProto.CollectionPolicy.newBuilder()
                                .setDataTypes(0)
                                .setTrigger(ZipsProto.CollectionPolicy.Trigger.AT_LOGIN)))
                .build());
        ZDetection.addPermissionRequiredCallback(null);

        // STREET_LEVEL is stored as "STREET".
        assertEquals("Standard", ZipsStatistics.getStat("STAT_PRIVACY_NAME"));
        assertEquals("STREET", ZipsStatistics.getStat("STAT_PRIVACY_ACCURACY"));
        // Each default is the opposite of the expected value, so a stat that was never written
        // fails the test.
        assertFalse(ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_LOCATION_REQUIRED", false));
        // Street-level accuracy marks location as required and asks for ACCESS_FINE_LOCATION
        // exactly once.
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION"), permissionsAsked);
        assertTrue(ZipsStatistics.getLStat("STAT_PRIVACY_DOWNLOAD_DATE") > 0L);
    }

    @Test
    public void subscriptionStateReachesItsCallback() {
        List<SubscriptionState> states = new ArrayList<>();
        ZDetectionInternal.addSubscriptionChangedCallback(states::add);

        send(ZipsProto.NativeCommand.COMMAND_UPDATE_SUBSCRIPTION_STATE, ZipsProto.NativeCommandData.newBuilder()
                .setUpdateSubscriptionState(ZipsProto.UpdateSubscriptionState.newBuilder()
                        .setState(ZipsProto.SubscriptionStatus.TRIAL))
                .build());
        ZDetectionInternal.addSubscriptionChangedCallback(null);

        assertEquals(Arrays.asList(SubscriptionState.TRIAL), states);
    }

    @Test
    public void messageListPicksTheDeviceLanguage() {
        ShadowLog.clear();

        // "ENG" is matched regardless of case, as the "(eng)" in the log shows. It is the message
        // chosen for the device's English locale over "deu".
        send(ZipsProto.NativeCommand.COMMAND_UPDATE_MESSAGE_LIST, ZipsProto.NativeCommandData.newBuilder()
                .setUpdateMessageList(ZipsProto.UpdateMessageList.newBuilder()
                        .addMessages(ZipsProto.LocalizedMessage.newBuilder().setLanguage("ENG").setText("Welcome"))
                        .addMessages(ZipsProto.LocalizedMessage.newBuilder().setLanguage("deu").setText("Willkommen")))
                .build());

        // No error line means the command reached a handler.
        assertEquals(Arrays.asList(), sdkErrors());
        boolean read = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZDetection")) {
            read |= item.msg.equals("Got localized string (eng) : Welcome");
        }
        assertTrue(read);
        // Handling the message list sends nothing back to the cloud.
        assertTrue(ShadowZcloud.getSentCommands().isEmpty());
    }
}
