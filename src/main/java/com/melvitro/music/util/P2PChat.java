/*
 * A static, one-session chat client that links two devices through a shared room code. startHost,
 * startGuest or startManual first calls stop(), then works on pool threads: it binds a UDP socket,
 * learns its own address by STUN or from a local interface, opens a TCP listener, and publishes a
 * JSON hello with all its candidates over ntfy, then MQTT, then an HTTPS mailbox. When the peer's
 * candidates arrive, connectAll races TCP connects against UDP hole punching. A success sets
 * ST_LANSRV or ST_DIRECT; otherwise chat goes through the signalling topic or mailbox slots. All
 * state is static and shared across threads, so one session runs at a time.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * P2P 聊天客户端 —— 双端使用同一个房间码。
 *
 * 设计要点：
 *  - 双方各自绑定本机 UDP 端口 → 经 STUN 查询公网映射地址（外网IP:端口），失败时降级为局域网地址。
 *  - 通过信令（ntfy，其次 MQTT，再其次 HTTP 信箱）交换彼此的候选地址。
 *  - 拿到对端候选后同时做 UDP 打洞与 TCP 竞速直连，任一成功即直连收发。
 *  - 直连失败时改用中继（信令通道或 HTTP 信箱）转发消息。
 *
 * 消息格式（JSON）：
 *  {"t":"msg","u":"昵称","x":"内容"}   聊天消息
 *  {"t":"ping","u":"昵称"}            打洞 + 心跳
 *  {"t":"pong"}                       打洞应答
 */
public class P2PChat
{
	private static final String TAG = "P2PChat";
	private static final int STUN_PORT = 3478;

	// 备用 STUN 服务器池：依次尝试，任一成功即可。
	private static final String[][] STUN_SERVERS = {
		{"stun.voipbuster.com", "3478"},
		{"stun.voipstunt.com", "3478"},
		{"stun.12voip.com", "3478"},
		{"stun.schlund.de", "3478"},
		{"stun.stunprotocol.org", "3478"},
		{"stun.l.google.com", "19302"},
		{"stun1.l.google.com", "19302"},
		{"stun2.l.google.com", "19302"},
		{"stun3.l.google.com", "19302"},
		{"stun4.l.google.com", "19302"},
	};

	// 最近一次 STUN 成功用的服务器（用于诊断展示）
	private static String lastStunServer = "";

	// HTTP 信箱后端（HTTPS），可用 rotateMailbox 切换到下一个。
	private static final String[] MAILBOXES = {
		"https://kvdb.io",
		"https://api.jsonbin.io/v3/b",
		"https://jsonblob.com/api/jsonBlob",
	};
	/**
	 * Only ever incremented, and mailboxBase reduces it modulo the array length, so it wraps:
	 * after four rotations it is 4 % 3 = 1, the second entry.
	 */
	private static int mailboxIdx = 0; // 当前信箱后端索引

	/**
	 * Callbacks run on whichever thread raised them, often a pool worker rather than the caller's
	 * thread. Any exception they throw is caught and dropped by the code that calls them.
	 */
	public interface OnEvent
	{
		void onMessage(Msg m);
		void onStatus(int state, String text);
	}

	/**
	 * id is a local sequence number taken from nextId under the history lock. ts is in epoch
	 * seconds. remoteId is set only for messages delivered through deliverRemote.
	 */
	public static class Msg
	{
		public long id;
		public long remoteId = 0;   // 远端原始消息 id（用于去重）
		public String user;
		public String text;
		public long ts; // 秒
		public Msg(long id, String user, String text, long ts)
		{ 
			this.id = id; this.user = user; this.text = text; this.ts = ts; 
		}
	}

	// 连接状态
	public static final int ST_INIT = 0;
	public static final int ST_STUN = 1;   // 获取公网地址
	public static final int ST_WAIT = 2;   // 创建/加入房间，等待对端
	public static final int ST_PUNCH = 3;  // 已知对端，正在打洞
	public static final int ST_DIRECT = 4; // P2P 直连
	public static final int ST_RELAY = 5;  // 中继转发
	public static final int ST_FAIL = 6;   // 失败
	public static final int ST_LAN = 7;    // 已获得局域网地址，等待对端（同 WiFi 内可直连）
	public static final int ST_LANSRV = 8; // 局域网 TCP 直连成功

	// 角色
	public static final int MODE_IDLE = 0;
	/**
	 * Besides labelling the session, mode picks the chat direction tag ("h2g" or "g2h") and the
	 * mailbox slot each side writes to and reads from.
	 */
	public static final int MODE_HOST = 1;
	public static final int MODE_GUEST = 2;

	// 候选类型：公网映射=0 WiFi/以太网=1 移动网络=2 热点/共享=3 IPv6=4
	public static final int C_PUBLIC = 0, C_WIFI = 1, C_MOBILE = 2, C_OTHER = 3, C_V6 = 4;

	// 端点：ip+port
	private static class Endpoint
	{
		/**
		 * lan is true when the address came from a local interface rather than STUN. v6 marks an
		 * IPv6 literal, and selfEndpointText uses it for its label.
		 */
		String ip; int port; boolean lan; boolean v6;
		Endpoint(String ip, int port) { this(ip, port, false, false); }
		Endpoint(String ip, int port, boolean lan) { this(ip, port, lan, false); }
		Endpoint(String ip, int port, boolean lan, boolean v6) { this.ip = ip; this.port = port; this.lan = lan; this.v6 = v6; }
		/**
		 * Checks only that ip is non-empty and that port is in 1..65535; the ip text is not
		 * parsed.
		 */
		boolean valid()
		{
			return ip != null && !ip.isEmpty() && port > 0 && port < 65536;
		}
		/**
		 * Gives no brackets for IPv6. startWaitPeer compares these strings to tell a new guest
		 * entry from the one already handled.
		 */
		public String toString()
		{
			return ip + ":" + port;
		}
	}

	/** 本机某个候选入口 */
	public static class Cand
	{
		public String ip;
		public int port;      // UDP 打洞端口（0 = 不参与 UDP 打洞）
		public int tcpPort;   // TCP 监听端口（0 = 不支持 TCP）
		public int type;      // C_*
		public String iface;  // 网卡名，仅调试
		Cand(String ip, int port, int tcpPort, int type, String iface)
		{
			this.ip = ip; this.port = port; this.tcpPort = tcpPort; this.type = type; this.iface = iface;
		}
		/**
		 * A candidate needs a UDP port or a TCP port, not both. A TCP-only entry (port 0) is
		 * valid; punchAll skips it and raceTcp uses it.
		 */
		boolean valid() { return ip != null && !ip.isEmpty() && (port > 0 || tcpPort > 0); }
		/**
		 * These labels appear in candSummary, the status text and logs. Any type outside C_* maps
		 * to "其他".
		 */
		String kind()
		{
			switch (type) {
				case C_PUBLIC: return "公网";
				case C_WIFI: return "WiFi/以太网";
				case C_MOBILE: return "移动网络";
				case C_OTHER: return "热点/共享";
				case C_V6: return "IPv6";
				default: return "其他";
			}
		}
		public String toString() { return ip + ":" + port + "(" + kind() + ")"; }
	}

	/**
	 * Set by discoverSelf at session start and cleared by stop(). lan=true means the STUN lookup
	 * failed and the fallback path was used.
	 */
	private static Endpoint self;  // 本机端点（STUN 公网映射或局域网降级）
	/**
	 * The UDP target. Signalling or the mailbox sets it first; handlePacket replaces it with the
	 * real source of a ping so later packets follow any NAT remapping.
	 */
	private static Endpoint peer;  // 对端端点（UDP 打洞用）
	/**
	 * Copy-on-write lists, because the receive thread iterates peerCands in fromPeer while
	 * signalling threads clear and refill it. Iteration never throws, but a reader between clear()
	 * and addAll() sees an empty list.
	 */
	private static final java.util.List<Cand> myCands = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static final java.util.List<Cand> peerCands = new java.util.concurrent.CopyOnWriteArrayList<>();

	/**
	 * One socket per session, used in turn for STUN, punching, the receive loop and sendRaw. It is
	 * closed in stop(), which unblocks receive().
	 */
	private static DatagramSocket udp;
	/**
	 * A new cached pool for each session, so each long loop gets its own thread. stop() calls
	 * shutdownNow, which interrupts their sleeps.
	 */
	private static ExecutorService pool;
	private static OnEvent listener;
	private static int mode = MODE_IDLE;
	/**
	 * Volatile because every background loop polls it to decide whether to continue, stop or
	 * switch paths.
	 */
	private static volatile int status = ST_INIT;
	private static volatile boolean running = false;
	private static String roomCode = "";
	private static String myName = "";
	/**
	 * Incremented only inside synchronized(history) blocks, so local ids stay unique and
	 * increasing even when send and incoming delivery run at the same time.
	 */
	private static long nextId = 1;
	/**
	 * The highest mailbox message id already shown. pullRelay ignores any slot content at or below
	 * it.
	 */
	private static long lastRelayId = 0;
	/**
	 * Lets only one of punch/punchAll send at a time; a second caller returns false at once
	 * instead of waiting.
	 */
	private static final AtomicBoolean punching = new AtomicBoolean(false);
	/**
	 * Epoch ms of the last packet from the peer on either path; 0 means none yet. Punch success
	 * needs it within 4 s, and the keepalive drops the link after 12 s without it.
	 */
	private static long lastRecvMs = 0;

	/**
	 * Capped at 300 entries by removing index 0 after each add. Readers get a copy through
	 * getHistory.
	 */
	private static final java.util.List<Msg> history = Collections.synchronizedList(new ArrayList<Msg>());

	// ---------------- 工具 ----------------

	public static void setListener(OnEvent l) { listener = l; }

	/** 生成 6 位大写字母+数字房间码 */
	public static String genRoomCode()
	{
		StringBuilder sb = new StringBuilder();
		// SecureRandom, so codes cannot be predicted from earlier ones.
		Random r = new SecureRandom();
		String chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"; // 去掉易混 0/O/1/I
		// Each of the 6 characters is drawn uniformly from the 32-symbol alphabet, giving 32^6 =
		// 1,073,741,824 possible codes.
		for (int i = 0; i < 6; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.toString();
	}

	/** 房间码去掉首尾空白后长度 ≥4 即有效 */
	public static boolean validCode(String code)
	{
		// Does not check the alphabet or case. "ab12" passes, and because norm upper-cases it, it
		// joins the same room as "AB12".
		return code != null && code.trim().length() >= 4;
	}

	private static String norm(String c)
	{
		// Locale.US keeps upper-casing independent of the device locale, so both phones derive
		// identical topics and slot keys.
		return c == null ? "" : c.trim().toUpperCase(Locale.US);
	}

	// ---------------- STUN：获取公网 IP:端口 ----------------

	/** 构造 STUN Binding Request：20 字节头（含 12 字节事务 ID） */
	private static byte[] stunRequest()
	{
		// 消息类型 0x0001 (Binding Request)，长度 0，magic cookie 0x2112A442
		ByteBuffer buf = ByteBuffer.allocate(20);
		// Header layout: 16-bit type, 16-bit attribute length (0 here, since the request has no
		// attributes), 32-bit magic cookie, 12-byte transaction ID.
		buf.putShort((short) 0x0001); // type
		buf.putShort((short) 0x0000); // length
		buf.putInt(0x2112A442);       // magic cookie
		byte[] txid = new byte[12];
		// Filling the 12-byte ID brings the buffer to exactly 20 bytes, so array() returns the
		// whole request.
		new Random().nextBytes(txid);
		buf.put(txid);
		return buf.array();
	}

	/** 解析 STUN 响应，取出 XOR-MAPPED-ADDRESS（或 MAPPED-ADDRESS） */
	private static Endpoint stunQuery(String host, int port, DatagramSocket sock, int timeoutMs)
	{
		try {
			// A lookup or send failure throws, and the catch below turns it into a null result so
			// the caller moves to the next server.
			InetAddress addr = InetAddress.getByName(host);
			byte[] req = stunRequest();
			sock.send(new DatagramPacket(req, req.length, addr, port));

			byte[] buf = new byte[512];
			DatagramPacket rpl = new DatagramPacket(buf, buf.length);
			// The timeout stays on the shared socket after this returns. The later receive loop
			// therefore wakes at this interval, not at the 1500 ms set before discovery.
			sock.setSoTimeout(timeoutMs);
			// Takes the first datagram that reaches this socket, whatever its source.
			sock.receive(rpl);

			ByteBuffer b = ByteBuffer.wrap(rpl.getData(), 0, rpl.getLength());
			// Anything shorter than the fixed 20-byte header cannot be a STUN reply.
			if (b.remaining() < 20) return null;
			int msgType = b.getShort() & 0xFFFF;
			// 0x0101 is Binding Success Response. Error responses and other packets give null.
			if (msgType != 0x0101) return null; // Binding Success
			int msgLen = b.getShort() & 0xFFFF;
			b.getInt(); // magic cookie
			byte[] txid = new byte[12];
			b.get(txid);
			// Attributes sit between the header and header + msgLen. For example, msgLen 12 gives
			// end = 20 + 12 = 32: one 4-byte attribute header plus an 8-byte IPv4 address value.
			int end = b.position() + msgLen;
			while (b.position() + 4 <= end) {
				int attrType = b.getShort() & 0xFFFF;
				int attrLen = b.getShort() & 0xFFFF;
				// An attribute that claims to run past the declared message end makes the whole
				// reply rejected.
				if (b.position() + attrLen > end) return null;
				if (attrType == 0x0020 || attrType == 0x0001) { // XOR-MAPPED-ADDRESS / MAPPED-ADDRESS
					// An IPv4 address value needs 8 bytes: reserved, family, 2-byte port and
					// 4-byte address. A shorter value is skipped.
					if (attrLen < 8) { b.position(b.position() + attrLen); continue; }
					b.get(); // reserved
					int fam = b.get() & 0xFF;
					int xport = b.getShort() & 0xFFFF;
					// Family 0x02 (IPv6) is skipped. Four value bytes are already consumed, so it
					// advances attrLen - 4.
					if (fam != 0x01) { b.position(b.position() + attrLen - 4); continue; }
					byte[] ip = new byte[4];
					b.get(ip);
					// XOR-MAPPED-ADDRESS hides the values. Port 0xE0FC ^ 0x2112 = 0xC1EE = 49646,
					// and address bytes E1 12 A6 43 XOR 21 12 A4 42 give 192.0.2.1. Plain
					// MAPPED-ADDRESS is used as sent.
					if (attrType == 0x0020) {
						// 反异或：port ^= magic>>16 ; ip ^= magic
						xport ^= 0x2112;
						// The shifts 24, 16, 8, 0 take the cookie bytes from high to low, pairing
						// them with address bytes 0..3.
						for (int i = 0; i < 4; i++) ip[i] ^= (byte) ((0x2112A442 >>> (24 - i * 8)) & 0xFF);
					}
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < 4; i++) {
						// & 0xFF turns Java's signed byte into 0..255, so a byte read as -64
						// prints as 192.
						sb.append(ip[i] & 0xFF);
						if (i < 3) sb.append('.');
					}
					return new Endpoint(sb.toString(), xport);
				}
				// Moves past an attribute this parser does not use, then pads to the 4-byte
				// boundary STUN requires: attrLen 5 gives pad 1, so 3 more bytes are skipped.
				b.position(b.position() + attrLen);
				// 4字节对齐
				int pad = attrLen & 0x03;
				if (pad != 0) b.position(b.position() + (4 - pad));
			}
			// The reply was well formed but had no IPv4 mapped address.
			return null;
		} catch (Exception e) {
			Log.d(TAG, "STUN " + host + " 失败: " + e.getMessage());
			return null;
		}
	}

	/** 依次尝试多个 STUN 服务器，返回第一个拿到的公网端点 */
	private static Endpoint stunTryAll(DatagramSocket sock, int timeoutMs)
	{
		// Servers are tried in array order, each waiting up to timeoutMs. With 2500 ms and all ten
		// silent, discovery takes at least 25 s before any fallback.
		for (String[] srv : STUN_SERVERS) {
			if (srv == null || srv.length < 2) continue;
			int p;
			// A malformed port string skips that entry and does not abort the loop.
			try { p = Integer.parseInt(srv[1]); } catch (Exception e) { continue; }
			Endpoint e = stunQuery(srv[0], p, sock, timeoutMs);
			if (e != null && e.valid()) {
				Log.d(TAG, "STUN 成功 " + srv[0] + ":" + p + " -> " + e);
				// Updated only on success and not cleared by stop(), so it shows the most recent
				// success from any session.
				lastStunServer = srv[0] + ":" + p;
				return e;
			}
		}
		return null;
	}

	/** 最近一次 STUN 拿公网地址用的服务器（用于诊断展示） */
	public static String lastStunServer() { return lastStunServer; }

	/** 取本机端点：STUN 全失败 → 降级为局域网 IPv4，再不行用本机 IPv6 */
	private static Endpoint discoverSelf(DatagramSocket sock)
	{
		// A STUN result is a public mapping (lan=false). The fallbacks below give lan=true
		// endpoints, reachable only from the same network.
		Endpoint p = stunTryAll(sock, 2500);
		if (p != null && p.valid()) return p;
		// 降级局域网
		Endpoint lan = localEndpoint(sock);
		if (lan != null && lan.valid()) {
			Log.d(TAG, "STUN 全部失败，降级局域网 IPv4 端点 " + lan);
			return lan;
		}
		// IPv4 也拿不到 → 试 IPv6
		Endpoint lan6 = localEndpointV6(sock);
		if (lan6 != null && lan6.valid()) {
			Log.d(TAG, "IPv4 也拿不到，降级本机 IPv6 端点 " + lan6);
			return lan6;
		}
		return null;
	}

	/** 本机私网 IPv4 + UDP 本地端口构成的局域网端点 */
	private static Endpoint localEndpoint(DatagramSocket sock)
	{
		String ip = localIPv4();
		if (ip == null || ip.isEmpty()) return null;
		// Without a bound socket there is no port to advertise, so the endpoint is rejected.
		int port = (sock != null) ? sock.getLocalPort() : 0;
		if (port <= 0) return null;
		return new Endpoint(ip, port, true);
	}

	/** 本机 IPv6 地址 + UDP 本地端口构成的端点（fe80 link-local 也可） */
	private static Endpoint localEndpointV6(DatagramSocket sock)
	{
		String ip = localIPv6();
		if (ip == null || ip.isEmpty()) return null;
		int port = (sock != null) ? sock.getLocalPort() : 0;
		if (port <= 0) return null;
		// Marked both lan and v6, so isLanFallback reports true and the display label reads IPv6.
		return new Endpoint(ip, port, true, true);
	}

	/** 取本机一个可用的 IPv6（WiFi/以太网网卡上的非 link-local 地址优先，否则取第一个）。
	 *  用于：无 IPv4 / STUN 失败时的兜底。 */
	private static String localIPv6()
	{
		// Holds the first IPv6 address seen on any up, non-loopback interface. A non-link-local
		// address on a wlan/eth/ap/swlan interface is returned at once instead.
		String preferred = null;   // 兜底结果
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if (ifaces == null) return null;
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback()) continue;
				String nm = iface.getName() != null ? iface.getName().toLowerCase() : "";
				// The interface type comes only from its name prefix, for example "wlan0" or
				// "eth1".
				boolean isWlan = nm.startsWith("wlan") || nm.startsWith("eth") || nm.startsWith("ap") || nm.startsWith("swlan");
				Enumeration<InetAddress> addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					if (a.isLoopbackAddress()) continue;
					if (!(a instanceof java.net.Inet6Address)) continue;
					String h = a.getHostAddress();
					if (h == null || h.isEmpty()) continue;
					// Removes the scope suffix, so "fe80::1%wlan0" becomes "fe80::1" before it is
					// compared or published.
					int z = h.indexOf('%');
					if (z > 0) h = h.substring(0, z);
					boolean isLL = h.toLowerCase().startsWith("fe80:");
					if (isWlan && !isLL) return h;
					if (preferred == null && isLL) preferred = h;
					if (preferred == null) preferred = h;
				}
			}
		} catch (Throwable t) { Log.d(TAG, "读取本机 IPv6 失败: " + t.getMessage()); }
		return preferred;
	}

	/**
	 * 取本机私网 IPv4（192.168.x / 10.x / 172.16-31.x），即同一局域网内的地址。
	 * wlan/eth/ap/swlan 网卡上的地址优先。
	 */
	private static String localIPv4()
	{
		// The first private IPv4 seen on an interface whose name did not match the preferred
		// prefixes.
		String fallback = null;
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if (ifaces == null) return null;
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback()) continue;
				String nm = iface.getName() != null ? iface.getName().toLowerCase() : "";
				boolean isWlan = nm.startsWith("wlan") || nm.startsWith("eth") || nm.startsWith("ap") || nm.startsWith("swlan");
				Enumeration<InetAddress> addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					// Excludes 127.x and the 169.254.x link-local range before the private-range
					// test.
					if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
					if (!(a instanceof Inet4Address)) continue;
					String h = a.getHostAddress();
					if (h == null || h.isEmpty()) continue;
					// A private address on a preferred interface ends the search; others are kept
					// only as the first fallback.
					if (isPrivateV4(h)) {
						// 优先返回 wlan/eth 等网卡上的私网地址
						if (isWlan) return h;
						if (fallback == null) fallback = h;
					}
				}
			}
		} catch (Throwable t) {
			Log.d(TAG, "读取本机 IP 失败: " + t.getMessage());
		}
		return fallback; // null = 拿不到私网 IPv4
	}

	/** 粗判网卡类型：WiFi(wlan)/以太网(eth/swlan) vs 移动网络(rmnet/ccmni/wwan) vs 热点/共享(ap/rndis/usb) vs 其他 */
	private static int ifaceKind(String name, String ip)
	{
		String nm = name == null ? "" : name.toLowerCase();
		if (nm.startsWith("wlan") || nm.startsWith("eth") || nm.startsWith("swlan")) return C_WIFI;
		if (nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("pdp")
			|| nm.startsWith("rmnet_data") || nm.startsWith("v4-rmnet") || nm.startsWith("wwan")
			|| nm.startsWith("clat") || nm.contains("cellular") || nm.contains("lte")) {
			return C_MOBILE;
		}
		if (nm.startsWith("ap") || nm.startsWith("rndis") || nm.startsWith("usb") || nm.startsWith("swlan")
			|| nm.startsWith("wlan0.")) {
			return C_OTHER;
		}
		// IP 形态兜底：10.x / 100.x → 移动网络；192.168 / 172.x → WiFi
		if (ip != null) {
			if (ip.startsWith("10.") || ip.startsWith("100.")) return C_MOBILE;
			if (ip.startsWith("192.168.") || ip.startsWith("172.")) return C_WIFI;
		}
		return C_OTHER;
	}

	/** 收集本机所有候选入口：公网映射 + 网卡上的 IPv4 / IPv6（含 UDP 打洞端口 + TCP 监听端口） */
	private static java.util.List<Cand> collectCands(int udpPort, int tcpPort)
	{
		// Output order is the public mapping first, then interfaces in enumeration order.
		// Interface entries share one UDP and one TCP port, since both sockets bind every
		// interface.
		java.util.List<Cand> out = new ArrayList<>();
		// 1) 公网映射（NAT 外侧）
		if (self != null && self.valid() && !self.lan && self.ip != null)
			out.add(new Cand(self.ip, self.port, tcpPort, C_PUBLIC, "stun"));
		// 2) 网卡上的 IPv4 + IPv6 全扫描
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if (ifaces != null) while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback()) continue;
				String nm = iface.getName() != null ? iface.getName() : "";
				Enumeration<InetAddress> addrs = iface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					// isLinkLocalAddress drops 169.254.x and fe80::/10; the fe80 string check
					// below also catches forms the first test lets through.
					if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
					String h = a.getHostAddress();
					if (h == null || h.isEmpty()) continue;
					int z = h.indexOf('%');
					if (z > 0) h = h.substring(0, z);
					if (a instanceof Inet6Address) {
						String lh = h.toLowerCase();
						if (lh.startsWith("fe80")) continue; // 跳过 link-local
						out.add(new Cand(h, udpPort, tcpPort, C_V6, nm));
					} else if (a instanceof Inet4Address) {
						// IPv4 entries take their C_* type from ifaceKind. All IPv6 entries are
						// C_V6 whatever their interface.
						out.add(new Cand(h, udpPort, tcpPort, ifaceKind(nm, h), nm));
					}
				}
			}
		} catch (Throwable t) { Log.d(TAG, "遍历网卡失败: " + t.getMessage()); }
		return out;
	}

	/** 候选排序副本：IPv6 → WiFi/以太网 → 公网映射 → 移动网络 → 热点/共享 → 其他 */
	private static java.util.List<Cand> sortCands(java.util.List<Cand> src, final boolean lanFirst)
	{
		// Collections.sort is stable, so candidates with the same score keep their collection
		// order. Scores are 0..9, so subtraction cannot overflow. [PUBLIC, WIFI, V6] sorts to [V6,
		// WIFI, PUBLIC].
		java.util.List<Cand> out = new ArrayList<>(src);
		java.util.Collections.sort(out, new java.util.Comparator<Cand>() {
			public int compare(Cand a, Cand b)
			{
				return score(a) - score(b);
			}
			private int score(Cand c)
			{
				switch (c.type) {
					case C_PUBLIC: return 2;
					case C_WIFI:   return 1;
					case C_MOBILE: return 3;
					case C_OTHER:  return 4;
					case C_V6:     return 0;
					default:       return 9;
				}
			}
		});
		return out;
	}

	/**
	 * Compact keys ip/p/t/k keep the hello small. Invalid entries are skipped, and at most 12
	 * valid ones are written in input order, so extra interface entries at the end are dropped.
	 */
	private static org.json.JSONArray candsToJson(java.util.List<Cand> src)
	{
		org.json.JSONArray arr = new org.json.JSONArray();
		for (Cand c : src) {
			if (!c.valid()) continue;
			if (arr.length() >= 12) break; // 最多 12 个
			try {
				org.json.JSONObject o = new org.json.JSONObject();
				o.put("ip", c.ip); o.put("p", c.port); o.put("t", c.tcpPort); o.put("k", c.type);
				arr.put(o);
			} catch (Exception ignore) {}
		}
		return arr;
	}

	/**
	 * Reverses candsToJson: a missing k becomes C_OTHER, and invalid entries are dropped. When no
	 * usable "cands" exist, the single-endpoint fields of the same hello are used instead.
	 */
	private static java.util.List<Cand> candsFromJson(org.json.JSONObject o)
	{
		java.util.List<Cand> out = new ArrayList<>();
		if (o == null) return out;
		org.json.JSONArray arr = o.optJSONArray("cands");
		if (arr != null) for (int i = 0; i < arr.length(); i++) {
			org.json.JSONObject c = arr.optJSONObject(i);
			if (c == null) continue;
			Cand cc = new Cand(c.optString("ip", ""), c.optInt("p", 0), c.optInt("t", 0), c.optInt("k", C_OTHER), "");
			if (cc.valid()) out.add(cc);
		}
		// 无 cands 时退回单端点字段
		if (out.isEmpty()) {
			String ip = o.optString("ip", ""); int p = o.optInt("port", 0);
			if (!ip.isEmpty() && p > 0) out.add(new Cand(ip, p, o.optInt("srvPort", 0), o.optBoolean("lan", false) ? C_WIFI : C_PUBLIC, ""));
			String si = o.optString("srvIp", ""); int sp = o.optInt("srvPort", 0);
			// srvIp/srvPort gives a TCP-only candidate (UDP port 0), used by raceTcp but not by
			// punching.
			if (!si.isEmpty() && sp > 0) out.add(new Cand(si, 0, sp, C_WIFI, ""));
		}
		return out;
	}

	private static boolean isPrivateV4(String ip)
	{
		// Pure prefix checks on dotted text: 10/8, 192.168/16 and 172.16/12.
		if (ip.startsWith("10.")) return true;
		if (ip.startsWith("192.168.")) return true;
		// 169.254.x 为链路本地地址，不作局域网地址
		if (ip.startsWith("169.254.")) return false;
		if (ip.startsWith("172.")) {
			String[] p = ip.split("\\.");
			if (p.length >= 2) {
				try {
					int b = Integer.parseInt(p[1]);
					return b >= 16 && b <= 31;
				} catch (Exception e) { return false; }
			}
		}
		return false;
	}

	/** 返回本机用于显示的端点文字（STUN 公网映射，或降级的局域地址），无则空 */
	public static String selfEndpointText()
	{
		// Empty when no session address exists. The IPv4/IPv6 label comes from Endpoint.v6, not
		// from parsing the ip.
		if (self == null || !self.valid()) return "";
		String proto = self.v6 ? "IPv6" : "IPv4";
		return self.ip + ":" + self.port + "（" + proto + "）";
	}

	/** 返回所有候选入口摘要（供 UI 展示「本机所有入口」），无则空 */
	public static String candSummary()
	{
		if (myCands.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (Cand c : myCands) {
			String key = c.ip + "|" + c.type;
			if (!seen.add(key)) continue;
			if (sb.length() > 0) sb.append(" · ");
			sb.append(c.kind()).append(" ").append(c.ip);
			int tp = c.tcpPort > 0 ? c.tcpPort : c.port;
			if (tp > 0) sb.append(":").append(tp);
		}
		return sb.toString();
	}

	/** 本机是否处于局域网降级模式（STUN 失败，用局域地址直连） */
	public static boolean isLanFallback()
	{
		// True only while self came from a local interface and not from STUN.
		return self != null && self.lan;
	}

	/** 两端是否在同一局域网（同 /24 私网网段） */
	private static boolean sameLan(Endpoint a, Endpoint b)
	{
		if (a == null || b == null || !a.valid() || !b.valid()) return false;
		if (!(isPrivateV4(a.ip) && isPrivateV4(b.ip))) return false;
		// 同 /24 视为同一网段
		int da = a.ip.lastIndexOf('.');
		int db = b.ip.lastIndexOf('.');
		if (da <= 0 || db <= 0) return false;
		return a.ip.substring(0, da).equals(b.ip.substring(0, db));
	}

	/** 对端是否可在本地直达（fe80 链路本地，或双方均为局域地址且同一网段） */
	private static boolean isReachableLocally(Endpoint e)
	{
		// Only tunes punch timing. It is true for an fe80 peer, or when both ends used the lan
		// fallback and sit in the same /24.
		if (e == null || !e.valid()) return false;
		if (e.ip != null && e.ip.toLowerCase().startsWith("fe80:")) return true;
		if (self != null && self.lan && e.lan) return sameLan(self, e);
		return false;
	}

	// ---------------- 信箱（HTTPS K/V，跨 NAT 也能用） ----------------

	private static String mailboxBase()
	{
		// The modulo keeps any mailboxIdx in range, so rotateMailbox never needs a bound check.
		return MAILBOXES[mailboxIdx % MAILBOXES.length];
	}

	/** 切换到下一个信箱后端 */
	public static void rotateMailbox() { mailboxIdx++; }

	/** 当前用的信箱后端名（UI 展示） */
	public static String mailboxName()
	{
		// Maps the current base URL to a short display name by substring; an unknown base is
		// returned as is.
		String b = mailboxBase();
		if (b.contains("kvdb.io")) return "kvdb.io";
		if (b.contains("jsonbin")) return "JSONBin";
		if (b.contains("jsonblob")) return "JSONBlob";
		return b;
	}

	/** 槽键：固定前缀 + 房间码。双方只靠房间码找到同一槽 */
	private static String roomPath(String code)
	{
		// norm makes codes that differ only in case or surrounding spaces share one slot: " ab12cd
		// " becomes "trmusic-AB12CD".
		return "trmusic-" + norm(code);
	}

	/** 向信箱发布 JSON，成功返回 true */
	private static boolean publish(org.json.JSONObject obj)
	{
		// Success means NetworkUtil.post returned non-null within 12 s. readRoom, readGuest and
		// pullRelay read only the kvdb.io form, keyed by roomPath.
		String base = mailboxBase();
		try {
			byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
			if (base.contains("kvdb.io")) {
				// kvdb.io：固定 URL 覆盖写
				return NetworkUtil.post(base + "/" + roomPath(roomCode), null, body, "application/json", 12000) != null;
			} else if (base.contains("jsonbin")) {
				// JSONBin：POST 新建 bin
				java.util.Map<String, String> h = new java.util.HashMap<>();
				h.put("Content-Type", "application/json");
				return NetworkUtil.post(base, h, body, "application/json", 12000) != null;
			} else if (base.contains("jsonblob")) {
				return NetworkUtil.post(base, null, body, "application/json", 12000) != null;
			}
		} catch (Exception e) {
			Log.w(TAG, "信箱写入失败: " + e.getMessage());
		}
		return false;
	}

	/** 处理一段 JSON 信令：更新对端候选，首次发现对端时开始连接 */
	private static void handleSignalObj(org.json.JSONObject o)
	{
		// peerCands 收集本轮所有候选
		peerCands.clear();
		// The candidate list is replaced as a whole on every hello. An empty list returns early
		// and leaves peer and the server fields unchanged.
		peerCands.addAll(candsFromJson(o));
		if (peerCands.isEmpty()) return;
		String ip = o.optString("ip", "");
		int port = o.optInt("port", 0);
		// peer is set only when the hello carries an ip. A colon in it marks IPv6.
		if (!ip.isEmpty()) peer = new Endpoint(ip, port, o.optBoolean("lan", false), ip.indexOf(':') >= 0);
		peerLanSrvIp = o.optString("srvIp", "");
		peerLanSrvPort = o.optInt("srvPort", 0);
		// Only the first hello starts connectAll. Later hellos just refresh the candidates, so
		// repeated publishes don't start parallel connection attempts.
		if (!peerSeen) {
			peerSeen = true;
			Log.d(TAG, "收到对端端点 " + peerCands.size() + " 个候选");
			status(ST_PUNCH, "已发现对方，正在建立直连…");
			if (pool != null && !pool.isShutdown()) pool.execute(new Runnable() { public void run() { connectAll(); } });
		}
	}

	// ---------------- 信令（ntfy / MQTT） ----------------

	private static MqttWs mqtt;
	/**
	 * Volatile flags that the hello, send and relay loops read to pick a channel; ntfy is checked
	 * before MQTT everywhere.
	 */
	private static volatile boolean mqttOn = false;
	private static volatile boolean ntfyOn = false;
	private static String topicSelf = "";     // 本端发布的信令主题
	private static String topicPeer = "";     // 对端发布、本端订阅的信令主题
	private static String topicMsg  = "";     // 聊天消息主题
	/**
	 * Becomes true once per session, on the first hello or a manual or mailbox start. stop()
	 * clears it.
	 */
	private static volatile boolean peerSeen = false;
	private static volatile boolean sigIsHost = false; // 本端是否房主（重连用）

	private static NtfySignal ntfy;

	/** 建立 MQTT 信令。约定：
	 *  - 房主：往 trm/{room}/h 发布自己信息；订阅 trm/{room}/g 从访客收对端。
	 *  - 访客：往 trm/{room}/g 发布自己信息；订阅 trm/{room}/h 从房主收对端。
	 *  双方发布 + 订阅对端主题即完成对称信令。
	 *  @return null=成功 */
	private static String mqttStart(final boolean isHost)
	{
		// Any earlier client is closed first, so a reconnect replaces it rather than adding a
		// second subscriber.
		closeMqtt();
		mqtt = new MqttWs();
		String err = mqtt.connect(new MqttWs.Sink() {
			public void onPacket(String topic, byte[] payload)
			{
				handleSignal(topic, payload);
			}
			public void onClose(String reason)
			{
				Log.d(TAG, "MQTT 断开: " + reason);
				mqttOn = false;
				// Reconnects after 2 s only while the session runs and no direct path is up. A
				// session already in ST_DIRECT or ST_LANSRV no longer needs signalling.
				if (running && (status != ST_DIRECT && status != ST_LANSRV)) {
					status(ST_RELAY, "信令连接断开，正在重连…");
					if (pool != null && !pool.isShutdown()) pool.execute(new Runnable() { public void run() {
						try { Thread.sleep(2000); } catch (InterruptedException ignore) {}
						if (running) { String e2 = mqttStart(isHost); Log.d(TAG, "MQTT 重连: " + (e2 == null ? "成功" : e2)); }
					} });
				}
			}
		});
		// A connect error leaves mqttOn false and is returned, so the caller falls through to the
		// next channel.
		if (err != null) { mqttOn = false; return err; }
		mqttOn = true;
		// Host publishes on /h and listens on /g, guest the reverse. Both share /m for chat, so
		// each side also receives its own chat posts.
		topicSelf = "trm/" + roomCode + (isHost ? "/h" : "/g");
		topicPeer = "trm/" + roomCode + (isHost ? "/g" : "/h");
		topicMsg  = "trm/" + roomCode + "/m";
		mqtt.subscribe(topicPeer);
		mqtt.subscribe(topicMsg); // 聊天消息主题
		Log.d(TAG, "MQTT 就绪 " + topicSelf + " <- " + topicPeer);
		return null;
	}

	/** 信令/聊天分发：对端主题为信令，消息主题为聊天 */
	private static void handleSignal(String topic, byte[] payload)
	{
		// Every payload is parsed as JSON. Chat-topic objects are filtered by direction; any topic
		// other than the peer's hello topic is ignored.
		if (topic == null || payload == null) return;
		try {
			String s = new String(payload, StandardCharsets.UTF_8);
			org.json.JSONObject o = new org.json.JSONObject(s);
			if (topic.equals(topicMsg)) {
				// 只收对端发来的方向（房主收 g2h，访客收 h2g）
				if (o.optString("k", "").equals(mode == MODE_HOST ? "g2h" : "h2g")) {
					long mid = o.optLong("i", 0); String u = o.optString("u", ""), x = o.optString("x", "");
					// Messages without a positive id or with empty text are dropped. deliverRemote
					// removes duplicates by id.
					if (mid > 0 && !x.isEmpty()) deliverRemote(mid, u, x);
				}
				return;
			}
			if (!topic.equals(topicPeer)) return;
			// peerCands 收集本轮所有候选
			peerCands.clear();
			peerCands.addAll(candsFromJson(o));
			if (peerCands.isEmpty()) return;
			String ip = o.optString("ip", "");
			int port = o.optInt("port", 0);
			if (!ip.isEmpty()) peer = new Endpoint(ip, port, o.optBoolean("lan", false), ip.indexOf(':') >= 0);
			peerLanSrvIp = o.optString("srvIp", "");
			peerLanSrvPort = o.optInt("srvPort", 0);
			if (!peerSeen) {
				peerSeen = true;
				Log.d(TAG, "收到对端点 " + peerCands.size() + " 个候选");
				status(ST_PUNCH, "已发现对方，正在建立直连…");
				if (pool != null && !pool.isShutdown()) pool.execute(new Runnable() { public void run() { connectAll(); } });
			}
		} catch (Exception e) {
			Log.d(TAG, "信令解析失败: " + e.getMessage());
		}
	}

	/** ntfy 信令启动：订阅对端主题与聊天主题。
	 *  @return null=成功 */
	private static String ntfyStart(final boolean isHost)
	{
		// Records the role for retrySignal, and uses '-' in topic names where the MQTT path uses
		// '/'.
		closeNtfy();
		sigIsHost = isHost;
		topicSelf = "trm-" + roomCode + (isHost ? "-h" : "-g");
		topicPeer = "trm-" + roomCode + (isHost ? "-g" : "-h");
		topicMsg  = "trm-" + roomCode + "-m";
		NtfySignal.Sink sink = new NtfySignal.Sink() {
			public void onMessage(String topic, String body)
			{
				handleSignal(topic, body.getBytes(StandardCharsets.UTF_8));
			}
			public void onClose(String reason)
			{
				Log.w(TAG, "ntfy 断开: " + reason);
				ntfyOn = false;
				if (running && status != ST_DIRECT && status != ST_LANSRV) {
					status(ST_RELAY, "信令连接断开，正在重连…");
					retrySignal();
				}
			}
		};
		// One connection subscribes to both topics, passed comma-joined.
		ntfy = new NtfySignal(topicPeer + "," + topicMsg, sink);
		String err = ntfy.connect();
		// On failure closeNtfy also sets ntfy to null, so publish paths that test ntfy != null
		// skip it.
		if (err != null) { closeNtfy(); return err; }
		ntfyOn = true;
		Log.d(TAG, "ntfy 就绪 " + topicSelf + " <- " + topicPeer);
		return null;
	}

	/** 后台延时 2 秒重连 ntfy；失败则改用 MQTT */
	private static void retrySignal()
	{
		// ntfy is retried once after 2 s. If that fails, MQTT takes over, and MQTT's own onClose
		// keeps reconnecting MQTT.
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			try { Thread.sleep(2000); } catch (InterruptedException ignore) {}
			if (!running) return;
			String err = ntfyStart(sigIsHost);
			if (err != null) {
				Log.w(TAG, "ntfy 重连失败: " + err + "，转 MQTT");
				String err2 = mqttStart(sigIsHost);
				Log.d(TAG, "MQTT 兜底: " + (err2 == null ? "成功" : err2));
			}
		} });
	}

	/** 关闭 ntfy 信令 */
	private static void closeNtfy()
	{
		ntfyOn = false;
		if (ntfy != null) { try { ntfy.close(); } catch (Exception ignore) {} ntfy = null; }
	}

	/** 启动后台心跳：每 3.5 秒发布本端信息，直到直连成功（ST_DIRECT / ST_LANSRV）或超时。
	 *  用于房主与访客。每次最多 ~5 分钟。 */
	private static void startHelloLoop(final org.json.JSONObject hello)
	{
		// The hello is serialised once here, so changes made to the JSON object afterwards are not
		// sent.
		if (pool == null || pool.isShutdown()) return;
		final byte[] payload = hello.toString().getBytes(StandardCharsets.UTF_8);
		pool.execute(new Runnable() { public void run() {
			// 300000 ms at one publish every 3.5 s is about 86 publishes. On MQTT every 20th also
			// sends a ping, about every 70 s. With no channel up the loop only sleeps.
			long deadline = System.currentTimeMillis() + 300000;
			int n = 0;
			while (running && System.currentTimeMillis() < deadline) {
				if (status == ST_DIRECT || status == ST_LANSRV) return; // 已直连则停
				if (ntfyOn && ntfy != null) { ntfy.publish(topicSelf, payload); n++; }
				else if (mqttOn && mqtt != null) { mqtt.publish(topicSelf, payload); if (++n % 20 == 0) mqtt.ping(); }
				try { Thread.sleep(3500); } catch (InterruptedException e) { return; }
			}
		} });
	}

	/** 关闭 MQTT 信令 */
	private static void closeMqtt()
	{
		mqttOn = false;
		if (mqtt != null) { try { mqtt.close(); } catch (Exception ignore) {} mqtt = null; }
	}

	/** 经信令通道（ntfy / MQTT）发送聊天消息。
	 *  @return true 已发出（不代表对端已收到）。 */
	private static boolean signalSend(long remoteId, String user, String text)
	{
		// Wraps the chat as i/u/x plus the k direction tag that handleSignal on the other side
		// filters on.
		byte[] p;
		try {
			org.json.JSONObject o = new org.json.JSONObject();
			o.put("i", remoteId); o.put("u", user); o.put("x", text);
			o.put("k", mode == MODE_HOST ? "h2g" : "g2h"); // 本端发出的方向
			p = o.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception ignore) { return false; }
		// Sends on ntfy when it is up, else MQTT. The result is the publish outcome only, so the
		// caller can queue the message on false.
		if (ntfyOn && ntfy != null) return ntfy.publish(topicMsg, p);
		if (mqttOn && mqtt != null) return mqtt.publish(topicMsg, p);
		return false;
	}

	/** 收到对端经信令通道发来的聊天：按 remoteId 去重，入历史、通知 */
	private static void deliverRemote(long remoteId, String user, String text)
	{
		// Linear scan over the capped history, so a repeat is caught only while the first copy is
		// among the last 300 messages. Two deliveries with i=7 show once.
		synchronized (history) {
			for (Msg x : history) if (x.remoteId == remoteId) return;
		}
		Msg m;
		synchronized (history) {
			m = new Msg(nextId++, user, text, System.currentTimeMillis() / 1000);
			m.remoteId = remoteId;
			history.add(m); if (history.size() > 300) history.remove(0);
		}
		if (listener != null) try { listener.onMessage(m); } catch (Exception ignore) {}
	}

	// 待发出站消息（信令发送失败时缓存，后台补发）
	private static final java.util.List<Msg> pendingOut = new ArrayList<>();
	/**
	 * True while a retry thread runs; its finally block clears it, so the next enqueue can start a
	 * new one.
	 */
	private static volatile boolean retryOn = false;

	/**
	 * 12 s GET; callers treat null or a body not starting with '{' as no data.
	 */
	private static String fetch(String url)
	{
		return NetworkUtil.get(url, 12000);
	}

	// ---------------- 创建房间（HOST） ----------------

	/** 创建房间：发布本机信息（ntfy / MQTT / 信箱），等待对端加入后再连接 */
	public static boolean startHost(final String code, String name)
	{
		// Returns true at once. The real outcome reaches the listener through onStatus from the
		// worker below.
		stop();
		mode = MODE_HOST;
		roomCode = norm(code);
		myName = name == null ? "" : name;
		running = true;
		pool = Executors.newCachedThreadPool();
		status(ST_INIT, "正在准备…");

		pool.execute(new Runnable() { public void run() {
			try {
				// An unbound constructor picks an ephemeral local port; the same port is later
				// advertised in every interface candidate.
				udp = new DatagramSocket();
				udp.setSoTimeout(1500);

				// 1) STUN 拿公网端点（失败降级局域地址）
				status(ST_STUN, "正在获取公网地址…");
				self = discoverSelf(udp);
				if (self == null || !self.valid()) {
					status(ST_FAIL, "无法获取网络地址（请连接 WiFi 或移动网络后重试）");
					return;
				}
				if (self.lan) {
					status(ST_LAN, "公网地址获取失败，已切换为本机局域网地址 " + self.ip + "\n同一 WiFi / 路由器下可直连");
				}
				// 1.5) 启局域网 TCP 服务端
				final int srvPort = startLanServer();
				// 1.6) 收集本机所有候选入口（私网IPv4/IPv6/公网映射），整组发布供对端交叉打洞
				myCands.clear();
				myCands.addAll(collectCands(udp.getLocalPort(), srvPort));
				Log.d(TAG, "本机候选 " + myCands.size() + " 个: " + myCands);
				for (Cand c : myCands) Log.d(TAG, "  · " + c.kind() + " " + c.ip + " (" + c.iface + ")");

				// 2) 房主登记：发布到信令/公共信箱，等访客加入
				org.json.JSONObject hello = new org.json.JSONObject();
				// Both the single-endpoint fields and the "cands" list are sent, so candsFromJson
				// on the other side can fall back to the former.
				hello.put("role", "host"); hello.put("ip", self.ip); hello.put("port", self.port);
				hello.put("lan", self.lan);
				hello.put("srvIp", self.ip); hello.put("srvPort", srvPort); // 单端点字段
				hello.put("cands", candsToJson(myCands));                    // 本机多候选（双端交叉打洞）
				hello.put("ts", System.currentTimeMillis());
				hello.put("msgs", new org.json.JSONArray());
				// 2a) ntfy 信令优先
				String mqttErr = ntfyStart(true);
				if (mqttErr != null) {
					// 2b) 回退 MQTT
					Log.w(TAG, "ntfy 不可用: " + mqttErr + "，转 MQTT"); mqttErr = mqttStart(true);
				}
				if (mqttErr != null) {
					Log.w(TAG, "MQTT 不可用: " + mqttErr + "，尝试 HTTP 信箱");
					if (!publish(hello)) {
						status(ST_FAIL, "房间服务不可用（" + mqttErr + "）\n请检查网络后重试");
						return;
					}
				}
				// The hello loop also starts on the mailbox-only path, where it has no channel and
				// only sleeps until its deadline.
				startHelloLoop(hello);
				String cs = candSummary();
				status(ST_WAIT, (self.lan ? "房间已创建（局域网模式 " + self.ip + "）" : "房间已创建") + "，等待对方加入\n房间码 " + roomCode + (cs.isEmpty() ? "" : "\n本机地址：" + cs));
				// The receive loop must run before any peer ping arrives, so it starts before
				// waiting for the guest.
				startRecv();
				if (!mqttOn && !ntfyOn) startRelayPollOnce();
				// Watches the mailbox guest slot even when a channel is up, until a peer is seen
				// through that channel.
				startWaitPeer();
			} catch (Throwable t) {
				status(ST_FAIL, "创建失败: " + t.getMessage());
			}
		}});
		return true;
	}

	/** 房主循环读信箱，等到访客登记后启动打洞 */
	private static void startWaitPeer()
	{
		// Polls every 2 s for up to 5 minutes. It stops as soon as status leaves ST_WAIT/ST_PUNCH
		// or a channel has delivered the peer.
		pool.execute(new Runnable() { public void run() {
			long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
			while (running && System.currentTimeMillis() < deadline) {
				if (status != ST_WAIT && status != ST_PUNCH) return; // 已进入其他状态
				if (peerSeen && (mqttOn || ntfyOn)) return; // 信令通道已拿到对端，无需轮询信箱
				try {
					org.json.JSONObject guest = readGuest();
					if (guest != null) {
						Endpoint p = new Endpoint(guest.optString("ip", ""), guest.optInt("port", 0),
							guest.optBoolean("lan", false), guest.optString("ip", "").indexOf(':') >= 0);
						// Acts only when the guest entry names a different ip:port from the
						// current peer, so reading the same entry again does nothing.
						if (p.valid() && (peer == null || !p.toString().equals(peer.toString()))) {
							peer = p;
							peerLanSrvIp = guest.optString("srvIp", ""); peerLanSrvPort = guest.optInt("srvPort", 0);
							peerCands.clear();
							peerCands.addAll(candsFromJson(guest)); // 整组交叉打洞
							Log.d(TAG, "对端候选 " + peerCands.size() + " 个: " + peerCands);
							status(ST_PUNCH, (self != null && self.lan && p.lan)
								? "对方已加入（" + p.ip + "），正在同一网段内直连…" : "对方已加入，正在建立直连…");
							// This path only punches UDP; TCP racing starts only through
							// connectAll.
							pool.execute(new Runnable() { public void run() { punchAll(peerCands); } });
							return;
						}
					}
				} catch (Throwable ignore) {}
				try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
			}
		}});
	}

	/** 读取访客在信箱登记的信息 */
	private static org.json.JSONObject readGuest()
	{
		// Only kvdb.io has a readable slot. The guest writes to the room key plus "-guest", the
		// key read here.
		try {
			if (mailboxBase().contains("kvdb.io")) {
				// 访客写在 <房间槽>-guest
				String r = fetch(mailboxBase() + "/" + roomPath(roomCode) + "-guest");
				return r != null && r.trim().startsWith("{") ? new org.json.JSONObject(r.trim()) : null;
			}
		} catch (Exception ignore) {}
		return null;
	}

	// ---------------- 加入房间（GUEST） ----------------

	/** 加入房间：发布本机信息并等待房主端点，拿到后连接 */
	public static boolean startGuest(final String code, String name)
	{
		// Mirrors startHost but publishes a guest hello on the guest topics, and falls back to
		// reading the host's mailbox entry.
		stop();
		mode = MODE_GUEST;
		roomCode = norm(code);
		myName = name == null ? "" : name;
		running = true;
		pool = Executors.newCachedThreadPool();
		status(ST_INIT, "正在准备…");

		pool.execute(new Runnable() { public void run() {
			try {
				udp = new DatagramSocket();
				udp.setSoTimeout(1500);

				status(ST_STUN, "正在获取公网地址…");
				self = discoverSelf(udp);
				if (self == null || !self.valid()) {
					status(ST_FAIL, "无法获取网络地址（请连接 WiFi 或移动网络后重试）");
					return;
				}
				if (self.lan) {
					status(ST_LAN, "公网地址获取失败，已切换为本机局域网地址 " + self.ip + "\n仅同一 WiFi / 路由器下可连");
				}

				status(ST_WAIT, "正在查找房间 " + roomCode + "…");
				// Started before the listener and the hello so a host ping that arrives early is
				// not missed.
				startRecv(); // 监听 UDP（既接打洞，也接消息）
				// 启局域网 TCP 服务端，供对端直连
				startLanServer();
				myCands.clear();
				myCands.addAll(collectCands(udp.getLocalPort(), lanSrvPort));
				// 访客：整组候选发布到信令/公共信箱
				org.json.JSONObject me = new org.json.JSONObject();
				me.put("role", "guest"); me.put("ip", self.ip); me.put("port", self.port); me.put("lan", self.lan);
				me.put("srvIp", self.ip); me.put("srvPort", lanSrvPort);
				me.put("cands", candsToJson(myCands));
				me.put("ts", System.currentTimeMillis());
				String me1 = ntfyStart(false); if (me1 != null) { Log.w(TAG, "ntfy 不可用: " + me1 + "，转 MQTT"); me1 = mqttStart(false); }
				if (me1 != null) {
					Log.w(TAG, "MQTT 不可用: " + me1 + "，尝试 HTTP 信箱");
					// Mailbox path: read the host entry, write this guest's entry so the host's
					// startWaitPeer finds it, then connect on this worker.
					org.json.JSONObject room = readRoom();
					if (room == null) { status(ST_FAIL, "房间不存在或已过期（" + me1 + "）"); return; }
					peer = new Endpoint(room.optString("ip", ""), room.optInt("port", 0), room.optBoolean("lan", false));
					if (!peer.valid()) { status(ST_FAIL, "房间信息不完整"); return; }
					peerLanSrvIp = room.optString("srvIp", ""); peerLanSrvPort = room.optInt("srvPort", 0);
					peerCands.clear(); peerCands.addAll(candsFromJson(room));
					publishGuest(me);
					connectAll();
					return;
				}
				// 信令已建立：等对端，30 秒内无应答回退 HTTP 信箱
				startHelloLoop(me);
				status(ST_WAIT, "已加入房间 " + roomCode + "，正在等待对方响应…");
				if (!mqttOn && !ntfyOn) startRelayPoll(); // 有信令通道时不起信箱轮询
				waitAndFallback(me);
			} catch (Throwable t) {
				status(ST_FAIL, "加入失败: " + t.getMessage());
			}
		}});
		return true;
	}

	/** 等对端最多 30 秒；仍未发现则回退 HTTP 信箱读房间信息并连接 */
	private static void waitAndFallback(final org.json.JSONObject me)
	{
		// Checks once a second for 30 s. If no peer has shown up by then, it reads the host entry
		// from the mailbox and connects.
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			long deadline = System.currentTimeMillis() + 30_000;
			while (running && System.currentTimeMillis() < deadline) {
				if (peerSeen || status == ST_DIRECT || status == ST_LANSRV) return;
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			}
			// Checked again after the loop because the peer may have appeared during the last
			// sleep.
			if (!running || peerSeen) return;
			Log.w(TAG, "MQTT 等不到对方，回退 HTTP 信箱");
			org.json.JSONObject room = readRoom();
			if (room == null) {
				status(ST_RELAY, "暂未发现对方\n请确认对方已创建房间且房间码一致");
				return;
			}
			peer = new Endpoint(room.optString("ip", ""), room.optInt("port", 0), room.optBoolean("lan", false));
			if (!peer.valid()) return;
			peerLanSrvIp = room.optString("srvIp", ""); peerLanSrvPort = room.optInt("srvPort", 0);
			peerCands.clear(); peerCands.addAll(candsFromJson(room));
			publishGuest(me);
			// Set before connecting so a late hello on the channel cannot start a second
			// connectAll.
			peerSeen = true;
			connectAll();
		}});
	}

	/** 手动直连：绕开信令，直接对对端 ip:port 做 TCP 直连。 */
	public static boolean startManual(final String hostPort, String name)
	{
		// Input is checked before stop(), so a rejected address leaves the current session open;
		// its ST_FAIL report still goes through status().
		if (hostPort == null || hostPort.trim().isEmpty()) return false;
		String s = hostPort.trim();
		// 仅支持 IPv4
		if (s.indexOf(':') != s.lastIndexOf(':')) {
			status(ST_FAIL, "暂不支持 IPv6 地址，请填 IPv4（如 192.168.1.13:41235）");
			return false;
		}
		final int colon = s.lastIndexOf(':');
		// colon <= 0 covers both no colon at all and an empty host such as ":41235".
		if (colon <= 0) { status(ST_FAIL, "格式应为 ip:端口，例如 192.168.1.13:41235"); return false; }
		final String ip = s.substring(0, colon);
		final int port;
		try { port = Integer.parseInt(s.substring(colon + 1).trim()); } catch (NumberFormatException e) { status(ST_FAIL, "端口不是数字"); return false; }
		if (port <= 0 || port > 65535) { status(ST_FAIL, "端口范围不对"); return false; }
		stop();
		mode = MODE_GUEST;
		roomCode = "";
		myName = name == null ? "" : name;
		running = true;
		// 已给定对端地址，直接视为已发现对端
		peerSeen = true;
		pool = Executors.newCachedThreadPool();
		status(ST_PUNCH, "正在连接 " + ip + ":" + port + " …");
		pool.execute(new Runnable() { public void run() {
			// The listener starts too, so the other side may also connect in. No UDP socket is
			// made, so the punch paths return false at once.
			startLanServer();
			if (tryLanConnect(ip, port)) return;
			status(ST_FAIL, "连接 " + ip + ":" + port + " 失败\n请确认：\n· 对方已创建房间且保持在前台\n· 地址与端口抄写正确\n· 两端在同一 WiFi，或该地址可被直接访问");
		}});
		return true;
	}

	/** 读取房间信息条目 */
	private static org.json.JSONObject readRoom()
	{
		// kvdb.io only. The host's entry sits at the bare room key.
		try {
			String base = mailboxBase();
			if (base.contains("kvdb.io")) {
				String r = fetch(base + "/" + roomPath(roomCode));
				return r != null && r.trim().startsWith("{") ? new org.json.JSONObject(r.trim()) : null;
			}
		} catch (Exception e) { Log.w(TAG, "读房间失败: " + e.getMessage()); }
		return null;
	}

	/**
	 * Writes to the "-guest" key that readGuest on the host polls. The response is ignored.
	 */
	private static void publishGuest(org.json.JSONObject guest)
	{
		try {
			if (mailboxBase().contains("kvdb.io")) {
				NetworkUtil.post(mailboxBase() + "/" + roomPath(roomCode) + "-guest", null,
					guest.toString().getBytes(StandardCharsets.UTF_8), "application/json", 12000);
			}
		} catch (Exception ignore) {}
	}

	// ---------------- 打洞 ----------------

	/**
	 * 打洞：向对端端点高频发 ping，4 秒内收到对端包（lastRecvMs）即成功。
	 * 本地可达时 8 次 × 60ms，否则 25 次 × 120ms。
	 */
	private static boolean punch()
	{
		// Needs a peer and a socket. The CAS below leaves this call at once if another punch is
		// running.
		if (peer == null || !peer.valid() || udp == null) return false;
		if (!punching.compareAndSet(false, true)) return false;
		try {
			// esc keeps a quote in the nickname from breaking the JSON.
			byte[] ping = ("{\"t\":\"ping\",\"u\":\"" + esc(myName) + "\"}").getBytes(StandardCharsets.UTF_8);
			InetAddress addr;
			try { addr = InetAddress.getByName(peer.ip); }
			catch (UnknownHostException e) { Log.d(TAG, "打洞失败，对端地址无效: " + peer.ip); return false; }
			if (addr == null) return false;
			// 本地可达时轮次少、间隔短
			boolean lanFast = isReachableLocally(peer);
			// Locally reachable: 8 × 60 ms, about 0.5 s. Otherwise 25 × 120 ms = 3 s, which gives
			// NAT mappings on both sides time to open.
			int rounds = lanFast ? 8 : 25;
			long interval = lanFast ? 60 : 120;
			for (int i = 0; i < rounds && running; i++) {
				try { udp.send(new DatagramPacket(ping, ping.length, addr, peer.port)); } catch (Exception ignore) {}
				// Success is any peer packet in the last 4 s, recorded by markDirect in the
				// receive loop. So a packet that came just before punching started also counts.
				if (lastRecvMs > 0 && System.currentTimeMillis() - lastRecvMs < 4000) return true;
				try { Thread.sleep(interval); } catch (InterruptedException e) { return false; }
			}
			return (lastRecvMs > 0 && System.currentTimeMillis() - lastRecvMs < 4000);
		} finally { punching.set(false); }
	}

	/** 多候选交叉打洞：每轮向对端所有带 UDP 端口的候选（及 peer 端点）各发一次 ping，
	 *  轮间隔 120ms，本地可达 15 轮、否则 40 轮；4 秒内收到对端包即成功。 */
	private static boolean punchAll(java.util.List<Cand> cands)
	{
		if (peer == null || !peer.valid() || udp == null) return false;
		// 构造目标表：对端候选全集，缺 peer 端点时补上
		java.util.List<Cand> tos = cands != null && !cands.isEmpty() ? new ArrayList<>(cands) : new ArrayList<Cand>();
		boolean has = false;
		// The peer endpoint counts as present only if both ip and port match a candidate;
		// otherwise it is added as an extra target.
		for (Cand c : tos) if (peer.ip != null && peer.ip.equals(c.ip) && c.port == peer.port) { has = true; break; }
		if (!has && peer.ip != null) tos.add(new Cand(peer.ip, peer.port, 0, C_PUBLIC, ""));
		java.util.List<InetAddress> addrs = new ArrayList<>();
		java.util.List<Integer> ports = new ArrayList<>();
		for (Cand c : tos) {
			// TCP-only candidates (port 0) are skipped. Resolving a literal IP does no DNS lookup.
			if (c.port <= 0) continue;
			try {
				InetAddress a = InetAddress.getByName(c.ip);
				if (a != null) { addrs.add(a); ports.add(c.port); }
			} catch (UnknownHostException e) { Log.d(TAG, "打洞目标无效: " + c.ip); }
		}
		if (addrs.isEmpty()) return false;
		// The flag is taken only after the target list is built, so the early returns above never
		// leave it set.
		if (!punching.compareAndSet(false, true)) return false;
		try {
			byte[] ping = ("{\"t\":\"ping\",\"u\":\"" + esc(myName) + "\"}").getBytes(StandardCharsets.UTF_8);
			boolean lanFast = isReachableLocally(peer);
			// Each round sends one ping per target: 3 targets over 40 rounds is 120 datagrams in
			// about 4.8 s; locally reachable, 15 rounds take about 1.8 s.
			int rounds = lanFast ? 15 : 40;
			for (int i = 0; i < rounds && running; i++) {
				for (int j = 0; j < addrs.size(); j++) try {
					udp.send(new DatagramPacket(ping, ping.length, addrs.get(j), ports.get(j)));
				} catch (Exception ignore) {}
				if (lastRecvMs > 0 && System.currentTimeMillis() - lastRecvMs < 4000) return true;
				try { Thread.sleep(120); } catch (InterruptedException e) { return false; }
			}
			return (lastRecvMs > 0 && System.currentTimeMillis() - lastRecvMs < 4000);
		} finally { punching.set(false); }
	}

	/** 连接入口：并行 TCP 竞速直连所有候选 + UDP 多候选打洞；都不成功则改用中继。 */
	private static void connectAll()
	{
		// Reads the live candidate list; raceTcp and punchAll each take their own copy.
		java.util.List<Cand> cands = peerCands;
		status(ST_PUNCH, "正在尝试多条路径…（" + cands.size() + " 个候选）");
		java.util.concurrent.atomic.AtomicBoolean tcpOK = new java.util.concurrent.atomic.AtomicBoolean(false);
		if (pool != null && !pool.isShutdown() && !cands.isEmpty()) {
			// TCP racing runs on another thread and blocks up to 6 s there, while UDP punching
			// runs on this thread.
			pool.execute(new Runnable() { public void run() { tcpOK.set(raceTcp(peerCands)); } });
		}
		// UDP success counts only if TCP has not already taken the link as ST_LANSRV, which keeps
		// the TCP status.
		if (punchAll(cands) && status != ST_LANSRV) {
			status(ST_DIRECT, "已 P2P 直连（UDP 打洞成功）\n消息不经过服务器");
			return;
		}
		// UDP 打洞失败——最多再等 6 秒看 TCP 竞速是否成功
		int n = 0;
		while (n < 40 && running) {
			if (Boolean.TRUE.equals(tcpOK.get())) return;
			try { Thread.sleep(150); } catch (InterruptedException e) { break; }
			n++;
		}
		// Only when neither path worked does status move to relay, which also starts mailbox
		// polling once if no channel is up.
		if (Boolean.TRUE.equals(tcpOK.get()) || status == ST_LANSRV) return;
		status(ST_RELAY, "直连未成功，已切换为中继转发\n消息仍可正常收发");
		startRelayPollOnce();
	}

	// ---------------- 局域网 TCP 直连 ----------------
	/** 仅试对端单端点 TCP 服务端；失败则改用中继。 */
	private static void tryLanServerFallback()
	{
		// Tries only the peer's single srvIp/srvPort endpoint, then falls back to relay and
		// mailbox polling.
		if (tryLanConnect(peerLanSrvIp, peerLanSrvPort)) return;
		status(ST_RELAY, "直连未成功，已切换为中继转发\n消息仍可正常收发");
		startRelayPoll();
	}

	private static ServerSocket lanServer;   // IPv4 监听
	private static ServerSocket lanServerV6; // IPv6 监听（::），同一端口
	private static int lanSrvPort = 0;       // 监听端口
	private static String peerLanSrvIp = "";   // 对端局域 TCP 服务端 IP
	private static int peerLanSrvPort = 0;   // 对端局域 TCP 服务端端口
	/**
	 * Lets only one tryLanConnect call at a time; raceTcp does not use this flag.
	 */
	private static final java.util.concurrent.atomic.AtomicBoolean lanConnecting = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * lanConn, lanOut and lanIn are replaced together in bindLanSocket and cleared together in
	 * closeLan.
	 */
	private static Socket lanConn;           // 已建立的局域直连 socket
	private static BufferedWriter lanOut;
	private static BufferedReader lanIn;

	/** 启动局域 TCP 服务端：任意端口监听 IPv4，并尝试在同一端口监听 IPv6 (::)。
	 *  @return 监听端口，失败为 0 */
	private static int startLanServer()
	{
		// Earlier listeners are closed first, so a restart in the same session does not leave old
		// ports open.
		closeLanServerOnly();
		try {
			// IPv4：全网卡
			lanServer = new ServerSocket(0);
			lanServer.setReuseAddress(true);
			lanSrvPort = lanServer.getLocalPort();
			if (lanSrvPort <= 0) return 0;
			Log.d(TAG, "服务端已启动（IPv4 全网卡），端口 " + lanSrvPort);
			// IPv6：:: 同一端口，失败不影响 IPv4
			try {
				// Tries the IPv6 wildcard on the IPv4 port so one advertised tcpPort serves both;
				// failure just leaves it null.
				lanServerV6 = new ServerSocket(lanSrvPort, 50, java.net.InetAddress.getByName("::"));
				lanServerV6.setReuseAddress(true);
				Log.d(TAG, "服务端已启动（IPv6），端口 " + lanSrvPort);
			} catch (Throwable e6) {
				Log.d(TAG, "IPv6 服务端未启动（设备可能不支持）: " + e6.getMessage());
				lanServerV6 = null;
			}
			// Without a live pool the port is returned but nothing accepts on it.
			if (pool == null || pool.isShutdown()) return lanSrvPort;
			acceptLoop(lanServer);
			if (lanServerV6 != null) acceptLoop(lanServerV6);
			return lanSrvPort;
		} catch (Throwable t) {
			Log.d(TAG, "服务端启动失败: " + t.getMessage());
			lanSrvPort = 0;
			return 0;
		}
	}

	/** 在某监听器上起 accept 循环 */
	private static void acceptLoop(final ServerSocket srv)
	{
		if (srv == null) return;
		pool.execute(new Runnable() { public void run() {
			// Ends when the session stops or the listener closes. closeLanServerOnly closes it,
			// which makes accept() throw.
			while (running && srv != null && !srv.isClosed()) {
				try {
					Socket s = srv.accept();
					// 已有直连时拒绝新连接
					if (lanConn != null && !lanConn.isClosed()) { try { s.close(); } catch (Exception ignore) {} continue; }
					bindLanSocket(s);
				} catch (Exception e) {
					if (!running) return;
				}
			}
		}});
	}

	/** 把已连接的 socket 接管为局域直连，启动保活 + 读循环 */
	private static void bindLanSocket(Socket s) { bindLanSocket(s, ""); }
	/**
	 * Takes over any connected socket, accepted or dialled. via is the candidate kind shown in the
	 * status.
	 */
	private static void bindLanSocket(Socket s, String via)
	{
		try {
			s.setKeepAlive(true);
			// Timeout 0 makes reads block with no limit; the keepalive's 12 s silence check finds
			// a dead link instead.
			s.setSoTimeout(0);
			lanConn = s;
			lanOut = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			lanIn = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Refreshed here so the keepalive's 12 s window starts from the moment of connection,
			// not from an older packet.
			lastRecvMs = System.currentTimeMillis();
			status(ST_LANSRV, "已直连（" + (s.getInetAddress() != null ? s.getInetAddress().getHostAddress() : "") + (via != null && !via.isEmpty() ? " · " + via : "") + "）\n消息不经过服务器");
			// 启动保活 + 读循环
			startKeepAlive();
			startLanReadLoop();
		} catch (Throwable t) {
			Log.d(TAG, "接管 TCP 连接失败: " + t.getMessage());
			try { s.close(); } catch (Exception ignore) {}
		}
	}

	/** 局域 TCP 逐行读循环 */
	private static void startLanReadLoop()
	{
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			// Keeps the socket it started with, so it closes that one even if lanConn is replaced
			// later.
			Socket sock = lanConn;
			try {
				String line;
				while (running && lanIn != null && (line = lanIn.readLine()) != null) {
					if (line.trim().isEmpty()) continue;
					handleLanPacket(line.trim());
				}
			} catch (Exception ignore) {}
			// Once the socket is closed, the accept loop's isClosed() check lets a new connection
			// in.
			try { if (sock != null) sock.close(); } catch (Exception ignore) {}
			if (running) status(ST_RELAY, "直连已断开，正在改用中继");
		}});
	}

	/** 主动 TCP 连接对端 ip:port（4 秒超时），成功即接管为局域直连 */
	private static boolean tryLanConnect(String ip, int port)
	{
		// One 4 s attempt. A connection the accept loop took in the meantime still counts as
		// success.
		if (ip == null || ip.isEmpty() || port <= 0) return false;
		if (!lanConnecting.compareAndSet(false, true)) return false;
		try {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(ip, port), 4000);
			} catch (Throwable t) {
				Log.d(TAG, "TCP 直连 " + ip + ":" + port + " 失败: " + t.getMessage());
				try { s.close(); } catch (Exception ig) {}
				return false;
			}
			// The accept loop may have bound a link during the connect; this socket is then
			// dropped and true is still returned.
			if (lanConn != null && !lanConn.isClosed()) { try { s.close(); } catch (Exception e) {} return true; } // 已被 accept 接管
			bindLanSocket(s);
			return true;
		} finally {
			lanConnecting.set(false);
		}
	}

	/** 多候选 TCP 竞速：按优先级排序后，对前 12 个带 TCP 端口的候选错开发起连接，首个成功者接管。
	 *  @return 6 秒内是否有连接成功 */
	private static boolean raceTcp(final java.util.List<Cand> cands)
	{
		// Connects in priority order. The first socket to connect wins and the rest close their
		// sockets.
		if (cands == null || cands.isEmpty() || pool == null || pool.isShutdown()) return false;
		final java.util.List<Cand> tcps = sortCands(cands, true);
		final java.util.concurrent.atomic.AtomicBoolean won = new java.util.concurrent.atomic.AtomicBoolean(false);
		final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
		// Only the first 12 sorted entries are looked at, including ones without a TCP port, so
		// fewer than 12 dials may start.
		int n = Math.min(tcps.size(), 12);
		for (int i = 0; i < n; i++) {
			final Cand c = tcps.get(i);
			if (c.tcpPort <= 0) continue;
			// 错开发起：第 i 个延迟 i*120ms
			final int idx = i; final int delay = i * 120;
			pool.execute(new Runnable() { public void run() {
				if (delay > 0) try { Thread.sleep(delay); } catch (InterruptedException ignore) { return; }
				if (won.get() || !running) return;
				Socket s = null;
				try {
					s = new Socket(); s.connect(new InetSocketAddress(c.ip, c.tcpPort), 4000);
					// The CAS lets only the first connected socket win; later successes close
					// their own socket.
					if (won.compareAndSet(false, true)) {
						Log.d(TAG, "TCP 竞速命中 #" + idx + " " + c);
						if (lanConn != null && !lanConn.isClosed()) { try { s.close(); } catch (Exception ignore) {} } // 已被 accept 接管
						else bindLanSocket(s, c.kind());
						// Only the winner counts down. If every dial fails, await returns after
						// the full 6 s and won stays false.
						latch.countDown();
					} else try { s.close(); } catch (Exception ignore) {}
				} catch (Throwable t) {
					Log.d(TAG, "TCP 竞速 #" + idx + " " + c + " 失败: " + t.getMessage());
					if (s != null) try { s.close(); } catch (Exception ignore) {}
				}
			}});
		}
		// 等待连接成功，最多 6 秒
		try { latch.await(6, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
		return won.get();
	}

	/** 处理局域 TCP 收到的一行 JSON（ping/pong/msg） */
	private static void handleLanPacket(String line)
	{
		// One JSON object per line. Unknown types and bad JSON are ignored without closing the
		// link.
		try {
			org.json.JSONObject o = new org.json.JSONObject(line);
			String t = o.optString("t", "");
			if ("ping".equals(t) || "pong".equals(t)) {
				// ping and pong both prove the link is alive; only a ping gets a pong back, so the
				// two sides don't echo forever.
				lastRecvMs = System.currentTimeMillis();
				if (status != ST_LANSRV) status(ST_LANSRV, "已直连（WiFi 服务端）");
				if ("ping".equals(t)) lanWrite("{\"t\":\"pong\"}");
				return;
			}
			if ("msg".equals(t)) {
				lastRecvMs = System.currentTimeMillis();
				addIncoming(o.optString("u", "对方"), o.optString("x", ""));
				return;
			}
		} catch (Exception ignore) {}
	}

	/** 经局域 TCP 发一行 JSON，失败则交由调用者回退中继 */
	private static boolean lanWrite(String line)
	{
		try {
			if (lanOut != null && lanConn != null && !lanConn.isClosed()) {
				// Newline ends each message, which matches readLine on the other side; flush sends
				// it at once.
				lanOut.write(line); lanOut.write('\n'); lanOut.flush();
				return true;
			}
		} catch (Throwable t) {
			Log.d(TAG, "TCP 发送失败，退回中继: " + t.getMessage());
		}
		return false;
	}

	/** 只关服务端口（不动已建立的 socket） */
	private static void closeLanServerOnly()
	{
		// Closing the listeners unblocks their accept loops, while an open lanConn stays in use.
		try { if (lanServer != null) lanServer.close(); } catch (Exception ignore) {}
		try { if (lanServerV6 != null) lanServerV6.close(); } catch (Exception ignore) {}
		lanServer = null;
		lanServerV6 = null;
	}

	/** 关闭局域服务端 + 已连 socket（随 stop 调用） */
	private static void closeLan()
	{
		// Also clears the peer's server address, so the next session starts without it.
		closeLanServerOnly();
		lanSrvPort = 0;
		try { if (lanOut != null) lanOut.close(); } catch (Exception ignore) {}
		try { if (lanIn != null) lanIn.close(); } catch (Exception ignore) {}
		try { if (lanConn != null) lanConn.close(); } catch (Exception ignore) {}
		lanOut = null; lanIn = null; lanConn = null;
		peerLanSrvIp = ""; peerLanSrvPort = 0;
		lanConnecting.set(false);
	}

	/** 收到对端 UDP 包：标记直连并启动保活 */
	private static void markDirect()
	{
		// The keepalive starts only on the change into ST_DIRECT, so later packets just refresh
		// the timestamp.
		lastRecvMs = System.currentTimeMillis();
		if (status != ST_DIRECT) {
			status(ST_DIRECT, "直连成功 · 消息不经过服务器");
			startKeepAlive();
		}
	}

	/**
	 * Makes sure only one keepalive loop runs; it is cleared when the loop exits or on stop().
	 */
	private static volatile boolean keepAliveOn = false;
	/**
	 * Makes startRelayPollOnce start mailbox polling once per session; stop() resets it.
	 */
	private static volatile boolean relayStarted = false;

	/** 直连后每 4 秒发一次 ping 保持连接，12 秒无回音判定断线 */
	private static void startKeepAlive()
	{
		// Every 4 s it pings on the current path, TCP for ST_LANSRV and UDP otherwise. It exits
		// when status leaves both direct states.
		if (keepAliveOn) return;
		keepAliveOn = true;
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			while (running && keepAliveOn) {
				try {
					if (status != ST_DIRECT && status != ST_LANSRV) { keepAliveOn = false; return; }
					if (status == ST_LANSRV) lanWrite("{\"t\":\"ping\"}"); else sendRaw("{\"t\":\"ping\"}");
					// 12 秒未收到对方数据→判定断线
					if (System.currentTimeMillis() - lastRecvMs > 12000) {
						keepAliveOn = false;
						status(ST_RELAY, "连接已断开，正在改用中继");
						return;
					}
				} catch (Throwable ignore) {}
				try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
			}
		}});
	}

	// ---------------- 接收 ----------------

	private static void startRecv()
	{
		// One 4096-byte buffer is reused; a longer datagram is cut to its size.
		pool.execute(new Runnable() { public void run() {
			byte[] buf = new byte[4096];
			while (running && udp != null && !udp.isClosed()) {
				try {
					DatagramPacket pkt = new DatagramPacket(buf, buf.length);
					udp.receive(pkt);
					String s = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8).trim();
					if (s.isEmpty()) continue;
					handlePacket(s, pkt.getAddress().getHostAddress(), pkt.getPort());
				} catch (SocketTimeoutException e) {
					// 周期看一次状态
				} catch (Exception e) {
					// While running, errors are skipped. After stop() closes the socket, receive
					// throws and the loop ends.
					if (running) continue;
					break;
				}
			}
		}});
	}

	/** 来源是否为信令给出的对端（端点或候选之一）；端口可能被 NAT 重映射，只比地址 */
	private static boolean fromPeer(String ip)
	{
		// Strips any scope suffix and compares the address only, since NAT may change the source
		// port.
		int z = ip == null ? -1 : ip.indexOf('%');
		if (z > 0) ip = ip.substring(0, z);
		if (peer != null && peer.ip.equals(ip)) return true;
		for (Cand c : peerCands) if (c.ip.equals(ip)) return true;
		return false;
	}

	private static void handlePacket(String s, String fromIp, int fromPort)
	{
		// Drops packets whose address matches neither peer nor any candidate.
		if (!fromPeer(fromIp)) return; // 陌生来源的包不处理
		try {
			org.json.JSONObject o = new org.json.JSONObject(s);
			String t = o.optString("t", "");
			if ("ping".equals(t) || "pong".equals(t)) {
				// 收到对端 UDP 包 → 直连已打通
				markDirect();
				if (fromIp != null && !fromIp.isEmpty() && fromPort > 0) {
					// 记下实际来源（含 NAT 重映射后的端口），之后发包用它
					if (peer == null || !peer.ip.equals(fromIp) || peer.port != fromPort) {
						peer = new Endpoint(fromIp, fromPort);
					}
				}
				if ("ping".equals(t)) {
					// 回 pong（让对方也锁定直连）
					sendRaw("{\"t\":\"pong\"}");
				}
				return;
			}
			if ("msg".equals(t)) {
				markDirect(); // 直连消息说明已打通
				String u = o.optString("u", "对方");
				String x = o.optString("x", "");
				addIncoming(u, x);
				return;
			}
		} catch (Exception ignore) {}
	}

	private static void sendRaw(String payload)
	{
		try {
			// Does nothing without a socket or a valid peer, so callers cannot tell an early
			// return from a sent packet.
			if (udp == null || udp.isClosed() || peer == null || !peer.valid()) return;
			byte[] b = payload.getBytes(StandardCharsets.UTF_8);
			udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(peer.ip), peer.port));
		} catch (Exception e) {
			Log.d(TAG, "UDP 发送失败: " + e.getMessage());
		}
	}

	private static String esc(String s)
	{
		if (s == null) return "";
		// Escapes only backslash and quote: a"b becomes a\"b, keeping the hand-built ping JSON
		// valid.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// ---------------- 对外收发 ----------------

	/** 发送消息：先本地入库，再优先直连；直连不可用则走中继。
	 *  返回：true 表示已尝试发出（不代表对方已收到）。 */
	public static boolean send(String user, String text)
	{
		// The message enters history and reaches the listener before any network step, so it shows
		// locally whatever the send outcome.
		if (text == null || text.trim().isEmpty()) return false;
		Msg m;
		synchronized (history) {
			m = new Msg(nextId++, user, text, System.currentTimeMillis() / 1000);
			history.add(m);
			if (history.size() > 300) history.remove(0);
		}
		// 通知本机界面
		if (listener != null) try { listener.onMessage(m); } catch (Exception ignore) {}

		// 组装包
		org.json.JSONObject o = new org.json.JSONObject();
		try { o.put("t", "msg"); o.put("u", user); o.put("x", text); } catch (Exception ignore) {}
		String payload = o.toString();

		// UDP send. True is returned whenever status still reads ST_DIRECT afterwards, since UDP
		// gives no delivery report.
		if (status == ST_DIRECT) {
			sendRaw(payload);
			if (status == ST_DIRECT) return true; // 直连已发出
		}
		// On the TCP link a failed write falls through to relay, so the message is not lost.
		if (status == ST_LANSRV && lanWrite(payload)) return true;
		// 直连不可用 → 经信令通道或 HTTP 信箱中继
		relaySend(m);
		return true;
	}

	/** 将待发消息加入补发队列（最多保留约 50 条） */
	private static void enqueuePending(Msg m)
	{
		// Drops the oldest entry when size exceeds 50, so the queue holds at most 51 after each
		// add.
		synchronized (pendingOut) {
			if (pendingOut.size() > 50) pendingOut.remove(0);
			pendingOut.add(m);
			Log.d(TAG, "消息待发（队列 " + pendingOut.size() + "）");
		}
		startPendingRetry();
	}

	/** 启动后台补发线程（已在跑则跳过）：每 3 秒经信令通道重发队列中的消息 */
	private static void startPendingRetry()
	{
		// retryOn stops a second thread from starting. The thread exits when the queue is empty,
		// and its finally clears the flag.
		if (retryOn) return;
		if (pool == null || pool.isShutdown()) return;
		retryOn = true;
		pool.execute(new Runnable() { public void run() {
			try {
				while (running) {
					try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
					if (!running) return;
					java.util.List<Msg> snap;
					synchronized (pendingOut) {
						if (pendingOut.isEmpty()) return;
						snap = new ArrayList<>(pendingOut);
					}
					for (Msg m : snap) {
						if (!running) break;
						// A message leaves the queue only after signalSend returns true; with no
						// channel up it stays queued.
						boolean ok = (ntfyOn || mqttOn) && signalSend(m.id, m.user, m.text);
						if (ok) {
							synchronized (pendingOut) { pendingOut.remove(m); }
							Log.d(TAG, "补发成功，剩余 " + pendingOut.size());
						}
					}
				}
			} finally { retryOn = false; }
		}});
	}

	/** 中继路径：先经信令通道发送；失败则入补发队列，并写入 HTTP 信箱的单向槽（h2g / g2h） */
	private static void relaySend(final Msg m)
	{
		// The channel is tried first. Only when that fails is the message queued and also written
		// to the mailbox.
		if ((ntfyOn || mqttOn) && signalSend(m.id, m.user, m.text)) return;
		enqueuePending(m);
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			try {
				org.json.JSONObject o = new org.json.JSONObject();
				o.put("u", m.user); o.put("x", m.text); o.put("i", m.id);
				// 房主发给访客/访客发给房主，各写自己的槽，避免互相覆盖
				String base = mailboxBase();
				// Each side writes its own direction slot, and each write replaces the last, so
				// the other side's poll sees only the newest message there.
				if (base.contains("kvdb.io")) {
					NetworkUtil.post(base + "/" + roomPath(roomCode) + "-" + (mode == MODE_HOST ? "h2g" : "g2h"), null,
						o.toString().getBytes(StandardCharsets.UTF_8), "application/json", 12000);
				}
			} catch (Exception ignore) {}
		}});
	}

	/** 中继轮询：定时读取对端投递的消息条目 */
	private static void startRelayPoll()
	{
		// While direct or with a channel up it idles in 3 s steps; otherwise it reads the mailbox
		// every 2.5 s.
		if (pool == null || pool.isShutdown()) return;
		pool.execute(new Runnable() { public void run() {
			while (running) {
				// 已直连或有信令通道时不读信箱
				if (status == ST_DIRECT || mqttOn || ntfyOn) { try { Thread.sleep(3000); } catch (InterruptedException e) { return; } continue; }
				pullRelay();
				try { Thread.sleep(2500); } catch (InterruptedException e) { return; }
			}
		}});
	}

	/** 拉取对端发来的中继消息 */
	private static void pullRelay()
	{
		// 仅 kvdb.io 信箱支持中继读取
		if (!mailboxBase().contains("kvdb.io")) return;
		try {
			String dir = (mode == MODE_HOST ? "g2h" : "h2g");
			String raw = fetch(mailboxBase() + "/" + roomPath(roomCode) + "-" + dir);
			if (raw == null || !raw.trim().startsWith("{")) return;
			org.json.JSONObject o = new org.json.JSONObject(raw.trim());
			long rid = o.optLong("i", 0);
			// Ids are the sender's local ids, which only increase. With lastRelayId 4, a slot
			// holding i=5 is shown once, and later reads of i=5 are skipped.
			if (rid <= lastRelayId) return; // 已处理
			lastRelayId = rid;
			// 有中继消息 == 当前走中继模式
			if (status != ST_RELAY) status(ST_RELAY, "直连未通，已转中继转发");
			String u = o.optString("u", "对方");
			String x = o.optString("x", "");
			addIncoming(u, x);
		} catch (Exception ignore) {}
	}

	private static void addIncoming(String user, String text)
	{
		// Empty text is dropped. Each arrival gets a new local id with no dedupe, unlike
		// deliverRemote.
		if (text == null || text.isEmpty()) return;
		Msg m;
		synchronized (history) {
			m = new Msg(nextId++, user, text, System.currentTimeMillis() / 1000);
			history.add(m);
			if (history.size() > 300) history.remove(0);
		}
		if (listener != null) try { listener.onMessage(m); } catch (Exception ignore) {}
	}

	private static void status(int st, String desc)
	{
		// Stored before the listener is told, so a callback that reads getStatus sees the new
		// value.
		status = st;
		// 等待/打洞/中继且无信令通道时，启动信箱轮询（只启动一次）
		if ((st == ST_WAIT || st == ST_PUNCH || st == ST_RELAY) && !mqttOn && !ntfyOn) {
			startRelayPollOnce();
		}
		if (listener != null) try { listener.onStatus(st, desc); } catch (Exception ignore) {}
	}

	/** 只启动一次信箱轮询 */
	private static void startRelayPollOnce()
	{
		if (relayStarted) return;
		relayStarted = true;
		startRelayPoll();
	}

	public static int getStatus() { return status; }

	public static String statusText()
	{
		switch (status) {
			case ST_INIT: return "准备中";
			case ST_STUN: return "获取公网地址";
			case ST_WAIT: return "等待对方";
			case ST_PUNCH: return "建立直连";
			case ST_DIRECT: return "P2P 直连";
			case ST_RELAY: return "中继转发";
			case ST_LANSRV: return "直连";
			case ST_LAN: return "局域网地址";
			case ST_FAIL: return "连接失败";
			default: return "未连接";
		}
	}

	public static String getRoomCode() { return roomCode; }
	public static boolean isDirect() { return status == ST_DIRECT; }
	public static int getMode() { return mode; }
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while messages keep arriving.
	 */
	public static List<Msg> getHistory() { synchronized (history) { return new ArrayList<>(history); } }

	/** 结束会话，释放资源（退出聊天时调用） */
	public static void stop()
	{
		// running is cleared first so every loop exits. Closing the sockets and calling
		// shutdownNow unblocks receive, accept, readLine and the sleeps. history, nextId, listener
		// and mailboxIdx stay as they are.
		running = false;
		relayStarted = false;
		keepAliveOn = false;
		// 复位状态/角色/对端/本机地址，避免残留影响下次会话
		status = ST_INIT;
		mode = MODE_IDLE;
		peer = null;
		self = null;
		myCands.clear();
		peerCands.clear();
		lastRecvMs = 0;
		lastRelayId = 0;
		try { if (udp != null) udp.close(); } catch (Exception ignore) {}
		udp = null;
		peerSeen = false;
		synchronized (pendingOut) { pendingOut.clear(); }
		closeNtfy();
		closeMqtt();
		closeLan();
		if (pool != null) {
			try { pool.shutdownNow(); } catch (Exception ignore) {}
			pool = null;
		}
	}
}
