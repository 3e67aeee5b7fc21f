package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.internal.internalevent.BaseStationHandler;
import com.prinevia.zdetection.internal.internalevent.ContentProviderSettingsHandler;
import com.prinevia.zdetection.internal.internalevent.DeviceIdHandler;
import com.prinevia.zdetection.internal.internalevent.LastKnownLocationHandler;
import com.prinevia.zdetection.internal.internalevent.ListInstalledAppsHandler;
import com.prinevia.zdetection.internal.internalevent.MacAddressHandler;
import com.prinevia.zdetection.internal.internalevent.PhoneNumberHandler;
import com.prinevia.zdetection.internal.internalevent.ProxySettingsHandler;
import com.prinevia.zdetection.internal.internalevent.ReportAttackResponder;
import com.prinevia.zdetection.internal.internalevent.UpdateNativeStateHandler;
import com.prinevia.zdetection.internal.internalevent.UpdateRunningStateHandler;
import com.prinevia.zdetection.internal.internalevent.VersionDataHandler;
import com.prinevia.zdetection.internal.internalevent.WifiAccessPointsHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sends each internal event the engine raises to the handler registered for its name. The
 * device-posture checks are not among them: no internal event names them, and they are run
 * directly (unlock receiver, settings observer, VulnerabilityEventHandler).
 */
public class InternalEventDispatcher {

    /**
     * An EnumMap holds at most one handler per event name.
     */
    private final Map<ZipsInternal.zips_event_names, ZipsEventHandler> handlers =
            new EnumMap<>(ZipsInternal.zips_event_names.class);

    /**
     * Registration order matters only if two handlers report the same event name. Then the one
     * registered later replaces the earlier one.
     */
    public InternalEventDispatcher() {
        register(new BaseStationHandler());
        register(new ContentProviderSettingsHandler());
        register(new DeviceIdHandler());
        register(new LastKnownLocationHandler());
        register(new ListInstalledAppsHandler());
        register(new MacAddressHandler());
        register(new PhoneNumberHandler());
        register(new ProxySettingsHandler());
        register(new ReportAttackResponder());
        register(new UpdateNativeStateHandler());
        register(new UpdateRunningStateHandler());
        register(new VersionDataHandler());
        register(new WifiAccessPointsHandler());
    }

    private void register(ZipsEventHandler handler) {
        // EnumMap.put throws NullPointerException for a null key, so a handler with no event name
        // stops construction here.
        handlers.put(handler.getEventName(), handler);
    }

    /**
     * Events come without a correlation id, so the handlers get an empty one. EVENT_ZBLB has no
     * handler: it only goes from Java to the engine.
     */
    public void dispatchEvent(Context context, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        // EnumMap.get returns null for a null name as well as for an unregistered one. Both take
        // the logged branch below.
        ZipsEventHandler handler = handlers.get(name);
        // An unhandled event is logged and dropped, not thrown, so the caller never sees a
        // failure.
        if (handler == null) {
            ZLog.w("No handler for internal event", "name", name);
            return;
        }
        handler.handle(context, event, "");
    }
}
