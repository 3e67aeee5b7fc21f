package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.android.ShadowVpnServiceBuilder;
import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;
import stubs.servers.DnsServer;

/**
 * The DNS sinkhole, from the engine's NETWORK_SINKHOLE response to the answers the device's apps
 * get. There is no TUN device here: each DNS packet the apps send is handed, as the bytes the
 * service would read from its interface, to the packet worker's own request and response steps,
 * with a file in place of the interface and a DNS stand-in in place of the server the service
 * forwards to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ZVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DnsServer dns;
    private ServiceController<ZVpnService> sinkhole;
    private Path dir;
    /** Where the worker writes what goes back to the apps, as it writes to its interface. */
    private FileChannel toApps;
    private int readUpTo;

    @Before
    public void startSdk() throws IOException {
        ShadowZcloud.reset();
        ShadowZips.reset();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
        // Clears earlier starts, so getNextStartedService() returns the one the sinkhole response
        // causes.
        shadowOf(app).clearStartedServices();
        dns = DnsServer.start();
        // The worker's channel connects to this address, so forwarded queries reach the local DNS
        // server.
        UrlStore.setUrl("DNS_SERVER", "127.0.0.1:" + dns.getAddress().getPort());
        dir = Files.createTempDirectory("tun");
        toApps = FileChannel.open(dir.resolve("out"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    @After
    public void shutdown() throws IOException {
        if (sinkhole != null) {
            sinkhole.destroy();
        }
        ZDetection.shutdownZIAPEngine();
        shadowOf(Looper.getMainLooper()).idle();
        dns.close();
        toApps.close();
        // Files.delete() needs an empty directory, so the files go first.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        Files.delete(dir);
    }

    @Test
    public void sinkholeAnswersBlockedNamesAndAddressesWithZerosAndForwardsTheRest() throws Exception {
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandId("sinkhole-1")
                        .setCommandType(ZipsProto.CommandType.ZIPS_COMMAND)
                        .setZipsCommandName(ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS))
                .setZipsCommand(ZipsZcloud.zIPSCommand.newBuilder()
                        .setSinkholeSettings(ZipsZcloud.SinkholeSettings.newBuilder()
                                .addBlacklistedDomains("ads.example.com")
                                .addBlacklistedAddresses(ZipsZcloud.SinkholeSettings.AddressRange.newBuilder()
                                        .setAddress("203.0.113.0").setMask(24))))
                .build().toByteArray());
        // An attack report whose responses include NETWORK_SINKHOLE is what starts ZVpnService.
        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                                .setThreatType(ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN)
                                .setThreatUuid("uuid-sinkhole-1")
                                .setAttackTime(1700000000000L)
                                .setAttackInformation(ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                                        .addResponses(ZipsZcloud.response_type.NETWORK_SINKHOLE))))
                .build().toByteArray());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ZVpnService.class.getName(), started.getComponent().getClassName());
        sinkhole = Robolectric.buildService(ZVpnService.class, started).create();
        try (Worker worker = new Worker(sinkhole.get())) {
            // A blocked name is answered during the request step itself. The reply comes from the
            // DNS server's address with the ports swapped, so no response step is needed.
            worker.request(query(40001, 0x1001, "ads.example.com"));
            assertEquals("1.1.1.1:53 > 10.0.0.2:40001 id=1001 answer=0.0.0.0", nextReply());
            assertEquals(app.getString(com.prinevia.zdetection.R.string.network_sinkhole_block_single, "ads.example.com"), toast());

            worker.request(query(40002, 0x1002, "www.example.org"));
            // An allowed name is forwarded, and its answer only comes back through the response
            // step.
            worker.awaitResponse();
            assertEquals("1.1.1.1:53 > 10.0.0.2:40002 id=1002 answer=198.51.100.80", nextReply());

            worker.request(query(40003, 0x1003, "tracker.example.net"));
            worker.awaitResponse();
            // This name is forwarded too, but the toast names the blocked range, so the block
            // comes from the address in the answer.
            assertEquals("1.1.1.1:53 > 10.0.0.2:40003 id=1003 answer=0.0.0.0", nextReply());
            assertEquals(app.getString(com.prinevia.zdetection.R.string.network_sinkhole_block_single, "203.0.113.0/24"), toast());
        }
    }

    @Test
    public void anInterfaceErrorStopsTheServiceAndDestroyEndsTheWorker() throws Exception {
        sinkhole = Robolectric.buildService(ZVpnService.class).create();
        ZVpnService service = sinkhole.get();
        // An empty FileDescriptor is not an open interface. Running the worker on it fails, and
        // that failure must clear running.
        packetWorker(service, new FileDescriptor()).run();
        assertFalse(ZVpnService.running);

        ParcelFileDescriptor tun = ParcelFileDescriptor.open(Files.createTempFile(dir, "tun", "").toFile(), ParcelFileDescriptor.MODE_READ_WRITE);
        Thread worker = packetWorker(service, tun.getFileDescriptor());
        // With these fields set, destroy() closes this interface and ends this worker.
        ReflectionHelpers.setField(service, "vpnInterface", tun);
        ReflectionHelpers.setField(service, "worker", worker);
        worker.start();
        sinkhole.destroy();
        // Already destroyed, so shutdown() must not destroy it again.
        sinkhole = null;
        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    /** The service's packet worker on the interface's descriptor, as the service makes it. */
    private static Thread packetWorker(ZVpnService service, FileDescriptor tun) throws Exception {
        Constructor<?> constructor = Class.forName(ZVpnService.class.getName() + "$PacketWorker")
                .getDeclaredConstructor(ZVpnService.class, FileDescriptor.class);
        constructor.setAccessible(true);
        return (Thread) constructor.newInstance(service, tun);
    }

    /**
     * The service's packet worker, driven one packet at a time through the steps its loop runs:
     * handleRequest for each packet read from the interface, handleResponse for each answer from
     * the DNS server. The channel goes, as the worker's loop connects it, to the upstream that the
     * DNS_SERVER setting names: here the stand-in.
     */
    private final class Worker implements AutoCloseable {
        private final Object worker;
        private final Method handleRequest;
        private final Method handleResponse;
        private final DatagramChannel tunnel;
        /**
         * 65535 is the largest IPv4 total length, so any packet fits.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(65535);

        Worker(ZVpnService service) throws Exception {
            Class<?> type = Class.forName(ZVpnService.class.getName() + "$PacketWorker");
            Constructor<?> constructor = type.getDeclaredConstructor(ZVpnService.class, FileDescriptor.class);
            constructor.setAccessible(true);
            // The descriptor is never read, because the steps are given their channels directly.
            worker = constructor.newInstance(service, new FileDescriptor());
            handleRequest = type.getDeclaredMethod("handleRequest", FileChannel.class, FileChannel.class, ByteBuffer.class, DatagramChannel.class);
            handleRequest.setAccessible(true);
            handleResponse = type.getDeclaredMethod("handleResponse", FileChannel.class, ByteBuffer.class, DatagramChannel.class);
            handleResponse.setAccessible(true);
            tunnel = DatagramChannel.open();
            // Non-blocking, so a response step with nothing received returns rather than waiting,
            // and awaitResponse can poll.
            tunnel.configureBlocking(false);
            String[] upstream = UrlStore.getUrl("DNS_SERVER", null).split(":");
            tunnel.connect(new InetSocketAddress(upstream[0], Integer.parseInt(upstream[1])));
        }

        /** One packet read from the interface. */
        void request(byte[] packet) throws Exception {
            // Each packet gets its own file, so the request step reads exactly that packet from
            // its start.
            Path file = Files.createTempFile(dir, "packet", "");
            Files.write(file, packet);
            try (FileChannel fromApps = FileChannel.open(file, StandardOpenOption.READ)) {
                invoke(handleRequest, fromApps, toApps, buffer, tunnel);
            }
        }

        /** Runs the response step, as the worker's loop does, until an answer has gone back. */
        void awaitResponse() throws Exception {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // An answer is detected by the output file growing.
            long before = toApps.size();
            while (toApps.size() == before && System.nanoTime() < deadline) {
                invoke(handleResponse, toApps, buffer, tunnel);
                Thread.sleep(5);
            }
        }

        @Override
        public void close() throws IOException {
            tunnel.close();
        }

        private void invoke(Method step, Object... arguments) throws Exception {
            try {
                step.invoke(worker, arguments);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective call, so the step's own exception fails the test.
                throw (Exception) e.getCause();
            }
        }
    }

    /** An app's A query for the name, from 10.0.0.2 to the VPN's DNS server 1.1.1.1. */
    private static byte[] query(int sourcePort, int id, String name) {
        ByteBuffer dnsQuery = ByteBuffer.allocate(512);
        // DNS header: the id, flags 0x0100 (recursion desired), one question, and no answer,
        // authority or additional records.
        dnsQuery.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (String label : name.split("\\.")) {
            dnsQuery.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The root label ends the name. QTYPE 1 is A and QCLASS 1 is IN.
        dnsQuery.put((byte) 0).putShort((short) 1).putShort((short) 1);
        int dnsLength = dnsQuery.position();

        // 28 bytes are the 20-byte IPv4 header plus the 8-byte UDP header in front of the DNS
        // message.
        ByteBuffer packet = ByteBuffer.allocate(28 + dnsLength);
        // 0x45 is IPv4 with a 5-word (20-byte) header. 0x4000 sets don't-fragment, the TTL is 64,
        // and protocol 17 is UDP. The checksum is 0 until it is computed below. The IP id reuses
        // the DNS id.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dnsLength)).putShort((short) id).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 17).putShort((short) 0).put(new byte[]{10, 0, 0, 2}).put(new byte[]{1, 1, 1, 1});
        // IPv4 header checksum: the one's-complement sum of the ten 16-bit header words, computed
        // while the checksum field is still 0. The carry is folded back, and the complement is
        // stored at offset 10.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += packet.getShort(i) & 0xFFFF;
        }
        sum = (sum & 0xFFFF) + (sum >> 16);
        packet.putShort(10, (short) ~sum);
        // A UDP checksum of 0 means none, which IPv4 allows.
        packet.putShort((short) sourcePort).putShort((short) 53).putShort((short) (8 + dnsLength)).putShort((short) 0);
        packet.put(dnsQuery.array(), 0, dnsLength);
        return packet.array();
    }

    /**
     * The next packet written back to the apps: its addresses, the DNS id and the first answer's
     * address.
     */
    private String nextReply() throws IOException {
        byte[] written = Files.readAllBytes(dir.resolve("out"));
        // Offsets in the slice are relative to this packet. readUpTo moves past its total length,
        // so successive calls read successive replies.
        ByteBuffer packet = ByteBuffer.wrap(written, readUpTo, written.length - readUpTo).slice();
        int length = packet.getShort(2) & 0xFFFF;
        packet.limit(length);
        readUpTo += length;
        String from = address(packet, 12, 4);
        String to = address(packet, 16, 4);
        packet.position(20);
        int sourcePort = packet.getShort() & 0xFFFF;
        int destinationPort = packet.getShort() & 0xFFFF;
        // DNS fields sit behind a 20-byte IP header and an 8-byte UDP header: the id at 28, the
        // question count at 32, the answer count at 34, and the questions from 40.
        int id = packet.getShort(28) & 0xFFFF;
        int questions = packet.getShort(32) & 0xFFFF;
        int answers = packet.getShort(34) & 0xFFFF;
        packet.position(40);
        for (int i = 0; i < questions; i++) {
            skipName(packet);
            // Skips QTYPE and QCLASS.
            packet.position(packet.position() + 4);
        }
        String answer = "none";
        if (answers > 0) {
            skipName(packet);
            // Skips the answer's TYPE, CLASS and TTL (2 + 2 + 4 bytes) to reach RDLENGTH.
            packet.position(packet.position() + 8);
            int rdLength = packet.getShort() & 0xFFFF;
            // A 4-byte A record prints as IPv4.
            answer = address(packet, packet.position(), rdLength);
        }
        return from + ":" + sourcePort + " > " + to + ":" + destinationPort + " id=" + Integer.toHexString(id) + " answer=" + answer;
    }

    private static String address(ByteBuffer packet, int at, int length) throws IOException {
        byte[] address = new byte[length];
        for (int i = 0; i < length; i++) {
            address[i] = packet.get(at + i);
        }
        return InetAddress.getByAddress(address).getHostAddress();
    }

    private static void skipName(ByteBuffer packet) {
        for (int length = packet.get() & 0xFF; length > 0; length = packet.get() & 0xFF) {
            // A compression pointer is two bytes and ends the name.
            if ((length & 0xC0) == 0xC0) {
                packet.get();
                return;
            }
            packet.position(packet.position() + length);
        }
    }

    /** The text of the last toast, shown on the main thread. */
    private static String toast() {
        // Toasts are shown on the main thread, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
