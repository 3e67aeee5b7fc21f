package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import stubs.libzcloud.ShadowZcloud;

/** What the tests do alike: run the SDK's threads and started services, send what the engine passes on, read what reached it, wait, install. */
public final class TestHelper {

    private TestHelper() {
    }

    /** Runs what is due on the main thread and the SDK service's threads (its handler and its login worker), until all are idle. */
    public static void idleSdk() {
        // Work on one thread can post to another, so a few rounds are run; five is an upper bound,
        // not a check that all is idle.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                String name = looper.getThread().getName();
                // Only these two SDK threads are run, and only while alive; a dead thread's looper
                // is skipped.
                if ((name.equals("ZcloudRunnerService: HandlerThread") || name.equals("zCloudWorkerThread")) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // Runs what the last round posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an IntentService that was started, as Android runs one: created, started, its work done. */
    public static <T extends IntentService> void runIntentService(Class<T> type, Intent started) {
        // Flags 0, start id 1, as for a first start.
        IntentService service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        // IntentService does its work on its own looper, held in this private framework field;
        // idling it runs onHandleIntent.
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
    }

    /** The cloud's command, as the engine passes it on; its answers come on the main thread. */
    public static void zipsCommand(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand command) {
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandId("cmd-1")
                        .setCommandType(ZipsProto.CommandType.ZIPS_COMMAND)
                        .setZipsCommandName(name))
                .setZipsCommand(command)
                .build().toByteArray());
        // The engine's answers are posted to the main thread, so they have run before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A login's session token, as the engine passes it on. */
    public static void loginResponse(String authToken) {
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandType(ZipsProto.CommandType.GENERIC_COMMAND)
                        .setGenericType(ZipsProto.NativeCommand.COMMAND_LOGIN_RESPONSE))
                .setNativeCommandData(ZipsProto.NativeCommandData.newBuilder()
                        .setLoginResponse(ZipsProto.LoginResponse.newBuilder().setAuthToken(authToken)))
                .build().toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The events sent to the engine since the last call: a detected threat by its type and what
     * details gives of it, another event by its name.
     */
    public static List<String> takeSent(Function<ZipsZcloud.zEventThreatDetected, String> details) {
        List<String> sent = new ArrayList<>();
        for (ZipsProto.ZipsEventEnvelope envelope : ShadowZcloud.getSentEvents()) {
            // Only ZIPS events are reported; other categories are skipped.
            if (envelope.getEvent().getEventCategory() != ZipsProto.EventCategory.ZIPS_EVENT) {
                continue;
            }
            ZipsZcloud.zips_event_names name = envelope.getEvent().getZipsEventName();
            ZipsZcloud.zEventThreatDetected threat = envelope.getZipsEvent().getThreatDetected();
            // trim() leaves just the type when details gives "".
            sent.add(name == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED
                    ? (threat.getType().name() + " " + details.apply(threat)).trim()
                    : name.name());
        }
        // Clears the recorded events, so the next call returns only newer ones.
        ShadowZcloud.getSentEvents().clear();
        return sent;
    }

    /** Runs the main looper, while other threads (Room, loaders, the network) work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Any non-null value ends the wait, so TRUE stands for "holds".
        waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Runs the main looper, while other threads work, until the value is there; fails after about 10 s. */
    public static <T> T waitFor(Supplier<T> value) {
        // 400 rounds: the fake clock moves 400 × 50 ms = 20 s, while the real sleeps add up to 400
        // × 20 ms = 8 s plus the checks.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                // Gives Room, loader and network threads real time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("not there in time");
        // fail throws; this line only satisfies the compiler.
        return null;
    }

    /**
     * Installs a package, with its application, its uid (0: none), label and signing certificate
     * (hex; null: none), and its APK where Android keeps an installed app's.
     */
    public static void install(String packageName, int uid, String label, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Null leaves the package without signatures.
        if (certificate != null) {
            info.signatures = new Signature[]{new Signature(certificate)};
        }
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        // Sets where Android keeps an installed app's APK.
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Uid 0 means no uid, so no uid-to-package mapping is made.
        if (uid != 0) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
        }
    }
}
