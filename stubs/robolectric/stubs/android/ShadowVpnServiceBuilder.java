// Not a stand-in: a Robolectric shadow that lets Android's own VpnService.Builder run on the JVM.
// The String forms of addAddress, addRoute and addDnsServer read the address with libcore's
// InetAddress.parseNumericAddress, which the JVM lacks. Here the address is read with the JVM's
// InetAddress and handed to the Builder's own InetAddress forms; the rest of the Builder is
// Android's, as Robolectric gives it.
package stubs.android;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    /** A numeric IPv4 or IPv6 address; anything else is refused, as Android refuses it. */
    private static InetAddress numeric(String address) {
        // Only a numeric form reaches getByName, which would otherwise look up a host name;
        // Android refuses a name without any look-up.
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
