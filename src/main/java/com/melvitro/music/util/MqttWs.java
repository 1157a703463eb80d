package com.melvitro.music.util;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

/** 轻量 MQTT 客户端 —— 依次尝试公共 broker 列表,支持 WebSocket 与原生 TCP 两种传输。
 *  支持 QoS0 订阅/发布 + PINGREQ。
 *
 *  帧消息回调在 reader 线程里完成,UI 线程在收到回调前应自行 post。 */
public class MqttWs {
    private static final String TAG = "MqttWs";

    public interface Sink {
        void onPacket(String topic, byte[] payload);
        void onClose(String reason);
    }

    // 公共 broker 列表
    public static final String[][] BROKERS = {
            {"broker.emqx.io",        "8083", "ws"},
            {"broker.emqx.io",        "1883", "tcp"},
            {"broker.hivemq.com",     "8000", "ws"},
            {"test.mosquitto.org",    "8080", "ws"},
            {"test.mosquitto.org",    "1883", "tcp"},
    };

    private Socket sock;
    private InputStream in;
    private OutputStream out;
    private volatile boolean alive = false;
    private Sink sink;
    private Thread readerThread;
    private final Random rnd = new Random();
    private String usingBroker = "";

    /** 当前连接使用的 broker,例如 "broker.emqx.io:8083" */
    public String brokerName() {
        return usingBroker;
    }

    public boolean isAlive() {
        return alive;
    }

    /** 依次试 BROKERS,返回 null=成功,非 null=完整错误链 */
    public String connect(Sink s) {
        sink = s;

        StringBuilder errs = new StringBuilder();

        for (final String[] e : BROKERS) {
            String host = e[0];
            int port = Integer.parseInt(e[1]);
            boolean ws = !(e.length > 2 && "tcp".equals(e[2]));
            String err = tryOne(host, port, ws, s);

            if (err == null) {
                usingBroker = host + ":" + port + (useWs ? "" : "(直连)");
                return null;
            }
            errs.append(host).append(":").append(port).append("(").append(err).append(") ");
        }

        return errs.length() == 0 ? "无可用 broker" : errs.toString().trim();
    }

    private boolean useWs = true;

    private String tryOne(String host, int port, boolean ws, final Sink s) {
        useWs = ws;

        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), 8000);
            sock.setSoTimeout(70 * 1000);
            sock.setTcpNoDelay(true);
            out = sock.getOutputStream();
            in  = sock.getInputStream();

            if (useWs) {
                // WebSocket 握手(MQTT 须带 Sec-WebSocket-Protocol: mqtt)
                byte[] key = new byte[16];
                rnd.nextBytes(key);
                String b64 = Base64.encodeToString(key, Base64.NO_WRAP);
                String req = "GET /mqtt HTTP/1.1\r\n"
                        + "Host: " + host + ":" + port + "\r\n"
                        + "Upgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: " + b64 + "\r\n"
                        + "Sec-WebSocket-Version: 13\r\n"
                        + "Sec-WebSocket-Protocol: mqtt\r\n\r\n";
                out.write(req.getBytes("UTF-8"));
                out.flush();

                StringBuilder sb = new StringBuilder();
                int c, prev = -1;

                while ((c = in.read()) != -1) {
                    sb.append((char) c);
                    if (prev == '\r' && c == '\n' && sb.toString().endsWith("\r\n\r\n")) {
                        break;
                    }
                    prev = c;
                }
                if (!sb.toString().contains("101")) {
                    closeSilent();
                    return "握手失败";
                }
            }

            sendRaw(mqttConnect("trm" + Math.abs(rnd.nextInt())));
            byte[] pkt = readPacket(10 * 1000);

            if (pkt == null || pkt.length < 4) {
                closeSilent();
                return "无 CONNACK";
            }
            if (((pkt[0] >> 4) & 0xF) != 2) {
                closeSilent();
                return "非 CONNACK";
            }

            byte ret = pkt[pkt.length - 1];
            if (ret != 0) {
                closeSilent();
                return "CONNACK " + ret;
            }
            alive = true;
            startReader();
            Log.d(TAG, "MQTT 已连接 " + host);
            return null;

        } catch (Exception e) {
            closeSilent();
            String m = e.getMessage();
            return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
        }
    }

    public boolean subscribe(String topic) {
        if (!alive) {
            return false;
        }

        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int pid = 1 + rnd.nextInt(30000);
            b.write(pid >> 8);
            b.write(pid & 0xFF);
            byte[] tb = topic.getBytes("UTF-8");
            b.write(tb.length >> 8);
            b.write(tb.length & 0xFF);
            b.write(tb);
            b.write(0);
            byte[] body = b.toByteArray();
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x82);
            writeLen(f, body.length);
            f.write(body);
            return sendRaw(f.toByteArray());

        } catch (Exception e) {
            Log.w(TAG, "订阅失败: " + e.getMessage());
            return false;
        }
    }

    public boolean publish(String topic, byte[] payload) {
        if (!alive) {
            return false;
        }

        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] tb = topic.getBytes("UTF-8");
            b.write(tb.length >> 8);
            b.write(tb.length & 0xFF);
            b.write(tb);
            b.write(payload);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x30);
            writeLen(f, b.size());
            f.write(b.toByteArray());
            return sendRaw(f.toByteArray());

        } catch (Exception e) {
            Log.w(TAG, "发布失败: " + e.getMessage());
            return false;
        }
    }

    public boolean ping() {
        if (!alive) {
            return false;
        }

        try {
            return sendRaw(new byte[]{(byte) 0xC0, 0x00});

        } catch (Exception e) {
            return false;
        }
    }

    // ---------- 帧构建 ----------

    private byte[] mqttConnect(String clientId) throws IOException {
        ByteArrayOutputStream vh = new ByteArrayOutputStream();
        byte[] proto = "MQTT".getBytes("UTF-8");
        vh.write(0);
        vh.write(4); // MQTT 协议名长度(2 字节)
        vh.write(proto);
        vh.write(4); // 协议等级
        vh.write(2); // flags: CleanSession
        vh.write(0);
        vh.write(60); // keepalive 60s
        byte[] cid = clientId.getBytes("UTF-8");
        vh.write(cid.length >> 8);
        vh.write(cid.length & 0xFF);
        vh.write(cid);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x10);
        writeLen(f, vh.size());
        f.write(vh.toByteArray());
        return f.toByteArray();
    }

    private static void writeLen(ByteArrayOutputStream b, int len) {
        do {
            int bb = len % 128;
            len /= 128;
            if (len > 0) {
                bb |= 0x80;
            }
            b.write(bb);
        } while (len > 0);
    }

    private synchronized boolean sendRaw(byte[] data) {
        if (out == null || sock == null || sock.isClosed()) {
            return false;
        }

        try {
            if (!useWs) {
                // 直连 TCP:MQTT 字节流分帧靠报文内 Remaining Length,不做封套
                out.write(data);
                out.flush();
                return true;
            }

            // WebSocket 二进制帧,客户端→服务端必须掩码
            int len = data.length;
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x82); // FIN + binary

            if (len < 126) {
                f.write(0x80 | len);
            } else if (len < 65536) {
                f.write(0x80 | 126);
                f.write(len >> 8);
                f.write(len & 0xFF);
            } else {
                f.write(0x80 | 127);

                for (int i = 7; i >= 0; i--) {
                    f.write((int) (((long) len >> (8 * i)) & 0xFF));
                }
            }

            byte[] mask = new byte[4];
            rnd.nextBytes(mask);
            f.write(mask);
            byte[] masked = new byte[len];

            for (int i = 0; i < len; i++) {
                masked[i] = (byte) (data[i] ^ mask[i & 3]);
            }
            f.write(masked);
            out.write(f.toByteArray());
            out.flush();
            return true;

        } catch (Exception e) {
            alive = false;
            return false;
        }
    }

    /** 读一个 WebSocket 帧 payload(自动解掩码);关闭帧抛异常,ping/pong 帧跳过 */
    private byte[] readFrame() throws IOException {
        if (in == null) {
            throw new EOFException();
        }

        int b0 = in.read();

        if (b0 < 0) {
            throw new EOFException();
        }

        int opcode = b0 & 0x0F;

        if (opcode == 8) {
            throw new IOException("服务端关闭");
        }

        int b1 = in.read();

        if (b1 < 0) {
            throw new EOFException();
        }

        boolean masked = (b1 & 0x80) != 0;
        long len = b1 & 0x7F;

        if (len == 126) {
            len = ((long) in.read() << 8) | in.read();
        } else if (len == 127) {
            len = 0;

            for (int i = 0; i < 8; i++) {
                len = (len << 8) | (in.read() & 0xFF);
            }
        }

        byte[] mask = null;

        if (masked) {
            mask = new byte[4];
            readFully(mask);
        }

        if (len > 4 * 1024 * 1024) {
            throw new IOException("帧过大 " + len);
        }

        byte[] buf = new byte[(int) len];
        readFully(buf);

        if (masked) {
            for (int i = 0; i < buf.length; i++) {
                buf[i] ^= mask[i & 3];
            }
        }
        if (opcode == 9 || opcode == 10) { // ping/pong:丢弃 payload,继续读下一帧
            return readFrame();
        }
        return buf;
    }

    /** 直连 TCP:按 MQTT 固定报头的 Remaining Length 精确读出一个完整 MQTT 报文 */
    private byte[] readMqtt() throws IOException {
        int b0 = in.read();

        if (b0 < 0) {
            throw new EOFException();
        }

        int rem = 0, mult = 1;

        while (true) {
            int c = in.read();

            if (c < 0) {
                throw new EOFException();
            }
            rem += (c & 0x7F) * mult;

            if ((c & 0x80) == 0) {
                break;
            }
            mult *= 128;
        }
        if (rem > 4 * 1024 * 1024) {
            throw new IOException("报文过大 " + rem);
        }

        int hdr = 1 + countLenBytes(rem);
        byte[] buf = new byte[hdr + rem];
        buf[0] = (byte) b0;
        int idx = 1, len = rem;

        while (true) {
            int bb = len % 128;
            len /= 128;
            if (len > 0) {
                bb |= 0x80;
            }
            buf[idx++] = (byte) bb;

            if (len <= 0) {
                break;
            }
        }
        readFully(buf, hdr, rem);
        return buf;
    }

    private static int countLenBytes(int len) {
        int n = 1;
        len /= 128;

        while (len > 0) {
            n++;
            len /= 128;
        }
        return n;
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        int got = 0;

        while (got < len) {
            int n = in.read(buf, off + got, len - got);

            if (n < 0) {
                throw new EOFException();
            }
            got += n;
        }
    }

    private void readFully(byte[] buf) throws IOException {
        int got = 0;

        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);

            if (n < 0) {
                throw new EOFException();
            }
            got += n;
        }
    }

    /** 读一包 payload(自动解掩码)。超时/异常返回 null */
    private byte[] readPacket(int timeoutMs) {
        try {
            int old = sock.getSoTimeout();
            sock.setSoTimeout(timeoutMs);

            try {
                return useWs ? readFrame() : readMqtt();

            } finally {
                try {
                    sock.setSoTimeout(old);
                } catch (Exception ignore) {
                }
            }

        } catch (Exception e) {
            return null;
        }
    }

    private void startReader() {
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long PING_MS = 45 * 1000;
                long lastPing = System.currentTimeMillis();

                while (alive) {
                    try {
                        byte[] p = useWs ? readFrame() : readMqtt();

                        if (p == null || p.length == 0) {
                            continue;
                        }
                        int i = 0;

                        while (i < p.length && alive) {
                            int type = (p[i] >> 4) & 0xF;

                            int mult = 1, rem = 0, j = i + 1;

                            // 解 Remaining Length;数据不完整时 rem = -1
                            while (true) {
                                if (j >= p.length) {
                                    rem = -1;
                                    break;
                                }
                                int b = p[j] & 0xFF;
                                j++;
                                rem += (b & 0x7F) * mult;

                                if ((b & 0x80) == 0) {
                                    break;
                                }
                                mult *= 128;
                            }

                            if (rem < 0 || j + rem > p.length) {
                                break;
                            }

                            if (type == 3) { // PUBLISH
                                int tl = ((p[j] & 0xFF) << 8) | (p[j + 1] & 0xFF);
                                String topic = new String(p, j + 2, tl, "UTF-8");
                                int po = j + 2 + tl;
                                int qos = (p[i] >> 1) & 0x03;
                                if (qos > 0) {
                                    po += 2;
                                }
                                int plen = rem - (po - j);
                                if (plen < 0) {
                                    plen = 0;
                                }

                                byte[] pl = new byte[plen];
                                System.arraycopy(p, po, pl, 0, plen);

                                if (sink != null) {
                                    sink.onPacket(topic, pl);
                                }
                            }
                            // 其它报文类型(SUBACK/PINGRESP 等)忽略
                            i = j + rem;
                        }

                        if (System.currentTimeMillis() - lastPing > PING_MS) {
                            lastPing = System.currentTimeMillis();
                            ping();
                        }

                    } catch (Exception e) {
                        if (alive) {
                            alive = false;

                            if (sink != null) {
                                sink.onClose(e.getMessage());
                            }
                        }
                        break;
                    }
                }
            }
        }, "mqtt-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    // ---------- 关闭 ----------

    private void closeSilent() {
        alive = false;

        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ignore) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignore) {
        }
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (Exception ignore) {
        }
        out = null;
        in = null;
        sock = null;
    }

    public void close() {
        alive = false;
        closeSilent();

        if (readerThread != null) {
            try {
                readerThread.interrupt();
            } catch (Exception ignore) {
            }
            readerThread = null;
        }
    }

    // MQTT 报文类型
    private static final int T_CONNECT = 1;
    private static final int T_CONNACK = 2;
    private static final int T_PUBLISH = 3;
    private static final int T_SUBACK = 9;
    private static final int T_PINGREQ = 12;
    private static final int T_PINGRESP = 13;
}
