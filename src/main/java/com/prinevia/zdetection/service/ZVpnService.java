package com.prinevia.zdetection.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.BitTrie;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZVpnSettings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZVpnService extends VpnService {

    // Whether the service is currently running
    public static volatile boolean running = false;

    /**
     * Handed out by onBind, so a client in the same process can reach this instance through
     * LocalBinder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Local binder pattern: the binder returns the enclosing service object itself rather than a
     * proxy.
     */
    public class LocalBinder extends Binder
    {
        public ZVpnService getService()
        {
            return ZVpnService.this;
        }
    }

    /**
     * Returns the same local binder for every intent, whatever its action.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Stays null when establish fails; in that case onCreate stops the service instead of starting
     * a worker.
     */
    private ParcelFileDescriptor vpnInterface = null;
    private PacketWorker worker;

    /**
     * Maps a DNS transaction id to the source port the app sent the query from, so the reply can
     * be addressed back to it. handleRequest writes it and handleResponse reads it, both on the
     * worker thread. Entries are not removed, and a repeated id overwrites the earlier port.
     */
    private SparseIntArray responsePorts = new SparseIntArray();
    private List<String> blacklistedDomains = new ArrayList<>();
    private List<String> whitelistedDomains = new ArrayList<>();
    /**
     * Address rules are held in bit tries keyed by address value and mask, and a lookup returns
     * the stored range object.
     */
    private BitTrie blacklistedAddresses = new BitTrie();
    private BitTrie whitelistedAddresses = new BitTrie();
    private Handler handler;

    /**
     * When true, queries are blocked unless a whitelist entry matches; when false, only blacklist
     * matches are blocked.
     */
    private boolean defaultBlock = false;
    /**
     * Rules already shown to the user; touched only from the worker thread through notifyBlocked.
     */
    private Set<String> notifiedBlocks = new HashSet<>();
    /**
     * Shows at most one toast per distinct rule string, so repeated lookups of a blocked name do
     * not flood the screen. Every default block shares the rule "default" and therefore produces a
     * single toast in total.
     */
    private void notifyBlocked (final String host, final String rule) {
        // only notify on new rules
        if(notifiedBlocks.contains(rule))
            return;

        notifiedBlocks.add(rule);
        // Runs on the worker thread, so the toast is posted to the handler created in onCreate and
        // shown on that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message;
                // The "default" rule gets the block-everything message; a named rule is inserted
                // into the single-block message.
                if(rule == null || rule.equals("default"))
                    message = getString(R.string.network_sinkhole_block_all);
                else
                    message = getString(R.string.network_sinkhole_block_single, rule);
                Toast.makeText(ZVpnService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads every rule before calling establish, so the worker never starts with empty lists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        handler = new Handler();

        Builder builder = new Builder();
        builder.addAddress("10.0.0.2", 32);
        builder.addRoute("1.1.1.1", 32);
        builder.addDnsServer("1.1.1.1");


        ZVpnSettings settings = new ZVpnSettings(getApplicationContext());

        blacklistedDomains.addAll(settings.getBlacklistedDomains());
        whitelistedDomains.addAll(settings.getWhitelistedDomains());

        for (ZVpnSettings.AddressRange range : settings.getBlacklistedAddressess()) {
            // Each range is keyed by its numeric address and mask, and the range object is stored
            // so a match can later be reported as address/mask.
            blacklistedAddresses.insert(range.addressValue, range.maskValue, range);
        }

        for (ZVpnSettings.AddressRange range : settings.getWhitelistedAddressess()) {
            whitelistedAddresses.insert(range.addressValue, range.maskValue, range);
        }

        defaultBlock = settings.isDefaultBlock();

        // establish can throw or return null, for example when VPN permission has not been
        // granted; both cases end in the null check below.
        try {
            vpnInterface = builder
                    .setSession("VPN Service")
                    .setConfigureIntent(null)
                    .establish();
        }
        catch (Exception e1) {
            ZLog.errorException("Error getting vpnInterface", e1);
        }

        if(vpnInterface == null) {
            ZLog.i("ZVpnService", "vpnInterface not able to be created, stopping..");
            stopSelf();
        } else {
            // The worker owns the interface's file descriptor from here on until stopVpn closes
            // it.
            worker = new PacketWorker(vpnInterface.getFileDescriptor());
            worker.start();

            ZLog.i("ZVpnService", "Starting..");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Destroyed by the system or a revoke too, not only through stopVpn: the worker and the
        // interface end here as well.
        if (worker != null) {
            stopVpn();
        }
    }

    /**
     * Stops the worker, closes the tunnel and then stops the service.
     */
    public void stopVpn() {
        try {
            // running is cleared before the interrupt, so that when the worker's read fails, its
            // catch block sees false and does not call stopVpn a second time.
            running = false;
            ZLog.i("ZVpnService", "Stopping..");
            // Interrupting a thread blocked in an interruptible NIO channel closes that channel
            // and makes the call throw, which ends the worker's loop through its IOException
            // handler.
            worker.interrupt();
            vpnInterface.close();
        } catch (Exception e1) {
            ZLog.errorException("Error stopping zVPN", e1);
        }
        stopSelf();
    }

    /**
     * Packet loop for one tunnel descriptor: it reads raw IPv4 packets from the tunnel, forwards
     * DNS payloads upstream, and writes rebuilt IP/UDP packets back into the tunnel.
     */
    private class PacketWorker extends Thread {
        private final FileDescriptor fileDescriptor;
        /**
         * Large enough for any IPv4 packet, whose total length is a 16-bit field.
         */
        private final int bufferSize = 65535;

        PacketWorker(FileDescriptor fileDescriptor) {
            this.fileDescriptor = fileDescriptor;
        }
        /**
         * Handles one packet from the tunnel. Non-UDP packets and UDP packets not aimed at port 53
         * are dropped. A blocked query is answered directly into the tunnel, and any other query
         * has its DNS payload sent upstream with its port remembered.
         */
        private void handleRequest(FileChannel localFileChannel,
                                   FileChannel remoteFileChannel,
                                   ByteBuffer buffer,
                                   DatagramChannel _tunnel) throws IOException {
            buffer.clear();
            int readBytes = localFileChannel.read(buffer);

            // A read of zero or fewer bytes leaves the packet untouched, and the loop moves on to
            // check for a reply.
            if (readBytes > 0) {
                ZLog.i("ZVpnService", "Read " + readBytes + " bytes");
                buffer.flip();

                // Leaves the buffer positioned just past the IP header. A non-IPv4 packet gets
                // protocol 0 and falls into the default case.
                IpHeader ipheader = IpHeader.parse(buffer, null);

                ZLog.i("ZVpnService", "{}", ipheader);

                switch (ipheader.protocol) {
                    case 17:
                        UdpHeader udpheader = UdpHeader.parse(buffer, null);

                        ZLog.i("ZVpnService", "{}", udpheader);

                        if (udpheader.dstPort != 53)
                            return;

                        DnsHeader dnsh = DnsHeader.parse(buffer, null);

                        ZLog.i("ZVpnService", "{}", dnsh);

                        // Only the first question is examined; the decision below is based on that
                        // host alone.
                        DnsQuestion dnsq = DnsQuestion.parse(buffer, null);

                        ZLog.i("ZVpnService", "{}", dnsq);

                        if (dnsq.host != null) {
                            boolean bad = false;
                            String rule = "default";

                            // Default-block mode starts from blocked, and a matching whitelist
                            // entry lifts the block while the rule stays "default".
                            if (defaultBlock)
                                bad = true;

                            if (defaultBlock){
                                for (String host : whitelistedDomains) {
                                    // Suffix match on a label boundary: a rule "example.com"
                                    // matches "example.com" and "a.example.com" but not
                                    // "badexample.com".
                                    if (dnsq.host.equals(host) || dnsq.host.endsWith("." + host)) {
                                        ZLog.w("ZVpnService", "whitelisted host detected, allowing");
                                        bad = false;

                                    }
                                }
                            }
                            else {
                                // If several entries match, the last one in list order becomes the
                                // reported rule.
                                for (String host : blacklistedDomains) {
                                    if (dnsq.host.equals(host) || dnsq.host.endsWith("." + host)) {
                                        ZLog.w("ZVpnService", "blacklisted host detected, blocking");
                                        bad = true;
                                        rule = host;
                                    }
                                }
                            }

                            if (bad) {
                                ZLog.w("ZVpnService", "bad host detected, blocking");

                                ByteBuffer outBuf = ByteBuffer.allocate(bufferSize);

                                // 0x8180 sets the response bit plus recursion desired and
                                // available, with no error. One question and one answer follow,
                                // keeping the query's transaction id so the app accepts the reply.
                                DnsHeader.write(outBuf, dnsh.transactionId, 0x8180, 1, 1, 0, 0);
                                DnsQuestion.write(outBuf, dnsq.host, 1, 1);
                                DnsResource.write(outBuf, dnsq.host, 1, 1, 1, new byte[] {0, 0, 0, 0});

                                // Length of the DNS payload. For host "a.com" the header is 12
                                // bytes, the question is 11 (7 for the name plus 4) and the answer
                                // is 21 (7 + 2 + 2 + 4 + 2 + 4), giving 44.
                                int size = outBuf.position();

                                ZLog.i("ZVpnService", "size:" + size);

                                // 20 bytes of IPv4 header followed by 8 bytes of UDP header.
                                ByteBuffer headerBuf = ByteBuffer.allocate(28);

                                IpHeader.write(
                                        headerBuf,
                                        new InetSocketAddress("1.1.1.1", 53),
                                        new InetSocketAddress("10.0.0.2", udpheader.srcPort),
                                        17,
                                        size + 8);

                                UdpHeader.write(
                                        headerBuf,
                                        new InetSocketAddress("1.1.1.1", 53),
                                        new InetSocketAddress("10.0.0.2", udpheader.srcPort),
                                        size);

                                // Both buffers are flipped so they can be parsed back for logging
                                // from position 0.
                                headerBuf.flip();
                                outBuf.flip();

                                ZLog.i("ZVpnService inject", "{}", IpHeader.parse(headerBuf, null));
                                ZLog.i("ZVpnService inject", "{}", UdpHeader.parse(headerBuf, null));
                                ZLog.i("ZVpnService inject", "{}", DnsHeader.parse(outBuf, null));
                                DnsQuestion injectedQuestion = DnsQuestion.parse(outBuf, null);
                                ZLog.i("ZVpnService inject", "{}", injectedQuestion);
                                ZLog.i("ZVpnService inject", "{}", DnsResource.parse(outBuf, null));

                                // The second flip restores the full range only because the logging
                                // parses consumed each buffer exactly up to its limit.
                                headerBuf.flip();
                                outBuf.flip();

                                // Gather write: the header buffer and the DNS payload go out as
                                // one packet on the tunnel.
                                long outBytes = remoteFileChannel.write(new ByteBuffer[] {headerBuf, outBuf});

                                ZLog.i("ZVpnService", "written2: " + outBytes);

                                notifyBlocked(injectedQuestion.host, rule);

                                return;
                            }
                        }

                        // Remembers where to send the upstream reply. handleResponse finds it by
                        // the same transaction id.
                        responsePorts.put(dnsh.transactionId, udpheader.srcPort);

                        // Rewinds and re-parses the IP and UDP headers only to move the position
                        // to the start of the DNS payload, so just the DNS message is sent on the
                        // UDP channel.
                        buffer.rewind();

                        IpHeader.parse(buffer, null);
                        UdpHeader.parse(buffer, null);

                        long outBytes = _tunnel.write(buffer);

                        ZLog.i("ZVpnService", "written1: " + outBytes);

                        break;

                    default:
                        break;
                }
            }
        }

        private void handleResponse(FileChannel localFileChannel,
                                    ByteBuffer buffer,
                                    DatagramChannel _tunnel) throws IOException{
            buffer.clear();
            // The channel is non-blocking, so this returns 0 when no datagram is waiting, and the
            // loop goes back to reading the tunnel.
            int readBytes = _tunnel.read(buffer);

            if (readBytes > 0) {
                ZLog.i("ZVpnService", "read2: " + readBytes);
                buffer.flip();

                DnsHeader dnsh = DnsHeader.parse(buffer, null);

                ZLog.i("ZVpnService response", dnsh.toString());

                List<DnsQuestion> dnsQuestions = new ArrayList<>();

                List<DnsResource> dnsResources = new ArrayList<>();

                String host = null;

                // When there are several questions, host ends up as the last question's name; it
                // stays null when there are none.
                for (int i = 0; i < dnsh.numQuestions; i++) {
                    DnsQuestion dnsq = DnsQuestion.parse(buffer, null);
                    ZLog.i("ZVpnService response", "{}", dnsq);
                    dnsQuestions.add(dnsq);
                    host = dnsq.host;
                }

                // Authority and additional records are not parsed, since only answer addresses are
                // checked.
                for (int i = 0; i < dnsh.numAnswers; i++) {
                    DnsResource dnsResource = DnsResource.parse(buffer, null);
                    ZLog.i("ZVpnService response", "{}", dnsResource);
                    dnsResources.add(dnsResource);
                }

                boolean bad = false;

                String rule = "default";

                // The whitelist-only mode applies only when default blocking is on and both domain
                // lists are empty. Then the reply is blocked unless some answer address lies in a
                // whitelisted range. Every other combination falls through to the blacklist check.
                if(defaultBlock && whitelistedDomains.isEmpty() && blacklistedDomains.isEmpty()) {
                    bad = true;

                    for(final DnsResource r : dnsResources) {
                        // addressValue gives 0 for any record that is not an IN/A record.
                        ZVpnSettings.AddressRange ip = whitelistedAddresses.find(r.addressValue());

                        if(ip != null) {
                            bad = false;
                        }

                    }
                }
                else {
                    for (final DnsResource r : dnsResources) {
                        final ZVpnSettings.AddressRange ip = blacklistedAddresses.find(r.addressValue());

                        if (ip != null) {
                            bad = true;
                            // The last matching answer decides the reported rule, as address/mask.
                            rule = ip.address + "/" + ip.mask;
                        }
                    }
                }

                // Resets the position to 0 so the forwarding branch sends the reply from its first
                // byte.
                buffer.rewind();

                // SparseIntArray returns 0 for an unknown key, so a reply with an unrecorded id is
                // addressed to port 0.
                int responsePort = responsePorts.get(dnsh.transactionId);

                ZLog.i("ZVpnService", "response dns header: " + dnsh);
                ZLog.i("ZVpnService", "response port: " + responsePort);

                if (bad) {
                    ZLog.w("ZVpnService", "bad address detected, blocking");

                    ByteBuffer outBuf = ByteBuffer.allocate(bufferSize);

                    // Built the same way as the blocked reply in handleRequest, but with the host
                    // taken from the reply's questions and the port from responsePorts.
                    DnsHeader.write(outBuf, dnsh.transactionId, 0x8180, 1, 1, 0, 0);
                    DnsQuestion.write(outBuf, host, 1, 1);
                    DnsResource.write(outBuf, host, 1, 1, 1, new byte[] {0, 0, 0, 0});

                    int size = outBuf.position();

                    ZLog.i("ZVpnService", "size:" + size);

                    ByteBuffer headerBuf = ByteBuffer.allocate(28);

                    IpHeader.write(
                            headerBuf,
                            new InetSocketAddress("1.1.1.1", 53),
                            new InetSocketAddress("10.0.0.2", responsePort),
                            17,
                            size + 8);

                    UdpHeader.write(
                            headerBuf,
                            new InetSocketAddress("1.1.1.1", 53),
                            new InetSocketAddress("10.0.0.2", responsePort),
                            size);

                    headerBuf.flip();
                    outBuf.flip();

                    ZLog.i("ZVpnService inject", "{}", IpHeader.parse(headerBuf, null));
                    ZLog.i("ZVpnService inject", "{}", UdpHeader.parse(headerBuf, null));
                    ZLog.i("ZVpnService inject", "{}", DnsHeader.parse(outBuf, null));
                    ZLog.i("ZVpnService inject", "{}", DnsQuestion.parse(outBuf, null));
                    ZLog.i("ZVpnService inject", "{}", DnsResource.parse(outBuf, null));

                    headerBuf.flip();
                    outBuf.flip();

                    long outBytes = localFileChannel.write(new ByteBuffer[] {headerBuf, outBuf});

                    ZLog.i("ZVpnService", "written2: " + outBytes);

                    notifyBlocked(host, rule);
                }
                else {
                    // The reply is forwarded unchanged; only new headers are built around its
                    // readBytes-long payload.
                    ByteBuffer headerBuf = ByteBuffer.allocate(28);

                    IpHeader.write(
                            headerBuf,
                            new InetSocketAddress("1.1.1.1", 53),
                            new InetSocketAddress("10.0.0.2", responsePort),
                            17,
                            readBytes + 8);

                    UdpHeader.write(
                            headerBuf,
                            new InetSocketAddress("1.1.1.1", 53),
                            new InetSocketAddress("10.0.0.2", responsePort),
                            readBytes);

                    headerBuf.flip();

                    // buffer was rewound above and its limit is still readBytes, so exactly the
                    // upstream payload follows the headers.
                    long outBytes = localFileChannel.write(new ByteBuffer[] {headerBuf, buffer});

                    ZLog.i("ZVpnService", "written2: " + outBytes);
                }
            }
        }

        @Override
        public void run() {
            // Two channels share the one tunnel descriptor: the input one reads packets from apps,
            // and the output one injects replies. Both handlers write through the output channel.
            FileChannel localFileChannel = new FileInputStream(fileDescriptor).getChannel();
            FileChannel remoteFileChannel = new FileOutputStream(fileDescriptor).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

            ZLog.i("ZVpnService", "Starting worker..");

            try (final DatagramChannel _tunnel = DatagramChannel.open();
                 final Selector selector = Selector.open()) {
                // Non-blocking mode lets handleResponse return at once when no reply is pending,
                // so the loop can go back to the tunnel.
                _tunnel.configureBlocking(false);
                // The upstream DNS server ("host:port") is a setting; Google's public DNS by default.
                String[] upstream = UrlStore.getUrl("DNS_SERVER", "8.8.8.8:53").split(":");
                // The setting is "host:port" split on the first colon. Connecting fixes the peer,
                // so write and read need no address.
                _tunnel.connect(new InetSocketAddress(upstream[0], Integer.parseInt(upstream[1])));

                _tunnel.register(selector, SelectionKey.OP_READ);

                // Each pass handles one tunnel read and one reply read. A malformed packet only
                // skips that step: underflow comes from a packet shorter than the parser expects,
                // and IllegalArgumentException from a header length beyond the buffer limit.
                while (!Thread.interrupted()) {
                    try {
                        handleRequest(localFileChannel, remoteFileChannel, buffer, _tunnel);
                    } catch (BufferUnderflowException | IllegalArgumentException e) {
                        ZLog.w("ZVpnService", "Dropping malformed request packet");
                    }
                    try {
                        handleResponse(remoteFileChannel, buffer, _tunnel);
                    } catch (BufferUnderflowException | IllegalArgumentException e) {
                        ZLog.w("ZVpnService", "Dropping malformed response packet");
                    }
                }

                Thread.sleep(100);
            }

            catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // An I/O error ends the worker while the service still counts as running; it is
                // stopped then, so DNS no longer goes into an interface that nothing reads.
                if (running) {
                    stopVpn();
                }
            }
        }
    }

    /**
     * Mutable view of an IPv4 header; parse fills the fields, and write emits a fresh 20-byte
     * header without options.
     */
    private static class IpHeader {
        int version;

        int headerLength;
        int typeOfService;
        int length;
        int id;
        int flags;
        int fragmentOffset;
        int ttl;
        int protocol;
        int checksum;

        byte[] src;
        byte[] dst;

        /**
         * Expects the header to start at buffer offset 0, because the final position call is
         * absolute. Reuses msg and its address arrays when given.
         */
        public static IpHeader parse(ByteBuffer rawbuffer, IpHeader msg) {
            if (msg == null)
                msg = new IpHeader();

            byte verByte = rawbuffer.get();

            // Version is the high nibble of the first byte.
            msg.version = (verByte >> 4) & 0xFF;

            // Returns after one byte with only the version set; protocol stays 0.
            if (msg.version != 4) {
                ZLog.i("ipheader", "not ipv4 : " + verByte + " : " + msg.version);
                return msg;
            }

            // The low nibble counts 32-bit words, so 0x45 gives 5 × 4 = 20 bytes.
            msg.headerLength = (verByte & 0xF) * 4;
            msg.typeOfService = rawbuffer.get() & 0xFF;
            msg.length = rawbuffer.getShort() & 0xFFFF;
            msg.id = rawbuffer.getShort() & 0xFFFF;

            int temp = rawbuffer.getShort() & 0xFFFF;

            // The top 3 bits are the flags and the low 13 bits the fragment offset.
            msg.flags = temp >> 13;
            msg.fragmentOffset = temp & 0x1FFF;
            msg.ttl = rawbuffer.get() & 0xFF;
            msg.protocol = rawbuffer.get() & 0xFF;
            msg.checksum = rawbuffer.getShort() & 0xFFFF;

            if (msg.src == null || msg.src.length != 4)
                msg.src = new byte[4];

            if (msg.dst == null || msg.dst.length != 4)
                msg.dst = new byte[4];

            msg.src[0] = rawbuffer.get();
            msg.src[1] = rawbuffer.get();
            msg.src[2] = rawbuffer.get();
            msg.src[3] = rawbuffer.get();

            msg.dst[0] = rawbuffer.get();
            msg.dst[1] = rawbuffer.get();
            msg.dst[2] = rawbuffer.get();
            msg.dst[3] = rawbuffer.get();

            // Skips any options, so the caller reads the next header from here.
            rawbuffer.position(msg.headerLength);

            return msg;
        }

        /**
         * Standard IPv4 header checksum: the ones' complement of the ones' complement sum of the
         * ten 16-bit words. The checksum field must already be zero, which write ensures.
         */
        private static void computeChecksum(ByteBuffer buffer) {
            int temp;
            int sum;

            buffer.position(0);

            sum = 0;

            int len = 20; // ip header is 20 bytes

            while (len > 0) {
                temp = 0xFFFF & buffer.getShort();
                sum += temp;

                len -= 2;
            }

            // Folds carries back in. For example, 0x23456 becomes 0x3456 + 0x2 = 0x3458, and the
            // stored value is then ~0x3458, which is 0xCBA7.
            while ((temp = (sum >> 16)) > 0) {
                sum = (sum & 0xFFFF) + temp;
            }

            // The absolute put leaves the position at 20, right where the UDP header is appended
            // next.
            buffer.putShort(10, (short) (~sum));
        }

        /**
         * length is everything after the IP header, so the total-length field is 20 + length. The
         * buffer must start the header at offset 0, because computeChecksum rewinds to 0.
         */
        public static void write(ByteBuffer buffer,
                                 InetSocketAddress sourceAddress,
                                 InetSocketAddress destinationAddress,
                                 int protocol, int length) {
            byte[] sourceRawIP = sourceAddress.getAddress().getAddress();
            byte[] destinationRawIP = destinationAddress.getAddress().getAddress();

            buffer.put((byte) 0x45); // version & IHL
            buffer.put((byte) 0); // dscp & ecn
            buffer.putShort((short) (20 + length)); // total length
            buffer.putShort((short) 0); // identification
            buffer.putShort((short) 0); // flags & fragment offset
            buffer.put((byte) 100); // ttl
            buffer.put((byte) protocol); // protocol
            buffer.putShort((short) 0); // checksum

            // The address bytes are only written when both addresses are IPv4.
            if(sourceRawIP.length == 4 && destinationRawIP.length == 4) {
                for (byte b : sourceRawIP)
                    buffer.put(b);

                for (byte b : destinationRawIP)
                    buffer.put(b);
            }

            computeChecksum(buffer);

        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("IP{");
            sb.append("version=").append(version);
            sb.append(", headerLength=").append(headerLength);
            sb.append(", typeOfService=").append(typeOfService);
            sb.append(", length=").append(length);
            sb.append(", id=").append(id);
            sb.append(", flags=").append(flags);
            sb.append(", fragmentOffset=").append(fragmentOffset);
            sb.append(", ttl=").append(ttl);
            sb.append(", protocol=").append(protocol);
            sb.append(", checksum=").append(checksum);
            sb.append(", src=").append(Arrays.toString(src));
            sb.append(", dst=").append(Arrays.toString(dst));
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * The 8-byte UDP header: source port, destination port, length and checksum, each 16 bits.
     */
    private static class UdpHeader {
        int srcPort;
        int dstPort;

        int length;
        int checksum; // optional

        /**
         * Masks with 0xFFFF so ports above 32767 read as positive values.
         */
        public static UdpHeader parse(ByteBuffer rawBuffer, UdpHeader msg) {
            if (msg == null)
                msg = new UdpHeader();

            msg.srcPort = rawBuffer.getShort() & 0xFFFF;
            msg.dstPort = rawBuffer.getShort() & 0xFFFF;

            msg.length = rawBuffer.getShort() & 0xFFFF;
            msg.checksum = rawBuffer.getShort() & 0xFFFF;

            return msg;
        }

        /**
         * length is the payload size, and the header's length field adds its own 8 bytes. A zero
         * checksum means none is given, which UDP over IPv4 allows.
         */
        public static void write(ByteBuffer buffer, InetSocketAddress sourceAddress, InetSocketAddress destinationAddress, int length) {
            buffer.putShort((short) sourceAddress.getPort());
            buffer.putShort((short) destinationAddress.getPort());
            buffer.putShort((short) (8 + length)); // udp length
            buffer.putShort((short) 0); // optional checksum
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("UDP{");
            sb.append("srcPort=").append(srcPort);
            sb.append(", dstPort=").append(dstPort);
            sb.append(", length=").append(length);
            sb.append(", checksum=").append(checksum);
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * The 12-byte DNS header: an id, flags and four section counts, each 16 bits.
     */
    private static class DnsHeader {
        int transactionId;
        int flags;
        int numQuestions;
        int numAnswers;
        int numAuthorities;
        int numAdditional;

        public static DnsHeader parse(ByteBuffer rawBuffer, DnsHeader msg) {
            if(msg == null)
                msg = new DnsHeader();

            msg.transactionId = rawBuffer.getShort() & 0xFFFF;
            msg.flags = rawBuffer.getShort() & 0xFFFF;
            msg.numQuestions = rawBuffer.getShort() & 0xFFFF;
            msg.numAnswers = rawBuffer.getShort() & 0xFFFF;
            msg.numAuthorities = rawBuffer.getShort() & 0xFFFF;
            msg.numAdditional = rawBuffer.getShort() & 0xFFFF;

            return msg;
        }

        /**
         * Values are truncated to 16 bits.
         */
        public static void write(ByteBuffer buffer, int transactionID, int flags, int numQuestions,
                                 int numAnswers, int numAuthorities, int numAdditional) {
            buffer.putShort((short) transactionID);
            buffer.putShort((short) flags);
            buffer.putShort((short) numQuestions);
            buffer.putShort((short) numAnswers);
            buffer.putShort((short) numAuthorities);
            buffer.putShort((short) numAdditional);
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("DNSHeader{");
            sb.append("TID=").append(transactionId);
            sb.append(", Flags=").append(flags);
            sb.append(", NumQuestions=").append(numQuestions);
            sb.append(", NumAnswers=").append(numAnswers);
            sb.append(", NumAuthorities=").append(numAuthorities);
            sb.append(", NumAdditional=").append(numAdditional);
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * A DNS question: a name as a sequence of length-prefixed labels, followed by a 16-bit type
     * and a 16-bit class.
     */
    private static class DnsQuestion {
        String host;
        int type;
        int cls;

        public static DnsQuestion parse(ByteBuffer buffer, DnsQuestion msg) {

            if(msg == null)
                msg = new DnsQuestion();

            msg.host = "";
            int b = 1;

            while(b > 0) {
                b = buffer.get() & 0xFF;

                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < b; i++) {
                    sb.append((char) buffer.get());
                }

                if(sb.toString().length() > 0) {
                    if(msg.host.length() > 0)
                        msg.host += ".";

                    msg.host += sb.toString();
                }
            }

            // Type and class are read without masking, so values above 32767 come out negative.
            msg.type = buffer.getShort();
            msg.cls = buffer.getShort();

            return msg;
        }

        /**
         * Inverse of parse: "a.com" is written as 01 'a' 03 'c' 'o' 'm' 00, followed by type and
         * class. Labels use the platform's default charset.
         */
        public static void write(ByteBuffer buffer, String host, int type, int cls) {
            String[] parts = host.split("\\.");

            for(String part : parts) {
                buffer.put((byte) part.length());
                buffer.put(part.getBytes());
            }

            buffer.put((byte) 0x00);

            buffer.putShort((short) type);
            buffer.putShort((short) cls);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DNSQuestion{");
            sb.append("host='").append(host).append('\'');
            sb.append(", type=").append(type);
            sb.append(", cls=").append(cls);
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * A DNS resource record: a name, type, class, TTL and length-prefixed data. Only IN/A data is
     * turned into an address.
     */
    private static class DnsResource {
        String host;
        int type;
        int cls;
        int ttl;
        int rdLength;
        byte[] rdData;

        private long addressValue() {

            long address = 0;
            if(cls == 1 && type == 1) {
                for(int i = 0; i < rdLength; i++) {
                    address <<= 8;
                    address |= ((int) rdData[i] & 0xFF);
                }
            }

            return address;
        }
        /**
         * The name is kept only for logging. A dot is appended after every label, including the
         * empty terminating one, so labels a and com give "a.com..".
         */
        public static DnsResource parse(ByteBuffer buffer, DnsResource msg) {
            if(msg == null)
                msg = new DnsResource();

            int b = 1;

            StringBuilder host = new StringBuilder();

            while(b > 0) {
                b = buffer.get() & 0xFF;

                // A byte above 128 starts a two-byte compression pointer. Its second byte is
                // skipped and the name ends there, without following the pointer to its target.
                if(b > 128) {
                    buffer.get();
                    b = 0;
                    continue;
                }

                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < b; i++) {
                    sb.append((char) buffer.get());
                }

                host.append(sb);
                host.append(".");
            }

            msg.host =  host.toString();
            msg.type = buffer.getShort() & 0xFFFF;
            msg.cls = buffer.getShort() & 0xFFFF;
            msg.ttl = buffer.getInt();
            msg.rdLength = buffer.getShort() & 0xFFFF;
            // rdData is sized from the declared length, so a record claiming more bytes than
            // remain makes the get below underflow.
            msg.rdData = new byte[msg.rdLength];

            buffer.get(msg.rdData);

            return msg;
        }

        /**
         * Writes the name as uncompressed labels, like DnsQuestion.write, then type, class, TTL,
         * data length and data.
         */
        public static void write(ByteBuffer buffer, String host, int type, int cls, int ttl, byte[] rdData) {
            String[] parts = host.split("\\.");

            for(String part : parts) {
                buffer.put((byte) part.length());
                buffer.put(part.getBytes());
            }

            buffer.put((byte) 0x00);

            buffer.putShort((short) type);
            buffer.putShort((short) cls);
            buffer.putInt(ttl);
            buffer.putShort((short) rdData.length);
            buffer.put(rdData);
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("DNSResource{");
            sb.append("host='").append(host).append('\'');
            sb.append(", type=").append(type);
            sb.append(", cls=").append(cls);
            sb.append(", ttl=").append(ttl);
            sb.append(", rdlength=").append(rdLength);
            sb.append(", rddata=").append(Arrays.toString(rdData));
            sb.append('}');

            return sb.toString();
        }
    }
}
