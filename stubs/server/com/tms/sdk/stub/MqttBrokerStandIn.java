/*
 * Stand-in MQTT broker (MQTT 3.1/3.1.1, QoS 0/1) on 127.0.0.1 for the private-push tests: it accepts a
 * client whose password is the broker's app key, keeps its exact-topic subscriptions and delivers what
 * publish() is given to the subscribers of that topic. Enough of the protocol for one Paho client.
 */
package com.tms.sdk.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MqttBrokerStandIn {
    private final ServerSocket socket;
    private final String appKey;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** User names of the clients that connected, accepted or not. */
    public final List<String> connects = new CopyOnWriteArrayList<>();

    private final class Session {
        final Socket s;
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        int nextId = 1;

        Session(Socket s) {
            this.s = s;
        }

        synchronized void send(int header, byte[] body) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int len = body.length;
            do {
                int b = len % 128;
                len /= 128;
                out.write(len > 0 ? b | 0x80 : b);
            } while (len > 0);
            out.write(body);
            OutputStream os = s.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        }
    }

    public MqttBrokerStandIn(String appKey) throws IOException {
        this.appKey = appKey;
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "mqtt-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** tcp://127.0.0.1:port */
    public String url() {
        return "tcp://127.0.0.1:" + socket.getLocalPort();
    }

    public boolean isSubscribed(String topic) {
        for (Session s : sessions) if (s.topics.contains(topic)) return true;
        return false;
    }

    /** Delivers payload (QoS 1) to every session subscribed to topic. */
    public void publish(String topic, String payload) throws IOException {
        for (Session s : sessions) {
            if (!s.topics.contains(topic)) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeString(body, topic);
            int id = s.nextId++;
            body.write(id >> 8);
            body.write(id & 0xFF);
            body.write(payload.getBytes(StandardCharsets.UTF_8));
            s.send(0x32, body.toByteArray());
        }
    }

    public void stop() throws IOException {
        socket.close();
        for (Session s : sessions) s.s.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(new Session(c)), "mqtt-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session session) {
        try (Socket c = session.s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                int header = in.read();
                if (header < 0) return;
                int len = 0, mul = 1, b;
                do {
                    b = in.readUnsignedByte();
                    len += (b & 0x7F) * mul;
                    mul *= 128;
                } while ((b & 0x80) != 0);
                byte[] body = new byte[len];
                in.readFully(body);
                switch (header >> 4) {
                    case 1: // CONNECT
                        if (!connect(session, body)) return;
                        break;
                    case 8: { // SUBSCRIBE
                        DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(body));
                        int id = p.readUnsignedShort();
                        ByteArrayOutputStream ack = new ByteArrayOutputStream();
                        ack.write(id >> 8);
                        ack.write(id & 0xFF);
                        while (p.available() > 0) {
                            session.topics.add(p.readUTF());
                            ack.write(Math.min(p.readUnsignedByte(), 1));
                        }
                        session.send(0x90, ack.toByteArray());
                        break;
                    }
                    case 12: // PINGREQ
                        session.send(0xD0, new byte[0]);
                        break;
                    case 14: // DISCONNECT
                        return;
                    // UNSUBSCRIBE gets no UNSUBACK and leaves the topic subscribed, and a client
                    // PUBLISH is neither delivered nor acknowledged, whereas an MQTT broker must
                    // answer both.
                    default: // PUBACK and the rest need no answer here
                        break;
                }
            }
        } catch (IOException ignore) {
        } finally {
            sessions.remove(session);
        }
    }

    private boolean connect(Session session, byte[] body) throws IOException {
        DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(body));
        p.readUTF(); // protocol name
        // The level is read but not checked, so any protocol version is accepted, whereas an MQTT
        // broker answers an unsupported level with return code 1.
        p.readUnsignedByte(); // level
        int flags = p.readUnsignedByte();
        // Keep alive is read and ignored, so an idle client is never dropped, unlike an MQTT
        // broker, which closes the connection after one and a half keep-alive periods without a
        // packet.
        p.readUnsignedShort(); // keep alive
        p.readUTF(); // client id
        // The will topic and message are skipped and never published when a client drops, unlike
        // an MQTT broker.
        if ((flags & 0x04) != 0) {
            p.readUTF();
            p.skipBytes(p.readUnsignedShort());
        }
        String user = (flags & 0x80) != 0 ? p.readUTF() : "";
        String pass = "";
        if ((flags & 0x40) != 0) {
            byte[] pw = new byte[p.readUnsignedShort()];
            p.readFully(pw);
            pass = new String(pw, StandardCharsets.UTF_8);
        }
        connects.add(user);
        boolean ok = !user.isEmpty() && appKey.equals(pass);
        session.send(0x20, new byte[]{0, (byte) (ok ? 0 : 4)});
        if (ok) sessions.add(session);
        return ok;
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length & 0xFF);
        out.write(b, 0, b.length);
    }
}
