package com.prinevia.zdetection;

import static org.junit.Assert.assertEquals;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ThreatResponseEntryTest {
    @Test
    public void jsonRoundTripKeepsTypeSeverityAndLanguageStrings() throws Exception {
        // Built from the protobuf enum's number, and read back as the enum.
        ThreatResponseEntry entry = new ThreatResponseEntry(ZipsZcloud.threat_type.SSL_STRIP.getNumber());
        entry.setSeverity(ThreatSeverity.HIDDEN);
        entry.setLangStrings("ENG", "Stripped connection", "https://example.test/more", "Disconnect");

        // Passing through a string means only what toJson writes survives.
        ThreatResponseEntry read = new ThreatResponseEntry(new JSONObject(entry.toJson().toString()));

        // Type, severity and all three ENG strings must come back unchanged.
        assertEquals(ZipsZcloud.threat_type.SSL_STRIP, read.threatType);
        assertEquals(ThreatSeverity.HIDDEN, read.getSeverity());
        assertEquals("Stripped connection", read.getText());
        assertEquals("https://example.test/more", read.getMoreInfoLink());
        assertEquals("Disconnect", read.getButtonLabel());
    }
}
