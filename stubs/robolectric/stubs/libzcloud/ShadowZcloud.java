// Stands in for the libzcloud engine (the native side of com.prinevia.zips.Zcloud), which this
// project does not have: Robolectric runs these methods in place of Zcloud's natives.
package stubs.libzcloud;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.prinevia.protocol.zips.ZipsProto.CommandEnvelope;
import com.prinevia.protocol.zips.ZipsProto.EventCategory;
import com.prinevia.protocol.zips.ZipsProto.ZipsEvent;
import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's side of Zcloud: it keeps what the SDK sets and sends, refuses every login unless a
 * test lets it accept, and reports each threat the SDK detects, and each blacklisted APK of a ZBLB
 * look-up, back as an attack, as the engine does. The natives the SDK never calls are left to
 * Robolectric, which answers 0 or null.
 */
@Implements(value = Zcloud.class, isInAndroidSdk = false)
public class ShadowZcloud {

    private static final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());
    private static final List<CommandEnvelope> sentCommands = new CopyOnWriteArrayList<>();
    private static final List<ZipsEventEnvelope> sentEvents = new CopyOnWriteArrayList<>();
    private static volatile boolean acceptLogins;

    /** Fields of a detected threat that the attack information holds under another name. */
    private static final Map<String, String> renamed = new HashMap<>();
    static {
        renamed.put("suspected_url", "malicious_url");
        renamed.put("dangerzone_nearby_wifi", "danger_zone_nearby_networks");
        renamed.put("BSSID", "bssid");
        renamed.put("SSID", "ssid");
        renamed.put("ip_after", "attacker_ip");
    }

    /** Lets the login calls accept (true) or refuse them with "-1" again (false, the start). */
    public static void acceptLogins(boolean accept) {
        acceptLogins = accept;
    }

    /**
     * The last value given to a setter, by the setter's name ("setTenantId"); a setter of several
     * values keeps them as a list. Null for a setter not called.
     */
    public static Object getSetting(String setter) {
        return settings.get(setter);
    }

    /** The commands the SDK sent (notifyCommand), oldest first. */
    public static List<CommandEnvelope> getSentCommands() {
        return sentCommands;
    }

    /** The events the SDK sent (notifyEvent), oldest first. */
    public static List<ZipsEventEnvelope> getSentEvents() {
        return sentEvents;
    }

    /** Back to the start: nothing set or sent, logins refused. */
    public static void reset() {
        settings.clear();
        sentCommands.clear();
        sentEvents.clear();
        acceptLogins = false;
    }

    @Implementation
    protected static void setApp(int appId) {
        settings.put("setApp", appId);
    }

    @Implementation
    protected static void setTenantId(String tenantId) {
        settings.put("setTenantId", tenantId);
    }

    @Implementation
    protected static void setUniqueDeviceId(String deviceId) {
        settings.put("setUniqueDeviceId", deviceId);
    }

    @Implementation
    protected static void setLocalPath(String path) {
        settings.put("setLocalPath", path);
    }

    @Implementation
    protected static void setSecureCommunicationChannel(String url, String caCert) {
        settings.put("setSecureCommunicationChannel", Arrays.asList(url, caCert));
    }

    @Implementation
    protected static void setConnectionState(int connectivityType) {
        settings.put("setConnectionState", connectivityType);
    }

    @Implementation
    protected static void setVersion(String sdkVersion, String appVersion, String appName, String platform) {
        settings.put("setVersion", Arrays.asList(sdkVersion, appVersion, appName, platform));
    }

    @Implementation
    protected static void setVerboseLevel(int level) {
        settings.put("setVerboseLevel", level);
    }

    @Implementation
    protected static boolean setCert(String caCert) {
        settings.put("setCert", caCert);
        return true;
    }

    @Implementation
    protected static String readCerts() {
        return "";
    }

    @Implementation
    protected static String login(String userName, String password) {
        return loginAnswer();
    }

    @Implementation
    protected static String login(String token) {
        return loginAnswer();
    }

    @Implementation
    protected static String loginWithJWT(String jwt) {
        return loginAnswer();
    }

    @Implementation
    protected static String loginForGood(String jwt) {
        return loginAnswer();
    }

    @Implementation
    protected static String loginWithInTune(String netId, String jwt) {
        return loginAnswer();
    }

    @Implementation
    protected static String loginWithIam(String netId, String userName, String password, String loginSites) {
        return loginAnswer();
    }

    @Implementation
    protected static String loginWithActivationId(String activationId) {
        return loginAnswer();
    }

    @Implementation
    protected static void notifyCommand(byte[] array) throws InvalidProtocolBufferException {
        sentCommands.add(CommandEnvelope.parseFrom(array));
    }

    /**
     * Keeps the event; a detected threat comes straight back through Zcloud.runnerEvent as the
     * engine's report of the attack, and so does each APK of a ZBLB look-up that is (or whose
     * package is) on ShadowZips' blacklist, as a suspected APK.
     */
    @Implementation
    protected static void notifyEvent(byte[] array) throws InvalidProtocolBufferException {
        ZipsEventEnvelope envelope = ZipsEventEnvelope.parseFrom(array);
        sentEvents.add(envelope);
        if (envelope.getEvent().getEventCategory() == EventCategory.ZIPS_EVENT
                && envelope.getEvent().getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
            Zcloud.runnerEvent(reportOf(envelope.getZipsEvent().getThreatDetected()).toByteArray());
        } else if (envelope.getEvent().getEventCategory() == EventCategory.ZIPS_INTERNAL_EVENT
                && envelope.getEvent().getZipsInternalEventName() == ZipsInternal.zips_event_names.EVENT_ZBLB) {
            for (String apk : envelope.getZipsInternalEvent().getActionZBLB().getApksListList()) {
                String packageName = packageOf(apk);
                String malwareName = ShadowZips.malwareNameOf(apk);
                if (malwareName == null && packageName != null) {
                    malwareName = ShadowZips.malwareNameOf(packageName);
                }
                if (malwareName != null) {
                    Zcloud.runnerEvent(reportOf(ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.APK_SUSPECTED)
                            .setPackageName(packageName != null ? packageName : "")
                            .setMalwareName(malwareName)
                            .setMalwarePath(apk)
                            .setMalwareSource(apk.startsWith(Environment.getExternalStorageDirectory().getPath()) ? "DOWNLOADED" : "INSTALLED")
                            .setDetectedLocally(false)
                            .build()).toByteArray());
                }
            }
        }
    }

    /** The package of an installed app's APK, or the one an APK file holds; null for neither. */
    private static String packageOf(String apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if (apk.equals(app.publicSourceDir)) {
                return app.packageName;
            }
        }
        PackageInfo archive = pm.getPackageArchiveInfo(apk, 0);
        return archive != null ? archive.packageName : null;
    }

    /** The cloud's session token for this device, or "-1" (refused). */
    private static String loginAnswer() {
        return acceptLogins ? "session-" + settings.get("setUniqueDeviceId") : "-1";
    }

    /**
     * The report of a detected threat: its type, a new uuid and the time, the user to be alerted,
     * and the threat's details in the attack information.
     */
    static ZipsEventEnvelope reportOf(ZipsZcloud.zEventThreatDetected threat) {
        ZipsInternal.zEventReportAttack.AttackInformation.Builder information =
                ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                        .addResponses(ZipsZcloud.response_type.ALERT_USER);
        copyDetails(threat, information);
        ZipsInternal.zEventReportAttack report = ZipsInternal.zEventReportAttack.newBuilder()
                .setThreatType(threat.getType())
                .setThreatUuid(UUID.randomUUID().toString())
                .setAttackTime(System.currentTimeMillis())
                .setAttackInformation(information)
                .build();
        ZipsEvent event = ZipsEvent.newBuilder()
                .setEventCategory(EventCategory.ZIPS_INTERNAL_EVENT)
                .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK)
                .build();
        return ZipsEventEnvelope.newBuilder()
                .setEvent(event)
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder().setActionReportAttack(report))
                .build();
    }

    /**
     * Copies each field set in the threat, and in its nested messages, to the field of the same
     * name (or its name in renamed) and kind in the attack information. A field with no such
     * counterpart stays out.
     */
    private static void copyDetails(MessageOrBuilder from, Message.Builder to) {
        for (Map.Entry<FieldDescriptor, Object> field : from.getAllFields().entrySet()) {
            FieldDescriptor source = field.getKey();
            if (source.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                copyDetails((MessageOrBuilder) field.getValue(), to);
                continue;
            }
            String name = renamed.containsKey(source.getName()) ? renamed.get(source.getName()) : source.getName();
            FieldDescriptor target = to.getDescriptorForType().findFieldByName(name);
            if (target != null && target.getJavaType() == source.getJavaType() && target.isRepeated() == source.isRepeated()) {
                to.setField(target, field.getValue());
            }
        }
    }
}
