// Stands in for the DNS server that the SDK's DNS sinkhole (service.ZVpnService) passes the queries
// it lets through to (the public resolver 8.8.8.8 on a device): a UDP DNS server on this machine,
// 127.0.0.1 on a free port, that answers A queries from stubs/servers/dns/hosts.txt.
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each query (one question, RFC 1035) gets one answer with the query's id and question: an A query
 * for a listed name gets its address (TTL 60, the name given as a pointer to the question), an A
 * query for another name NXDOMAIN, any other type of query NOTIMP. A datagram that is no query is
 * dropped.
 */
public final class DnsServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, byte[]> addresses = new HashMap<>();

    private DnsServer() throws IOException {
        for (String line : Files.readAllLines(new File(LocalServer.DIR, "dns/hosts.txt").toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#")) {
                addresses.put(fields[0].toLowerCase(Locale.US), InetAddress.getByName(fields[1]).getAddress());
            }
        }
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts the server; it answers until closed. */
    public static DnsServer start() throws IOException {
        final DnsServer server = new DnsServer();
        Thread thread = new Thread(server::serve, "DnsServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException | RuntimeException e) {
                // an unreadable datagram: dropped
            }
        }
    }

    private byte[] answer(ByteBuffer query) {
        int id = query.getShort() & 0xFFFF;
        int flags = query.getShort() & 0xFFFF;
        int questions = query.getShort() & 0xFFFF;
        if ((flags & 0x8000) != 0 || questions != 1) {
            return null;
        }
        query.position(12);
        StringBuilder name = new StringBuilder();
        for (int length = query.get() & 0xFF; length > 0; length = query.get() & 0xFF) {
            byte[] label = new byte[length];
            query.get(label);
            name.append(name.length() > 0 ? "." : "").append(new String(label, StandardCharsets.US_ASCII));
        }
        int type = query.getShort() & 0xFFFF;
        query.getShort(); // class
        int questionEnd = query.position();

        byte[] address = addresses.get(name.toString().toLowerCase(Locale.US));
        // Unlike a public resolver, which looks up any name and answers every record type, this
        // answers only A queries for names in hosts.txt: any other type gets NOTIMP (4) and an
        // unlisted name gets NXDOMAIN (3).
        int rcode = type != 1 ? 4 : address == null ? 3 : 0;
        ByteBuffer reply = ByteBuffer.allocate(512);
        reply.putShort((short) id);
        reply.putShort((short) (0x8000 | (flags & 0x0100) | 0x0080 | rcode)); // response, RD copied, RA
        reply.putShort((short) 1);
        reply.putShort((short) (rcode == 0 ? 1 : 0));
        reply.putShort((short) 0);
        reply.putShort((short) 0);
        reply.put(query.array(), query.arrayOffset() + 12, questionEnd - 12);
        if (rcode == 0) {
            reply.putShort((short) 0xC00C); // the name: a pointer to the question's
            reply.putShort((short) 1);      // A
            reply.putShort((short) 1);      // IN
            // The TTL is always 60, where a public resolver passes on the record's own remaining
            // TTL.
            reply.putInt(60);
            reply.putShort((short) address.length);
            reply.put(address);
        }
        byte[] bytes = new byte[reply.position()];
        reply.flip();
        reply.get(bytes);
        return bytes;
    }
}
