/*
 * Bridges Java and the native zcloud library: the static block loads the library and sets the app
 * id to 0, and the native methods expose login, configuration, detection tests and sync. Incoming
 * data arrives as serialized protobuf bytes. cloudCommand parses a command and routes it by type
 * to the shared CommandDispatcher. runnerEvent parses an event envelope and hands its internal
 * event to the shared InternalEventDispatcher. Outgoing, the send and notify methods build
 * protobuf envelopes, serialize them and pass the bytes to the native notifyCommand or
 * notifyEvent.
 */
package com.prinevia.zips;

import com.prinevia.protocol.zips.ZipsProto.CommandData;
import com.prinevia.protocol.zips.ZipsProto.CommandEnvelope;
import com.prinevia.protocol.zips.ZipsProto.CommandType;
import com.prinevia.protocol.zips.ZipsProto.EventCategory;
import com.prinevia.protocol.zips.ZipsProto.ZipsEvent;
import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.prinevia.zdetection.internal.CommandDispatcher;
import com.prinevia.zdetection.internal.InternalEventDispatcher;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.ZipsInternal.zIPSCommand;
import com.prinevia.zips.internal.ZipsInternal.zips_command_names;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSubscriptionEnded;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

public class Zcloud {

  /**
   * Native methods resolve against the library loaded in the static block below; the first call to
   * any of them initializes this class and so loads it.
   */
  public static native long testCertPinEnforcedShouldSucceed(int bytes);
  public static native long testCertPinNotEnforced(int bytes);
  public static native long testCertPinEncorcedShoudFail(int bytes);
  public static native long testCertPinEnforcedShouldSucceed2(int bytes);
  public static native long testCertPinEnforcedShouldFailException(int bytes);
  public static native long testLoadingClassifier(int bytes);
  public static native long testInitilizeDetection();
  public static native long testEncryption(int bytes);
  public static native long testShutdown();
  public static native long testScanFile(String file);
  public static native long testAPKParser(String file);
  public static native long testAPKParserTR(String file);
  public static native long testRunActiveNetwork();
  public static native long testSHAFile(String file);
  public static native long getFileHash(String file);
  public static native long testSHAHash(String file);
  public static native long getSHA256Hash(String file);
  public static native long decryptionAndEncryption(int bytes);
  public static native long testCaptivePortal();
  public static native long testSSLMITM();
  public static native long testSSLDowngrade();
  public static native long testOSVulnerable();
  public static native boolean isCaptivePortal();
  public static native boolean isOSVulnerable(String osVersion, String patchLevel);

  public static native void init_context_no_safe(String param);
  public static native void destroy_context_no_safe();

  public static native String getDefaultTRM();
  public static native void checkDefaultTRM();
  public static native void logout();
  public static native void terminate();
  public static native void init();
  public static native void init2(String deviceId, String version, String localPath);
  public static native String login(String userName, String password);
  public static native String loginWithJWT(String jwt);
  public static native String loginForGood(String jwt);
  public static native String loginWithInTune(String netId, String jwt);
  public static native String loginWithIam(String netId, String userName, String password, String loginSites);
  public static native String loginWithSoftbank(String netId, String userName, String password, String loginSites);
  public static native String loginWithActivationId(String ActivationId);
  public static native String login(String token);


  public static native void setApp(int appId);
  public static native void setTenantId(String tenantId);
  public static native void setUniqueDeviceId(String deviceId);
  public static native void setLocalPath(String path);
  public static native void setCommunicationChannel(String url);
  public static native void setSecureCommunicationChannel(String url, String ca_cert);
  public static native void setConnectionState(int connectivityType);
  public static native void setVersion(String sdkVersion, String appVersion, String appName, String platform);
  public static native boolean setCert(String ca_cert);
  public static native void setVerboseLevel(int level);
  public static native void setSyncRate(int rate);
  public static native void sendSync();

  public static native void setTrackingIds(String device_id, String account_id);

  /**
   * cloudCommand and runnerEvent route every parsed message through these two dispatchers; because
   * the fields are public and non-final, assigning a new dispatcher here changes all later
   * dispatches.
   */
  public static CommandDispatcher commandInterpreter = new CommandDispatcher();
  public static InternalEventDispatcher eventInterpreter = new InternalEventDispatcher();

  static {
    ZLog.i("Zcloud", "loading zcloud");
    // Must precede setApp(0): a native method called before its library is loaded fails with
    // UnsatisfiedLinkError.
    System.loadLibrary("zcloud");
    setApp(0);
  }

  /**
   * Does nothing beyond logging, but calling it forces Zcloud's class initialization, so libzcloud
   * has been loaded by the time it returns.
   */
  public static void no_op_load(){
    ZLog.d("Loading libzcloud", "class", Zcloud.class.getName());
  }

  public static void cloudCommand(byte[] byteArray) {
    ZLog.i("[*] Received a command from the cloud", "bytes", byteArray.length);
    try {
      // Parsing happens inside the try: malformed input throws here and is caught below, so a bad
      // command is logged and dropped rather than propagated to the caller.
      CommandHelper commandHelper = CommandHelper.getCommandHelper(byteArray);
      CommandType type = commandHelper.getCommandType();
      // Only these two types are acted on; any other CommandType, such as the
      // ZIPS_INTERNAL_COMMAND built by notifyZipsCommand, matches no case and is ignored without a
      // log.
      switch (type) {
        case ZIPS_COMMAND:
          ZLog.i("Received Zips Command", "type", commandHelper.getZipsCommand());
          // Zips commands forward their command id to the dispatcher; generic commands below are
          // dispatched without one.
          commandInterpreter.dispatchZipsCommand(ZDetectionInternal.getAppContext(), commandHelper.getZipsCommand(), commandHelper.getZipsCmd(), commandHelper.getCommandId());
          break;
        case GENERIC_COMMAND:
          ZLog.i("Received Generic Command", "type", commandHelper.getGenericType());
          commandInterpreter.dispatchGenericCommand(ZDetectionInternal.getAppContext(), commandHelper.getGenericType(), commandHelper.getGeneralCmd());
          break;
      }
    }catch (Exception e){
      ZLog.errorException("[*] Data received is not a valid protobuf command", e);
    }

  }

  public static void runnerEvent(final byte[] eventBytes){
    ZLog.i("[*] Received an event", "bytes", eventBytes.length);
    try{
      // Only the internal event name and payload are read from the envelope; its event category is
      // not checked before dispatch.
      ZEventHelper eventHelper = ZEventHelper.getEventHelper(eventBytes);
      ZLog.i("[*] "+eventHelper.getZipsInternalEventName());
      eventInterpreter.dispatchEvent(ZDetectionInternal.getAppContext(), eventHelper.getZipsInternalEventName(), eventHelper.getZipsInternalEvent());
    }catch (Exception e){
      ZLog.errorException("[*] Data received is not a valid protobuf command", e);
    }
  }


  /**
   * Serializes the envelope and hands it to the native side, the same steps notifyCommandObj
   * takes.
   */
  public static void sendCommand(CommandEnvelope commandEnvelope) {
    notifyCommand(ZCommandHelper.toByteArray(commandEnvelope));
  }

  public static void sendEvent(ZipsEventEnvelope zipsEventEnvelope) {
    notifyEvent(ZEventHelper.toByteArray(zipsEventEnvelope));
  }

  public static native long sendDeviceInfo(String zips_device_unique_id, String gcmId);


  // Screen state
  public static native void notifyScreenOn();
  public static native void notifyScreenOff();

  public static native String readCerts();

  /**
   * Native sinks where every send and notify method in this class ends, each taking one serialized
   * envelope.
   */
  public static native void notifyCommand(byte[] array);
  public static native void notifyEvent(byte[] array);

  public static native int resetPassword(String email);

  /* Notify Methods */
  public static void notifyZcloudSubscriptionEnded() {
    // The subscription-ended message has no fields set; the event name passed with it is what
    // identifies the event.
    zEventSubscriptionEnded subscriptionEnded = zEventSubscriptionEnded.newBuilder().build();
    zIPSEvent zipsEvent = zIPSEvent.newBuilder().setSubscriptionEnded(subscriptionEnded).build();
    notifyZipsEvent(zips_event_names.EVENT_SUBSCRIPTION_ENDED, zipsEvent);
  }

  public static void notifyZipsCommand(zips_command_names type, zIPSCommand zipsCommand) {
    // Locally raised internal commands get an empty command id and the ZIPS_INTERNAL_COMMAND type;
    // the name goes in the command data and the payload in the envelope.
    CommandData commandData = CommandData.newBuilder().setCommandType(CommandType.ZIPS_INTERNAL_COMMAND).setCommandId("").setZipsCommandName(type).build();
    CommandEnvelope envelope = CommandEnvelope.newBuilder().setCommandData(commandData).setZipsInternalCommand(zipsCommand).build();
    notifyCommandObj(envelope);
  }

  public static void notifyCommandObj(CommandEnvelope cmdEnvelope) {
    notifyCommand(ZCommandHelper.toByteArray(cmdEnvelope));
  }

  /**
   * Handles zcloud-level events with the ZIPS_EVENT category; the overload below takes the
   * ZipsInternal types and marks the envelope ZIPS_INTERNAL_EVENT instead, and Java picks between
   * them by the compile-time argument types.
   */
  public static void notifyZipsEvent(zips_event_names type, zIPSEvent zipsEvent) {
    ZipsEvent event = ZipsEvent.newBuilder().setEventCategory(EventCategory.ZIPS_EVENT).setZipsEventName(type).build();
    ZipsEventEnvelope eventEnvelope = ZipsEventEnvelope.newBuilder().setEvent(event).setZipsEvent(zipsEvent).build();
    notifyEventObj(eventEnvelope);
  }

  public static void notifyZipsEvent(ZipsInternal.zips_event_names type, ZipsInternal.zIPSEvent zipsEvent) {
    ZipsEvent event = ZipsEvent.newBuilder().setEventCategory(EventCategory.ZIPS_INTERNAL_EVENT).setZipsInternalEventName(type).build();
    ZipsEventEnvelope eventEnvelope = ZipsEventEnvelope.newBuilder().setEvent(event).setZipsInternalEvent(zipsEvent).build();
    notifyEventObj(eventEnvelope);
  }

  /**
   * Shared final step of both notifyZipsEvent overloads, with the same effect as sendEvent.
   */
  public static void notifyEventObj(ZipsEventEnvelope envelope) {
    notifyEvent(ZEventHelper.toByteArray(envelope));
  }
}
