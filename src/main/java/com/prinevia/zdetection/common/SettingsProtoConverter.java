package com.prinevia.zdetection.common;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSendApplicationSettings;

/**
 * Copies the provider's settings rows into the application settings sent to the engine.
 */
public class SettingsProtoConverter {

    /**
     * Sets the field for the row's key, with the same key/enum pairs that the provider checks a
     * value against on update. A row whose key is not a ZConfigs key is left out.
     */
    public static void applySetting(zEventSendApplicationSettings.Builder settings, ZConfig row) {
        ZConfigs key = null;
        // There is no break, so the last match wins. The text keys are distinct, so at most one
        // matches.
        for (ZConfigs config : ZConfigs.values()) {
            if (config.getTextKey().equals(row.key)) {
                key = config;
            }
        }
        if (key == null) {
            ZLog.w("SettingsProtoConverter: unknown settings key " + row.key);
            return;
        }

        // Every setting is read as an int. For the enum fields it is the proto enum number.
        int value = row.getValueAsInt();
        switch (key) {
            case DETECTION_ENGINE_STATE:
                settings.setDetectionEngineState(zEventSendApplicationSettings.engine_state.valueOf(value));
                break;
            case DETECTION_MODIFIED_FROM:
                settings.setDetectionModifiedFrom(zEventSendApplicationSettings.engine_modification_source.valueOf(value));
                break;
            case LOCAL_EVENT_DETAIL:
                settings.setLocalEventDetail(zEventSendApplicationSettings.event_detail.valueOf(value));
                break;
            case LOCAL_EVENT_SEVERITY:
                settings.setLocalEventSeverity(zEventSendApplicationSettings.event_severity.valueOf(value));
                break;
            case REMOTE_EVENT_SEVERITY:
                settings.setRemoteEventSeverity(zEventSendApplicationSettings.event_severity.valueOf(value));
                break;
            // The polling interval is passed as the raw number, with no enum mapping.
            case POLLING_INTERVAL:
                settings.setPollingInterval(value);
                break;
        }
    }
}
