/*
 * Runs a small text chat in one of three modes, with all state held in static fields shared across
 * threads. startLocal, startHost and joinRoom each call stop() first, then set mode and running
 * and create a fresh thread pool. A host accepts TCP peers, sends each new peer the history, and
 * relays every line a peer sends to all peers, while a UDP loop answers discovery pings. A guest
 * connects to one host and feeds the lines it receives through the same handleIncoming/addRemote
 * path. send() records a message locally, notifies the listener, and then forwards it according to
 * the current mode.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网聊天（LanChat）
 *
 * 三种模式：
 *   1) MODE_LOCAL  本机模式：不联网，消息只在本机内存里流转
 *   2) MODE_HOST   房主：监听 TCP 端口 45679，并在 UDP 45678 上应答扫描包，让同网段的人发现自己；
 *                  同时顺便当服务器转发同网段其他人的消息
 *   3) MODE_GUEST  房员：向局域网 45678 广播扫描包拿到房间列表，连上去加入 TCP 房
 *
 * 协议（每条消息一行 JSON，以 \n 结尾）：
 *   {"id":<long 单调自增>, "user":"小张", "text":"你好呀", "ts":1710000000}
 *
 * 房间发现：
 *     - 房员往 255.255.255.255:45678 UDP 广播 "TRMUSIC_LAN_CHAT_V1|PING"
 *     - 房主回复 "TRMUSIC_LAN_CHAT_V1|PONG|<房间名>"
 *     - 房员收到后登记这个 ip 作为可加入房间
 */
public class LanChat {

    private static final String TAG = "LanChat";
    public static final int CHAT_PORT = 45679;
    public static final int DISCOVER_PORT = 45678;
    /**
     * Prefix for both the PING sent by scanRooms and the PONG reply from BroadcastLoop; any
     * datagram that lacks it is ignored.
     */
    private static final String MAGIC = "TRMUSIC_LAN_CHAT_V1";

    // ========== 模式 ==========
    public static final int MODE_LOCAL = 0;
    public static final int MODE_HOST = 1;
    public static final int MODE_GUEST = 2;

    /**
     * Only set by the start and join methods; send() and handleIncoming() read it to decide
     * whether to broadcast to peers, write to the host, or do neither.
     */
    private static int mode = MODE_LOCAL;
    /**
     * Volatile because worker threads poll it in their loops; stop() clears it before closing
     * sockets so those loops exit instead of retrying.
     */
    private static volatile boolean running = false;

    // ========== 消息结构 ==========
    public static class Msg {
        /**
         * Paired with user as the duplicate key in addRemote, so two senders can reuse the same id
         * without their messages colliding.
         */
        public long id;
        public String user;
        public String text;
        public long ts;
        public Msg(long id, String user, String text, long ts) {
            this.id = id; this.user = user; this.text = text; this.ts = ts;
        }
    }
    public static class Room {
        public String name;
        public String ip;
        /**
         * Set once when scanRooms builds the Room; a later PONG from the same IP creates a new
         * Room rather than updating this field.
         */
        public long lastSeen;
        Room(String name, String ip) {
            this.name = name;
            this.ip = ip;
            this.lastSeen = System.currentTimeMillis();
        }
        @Override public String toString() {
            return name + "  (" + ip + ")";
        }
    }

    // ========== 运行时资源 ==========
    private static ServerSocket serverSocket;
    private static Socket guestSocket;
    /**
     * One output stream per accepted guest socket; every write and the removal in PeerReader lock
     * this list so a broadcast never walks it while it is being changed.
     */
    private static final List<OutputStream> peers = Collections.synchronizedList(new ArrayList<OutputStream>());
    /**
     * Shared by local sends and remote messages and capped at 300 entries, oldest first; snapshot
     * getters copy it under its own lock.
     */
    private static final List<Msg> history = Collections.synchronizedList(new ArrayList<Msg>());
    /**
     * Recreated on each start; scanRooms also creates one lazily, so a scan can run before any
     * mode has started.
     */
    private static ExecutorService pool;
    /**
     * Set by BroadcastLoop once its socket exists, so stop() can close it and end the blocking
     * receive.
     */
    private static volatile DatagramSocket discoverSock;

    /** 消息 ID 单调递增，配合 user 用于去重 */
    private static long nextId = System.currentTimeMillis();

    // 消息订阅监听器
    public interface OnMessage {
        void onMessage(Msg m);
        void onRoomListChanged(List<Room> rooms);
    }
    /**
     * Called from pool threads as well as from send(); exceptions it throws are swallowed at every
     * call site.
     */
    private static OnMessage listener;
    public static void setListener(OnMessage l) { listener = l; }

    // ============================================================
    //  本机模式
    // ============================================================
    public static void startLocal() {
        // Closing any previous sockets and the pool first keeps earlier loops from sharing the new
        // pool or the static sockets.
        stop();
        mode = MODE_LOCAL;
        running = true;
        pool = Executors.newCachedThreadPool();
        Log.d(TAG, "本机模式：完全离线");
    }

    // ============================================================
    //  房主
    // ============================================================
    public static boolean startHost(String name) {
        stop();
        mode = MODE_HOST;
        running = true;
        pool = Executors.newCachedThreadPool();
        try {
            // Binding fails if the port is taken, for example by a second host on the same device;
            // the catch then falls back to local mode with running false.
            serverSocket = new ServerSocket(CHAT_PORT);
            // Both loops run on the pool, so the method returns as soon as the port is bound and
            // does not wait for the first peer or ping.
            pool.execute(new AcceptLoop());
            pool.execute(new BroadcastLoop(name));
            Log.i(TAG, "房主模式已启动: " + name);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "启动房间失败: " + e.getMessage());
            running = false;
            mode = MODE_LOCAL;
            return false;
        }
    }

    // ============================================================
    //  房员
    // ============================================================
    public static boolean joinRoom(String ip) {
        stop();
        mode = MODE_GUEST;
        running = true;
        pool = Executors.newCachedThreadPool();
        try {
            // A blocking connect on the calling thread; an unreachable IP throws into the catch,
            // which returns false and leaves local mode in place.
            guestSocket = new Socket(ip, CHAT_PORT);
            // Zero disables the read timeout, so GuestReader blocks in readLine until a line
            // arrives or stop() closes the socket.
            guestSocket.setSoTimeout(0);
            pool.execute(new GuestReader(guestSocket));
            Log.i(TAG, "已加入房间: " + ip);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "加入房间失败: " + e.getMessage());
            running = false;
            mode = MODE_LOCAL;
            return false;
        }
    }

    /**
     * Closing each socket wakes any thread blocked in accept, readLine or receive with an
     * exception; because running is already false, the accept loop exits without logging. History
     * and the room list are kept.
     */
    public static void stop() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        try { if (guestSocket != null) guestSocket.close(); } catch (Exception ignored) {}
        try { if (discoverSock != null) discoverSock.close(); } catch (Exception ignored) {}
        discoverSock = null;
        synchronized (peers) {
            for (OutputStream os : peers) {
                try { os.close(); } catch (Exception ignored) {}
            }
            peers.clear();
        }
        if (pool != null) {
            try { pool.shutdownNow(); } catch (Exception ignored) {}
            pool = null;
        }
        serverSocket = null;
        guestSocket = null;
    }

    public static int getMode() { return mode; }
    public static boolean isRunning() { return running; }

    // ============================================================
    //  发送消息
    // ============================================================
    public static boolean send(String user, String text) {
        // Blank or null text is rejected before it uses an id, so a message of only spaces returns
        // false and changes nothing.
        if (text == null || text.trim().isEmpty()) return false;
        Msg m;
        synchronized (history) {
            // The id is taken and the message added under the same lock, so concurrent sends get
            // distinct ids; ts is in seconds, e.g. 1710000000123 ms becomes 1710000000.
            m = new Msg(nextId++, user, text, System.currentTimeMillis() / 1000);
            history.add(m);
            if (history.size() > 300) history.remove(0);
        }
        // 本机自己先收到
        if (listener != null) {
            // The sender sees its own message at once; in local mode this is its only delivery.
            try { listener.onMessage(m); } catch (Exception ignored) {}
        }
        // A host sends straight to every peer, while a guest hands the message to the host, which
        // relays it back to all peers, including this guest, where addRemote drops it as a
        // duplicate.
        if (mode == MODE_HOST) {
            broadcastMsg(m);
        } else if (mode == MODE_GUEST) {
            sendToHost(m);
        }
        return true;
    }

    // ---- 房主把新消息发给所有连上的房员 ----
    private static void broadcastMsg(Msg m) {
        // Each message is one UTF-8 JSON line, because the readers on the other end split on
        // newlines with readLine.
        String line = toJson(m) + "\n";
        synchronized (peers) {
            for (OutputStream os : peers) {
                try {
                    os.write(line.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (Exception e) {
                    // A failing peer is only logged here; it stays in the list until its
                    // PeerReader ends and removes it.
                    Log.w(TAG, "发往对端失败: " + e.getMessage());
                }
            }
        }
    }

    // ---- 房员把消息交给房主去广播 ----
    private static void sendToHost(Msg m) {
        try {
            // Returns quietly when there is no live connection, such as after the host drops, so
            // send() still returns true.
            if (guestSocket == null || guestSocket.isClosed()) return;
            OutputStream os = guestSocket.getOutputStream();
            os.write((toJson(m) + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception e) {
            Log.w(TAG, "发往房主失败: " + e.getMessage());
        }
    }

    private static String toJson(Msg m) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("user", m.user);
            o.put("text", m.text);
            o.put("ts", m.ts);
            return o.toString();
        } catch (Exception e) {
            // An unserializable message becomes an empty object, which a receiver parses into id 0
            // with empty user and text.
            return "{}";
        }
    }

    // ============================================================
    //  房主接收连线
    // ============================================================
    private static class AcceptLoop implements Runnable {
        @Override public void run() {
            // The serverSocket check also ends the loop after stop() nulls the field.
            while (running && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    // The stream is added before the history is written, so a message broadcast in
                    // between can reach the new peer before its history line does.
                    synchronized (peers) { peers.add(s.getOutputStream()); }
                    // 把历史推给新人
                    sendHistory(s.getOutputStream());
                    // Each peer gets its own reader thread from the cached pool, so one slow guest
                    // does not block the others.
                    pool.execute(new PeerReader(s));
                } catch (Exception e) {
                    if (running) Log.w(TAG, "接受连接失败: " + e.getMessage());
                }
            }
        }
    }

    // ---- 房主从一个房员读消息，广播给其他人 ----
    private static class PeerReader implements Runnable {
        private final Socket s;
        PeerReader(Socket s) { this.s = s; }
        @Override public void run() {
            try {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // fromHost is false, so each line a guest sends is relayed to every peer,
                // including that guest.
                while (running && (line = rd.readLine()) != null) {
                    handleIncoming(line, false);
                }
            } catch (Exception e) {
                Log.w(TAG, "读对端失败: " + e.getMessage());
            } finally {
                try {
                    // Removing the stream stops later broadcasts from writing to a guest that has
                    // disconnected.
                    synchronized (peers) { peers.remove(s.getOutputStream()); }
                } catch (Exception ignored) {}
                try { s.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ---- 房主应答 UDP 发现包 ----
    private static class BroadcastLoop implements Runnable {
        private final String name;
        BroadcastLoop(String name) { this.name = name; }
        @Override public void run() {
            DatagramSocket sock = null;
            try {
                // Binding to the fixed discovery port is what lets the guests' broadcast PINGs
                // reach this socket.
                sock = new DatagramSocket(DISCOVER_PORT);
                discoverSock = sock;
                sock.setReuseAddress(true);
                sock.setBroadcast(true);
                // 超时后回到循环检查 running，允许被关闭
                sock.setSoTimeout(1000);
                // The one-second timeout set above throws from receive into the inner catch about
                // every second, so running is rechecked even when no PINGs arrive.
                while (running && !sock.isClosed()) {
                    try {
                        byte[] buf = new byte[1024];
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        sock.receive(p); // 收到扫描包就立刻回一个
                        String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        // Only a prefixed PING gets a reply; it goes back to the sender's own
                        // address and port, which is how the scanner's unbound-port socket
                        // receives it.
                        if (cmd.startsWith(MAGIC) && cmd.contains("|PING")) {
                            String reply = MAGIC + "|PONG|" + name;
                            byte[] rb = reply.getBytes(StandardCharsets.UTF_8);
                            sock.send(new DatagramPacket(rb, rb.length, p.getAddress(), p.getPort()));
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                Log.w(TAG, "广播循环失败: " + e.getMessage());
            } finally {
                if (sock != null) try { sock.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ============================================================
    //  房员扫描房间  —  收集同网段的 UDP 应答
    // ============================================================
    public static void scanRooms() {
        // Scanning does not call stop(), so it can run while hosting or joined, on the current
        // pool.
        if (pool == null) pool = Executors.newCachedThreadPool();
        pool.execute(new Runnable() {
            @Override public void run() {
                DatagramSocket sock = null;
                try {
                    // Created unbound, so the following setReuseAddress comes before the implicit
                    // bind in send, which picks a free local port.
                    sock = new DatagramSocket(null);
                    sock.setReuseAddress(true);
                    sock.setBroadcast(true);
                    sock.setSoTimeout(2500);
                    byte[] buf = (MAGIC + "|PING").getBytes(StandardCharsets.UTF_8);
                    DatagramPacket p = new DatagramPacket(buf, buf.length, broadcastAddress(), DISCOVER_PORT);
                    sock.send(p);

                    // Replies are collected for up to 2.5 s in total; because the receive timeout
                    // is also 2.5 s, a quiet network ends the loop through the catch's break.
                    long deadline = System.currentTimeMillis() + 2500;
                    while (System.currentTimeMillis() < deadline) {
                        DatagramPacket rp = new DatagramPacket(new byte[1024], 1024);
                        try {
                            sock.receive(rp);
                            String resp = new String(rp.getData(), 0, rp.getLength(), StandardCharsets.UTF_8);
                            if (!resp.startsWith(MAGIC)) continue;
                            // "MAGIC|PONG|Kitchen" splits into three parts, and parts[2] is the
                            // room name; a name that itself contains '|' is cut at the first bar.
                            String[] parts = resp.split("\\|");
                            if (parts.length >= 3 && "PONG".equals(parts[1])) {
                                Room r = new Room(parts[2], rp.getAddress().getHostAddress());
                                // Keyed by the sender's IP, so repeated replies from one host
                                // replace its entry instead of adding rows; entries from earlier
                                // scans are not removed.
                                rooms.put(rp.getAddress().getHostAddress(), r);
                                notifyRooms();
                            }
                        } catch (Exception e) {
                            // 接收超时或出错即结束扫描
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "扫描失败: " + e.getMessage());
                } finally {
                    if (sock != null) try { sock.close(); } catch (Exception ignored) {}
                    // Runs even when no reply arrived or the send failed, so the listener always
                    // gets the final list when a scan ends.
                    notifyRooms();
                }
            }
        });
    }

    /**
     * Insertion-ordered, so getRooms lists hosts in the order they first answered.
     */
    private static final Map<String, Room> rooms =
            Collections.synchronizedMap(new LinkedHashMap<String, Room>());

    public static List<Room> getRooms() {
        synchronized (rooms) {
            // Returns a copy made under the map's lock, so callers can iterate it while a scan
            // adds rooms.
            return new ArrayList<Room>(rooms.values());
        }
    }

    private static void notifyRooms() {
        if (listener != null) {
            try { listener.onRoomListChanged(getRooms()); } catch (Exception ignored) {}
        }
    }

    // ---- 获取本机 Wi-Fi 连接的 IPv4 地址 ----
    public static String localIp(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip == 0) return null;
            return String.format("%d.%d.%d.%d",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        } catch (Exception e) {
            return null;
        }
    }

    private static InetAddress broadcastAddress() {
        // The limited broadcast address stays on the local segment; if the lookup fails, null is
        // passed to the DatagramPacket in scanRooms, which then throws into its catch.
        try { return InetAddress.getByName("255.255.255.255"); } catch (Exception e) { return null; }
    }

    // ============================================================
    //  通用处理
    // ============================================================
    private static void handleIncoming(String line, boolean fromHost) {
        try {
            JSONObject o = new JSONObject(line);
            // 如果带 type:history，就是首次补历史
            String type = o.optString("type", "");
            // A history batch is only stored and shown through addRemote and is never relayed,
            // even on a host.
            if ("history".equals(type)) {
                JSONArray arr = o.optJSONArray("list");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.getJSONObject(i);
                        // optLong and optString fall back to 0 and an empty string, so a malformed
                        // entry still becomes a Msg instead of aborting the batch.
                        Msg m = new Msg(it.optLong("id"), it.optString("user"),
                                it.optString("text"), it.optLong("ts"));
                        addRemote(m);
                    }
                }
                return;
            }
            Msg m = new Msg(o.optLong("id"), o.optString("user"),
                    o.optString("text"), o.optLong("ts"));
            addRemote(m);
            // 房主收到房员消息要转发给其他房员
            if (mode == MODE_HOST && !fromHost) {
                // Lines from the host are not relayed, so a guest never echoes traffic back and
                // messages cannot loop between host and guest.
                broadcastMsg(m);
            }
        } catch (Exception e) {
            Log.w(TAG, "解析消息失败: " + e.getMessage());
        }
    }

    private static void addRemote(Msg m) {
        synchronized (history) {
            // 去重：id+user 相同的跳过
            for (Msg x : history) {
                // Linear scan over at most 300 entries; this is what drops a guest's own message
                // echoed back by the host, and history entries resent on reconnect.
                if (x.id == m.id && x.user.equals(m.user)) return;
            }
            history.add(m);
            // Same cap as send(): the 301st stored message evicts the oldest one.
            if (history.size() > 300) history.remove(0);
        }
        if (listener != null) {
            try { listener.onMessage(m); } catch (Exception ignored) {}
        }
    }

    public static List<Msg> getHistory() {
        // Returns a copy, so callers can iterate it without holding the lock while new messages
        // arrive.
        synchronized (history) { return new ArrayList<Msg>(history); }
    }

    public static void clearHistory() {
        // Clears only local memory; peers keep their copies, and a host's later history push can
        // repopulate the list.
        synchronized (history) { history.clear(); }
    }

    // ---- 房主接受连接时，把本地历史推给新人 ----
    private static void sendHistory(OutputStream os) {
        List<Msg> copy;
        // The snapshot lets the socket write happen outside the history lock, so a slow new peer
        // does not stall send() or addRemote.
        synchronized (history) { copy = new ArrayList<Msg>(history); }
        try {
            JSONArray arr = new JSONArray();
            // Each message is turned into text and then parsed back into an object, which reuses
            // toJson's field layout for the list entries.
            for (Msg m : copy) arr.put(new JSONObject(toJson(m)));
            JSONObject o = new JSONObject();
            o.put("type", "history");
            o.put("list", arr);
            os.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception ignored) {}
    }

    // ---- 房员接收房主消息 ----
    private static class GuestReader implements Runnable {
        private final Socket s;
        GuestReader(Socket s) { this.s = s; }
        @Override public void run() {
            try {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // fromHost is true, so even a guest that later takes on host mode would not relay
                // these lines; the loop ends when the host closes or stop() closes the socket.
                while (running && (line = rd.readLine()) != null) {
                    handleIncoming(line, true);
                }
            } catch (Exception e) {
                Log.w(TAG, "读房主失败: " + e.getMessage());
            }
        }
    }
}
