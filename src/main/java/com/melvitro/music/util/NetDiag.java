/*
 * Runs a network diagnosis and returns it as a Result. diagnose() reads the local IPv4 and global
 * IPv6 first, then asks plain-text web services for the public IPv4. Next it sends STUN Binding
 * Requests from one UDP socket and compares the external ports the servers report, which gives a
 * NAT class. Last, buildVerdict turns the NAT class and the IPv6 flag into verdict and advice
 * text. publicIpOnly() runs only the public-IP step.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络诊断工具：查公网 IP、本机 IPv4 / 全局 IPv6，用 STUN 探测 NAT 类型，并给出结论和建议。
 */
public class NetDiag {

    private static final String TAG = "NetDiag";

    // 查询公网 IP 的服务：按顺序逐个尝试，拿到就停
    private static final String[] IP_SERVICES = {
            "http://myip.ipip.net",
            "http://icanhazip.com",
            "http://www.3322.org/dyndns/getip",
            "http://pv.sohu.com/cityjson",
            "http://ip.360.cn/IPShare/info",
            "https://api.ipify.org",
            "http://ip-api.com/json",
    };

    /** 只查公网 IP，不做 NAT 探测 */
    public static String publicIpOnly() {
        // A fresh Result is used just to carry the answer, so this returns "" when every service
        // fails.
        Result r = new Result();
        queryPublicIp(r);
        return r.publicIp;
    }

    /**
     * 跑一遍完整诊断，可传入一个已经绑定好的 UDP socket 用来做 STUN 探测。
     * 若传入的 socket 为 null 或已关闭，会自动新建一个，用完后关闭。
     */
    public static Result diagnose(DatagramSocket socket) {
        // The order of the steps matters: probeNat compares the mapped address with r.localIp and
        // checks it for CGNAT, and buildVerdict reads natType and hasGlobalV6, so each step must
        // run after the ones that fill those fields.
        Result r = new Result();

        // 1) 本机地址
        r.localIp = localIPv4();
        r.globalIpv6 = globalIPv6();
        r.hasGlobalV6 = r.globalIpv6 != null && !r.globalIpv6.isEmpty();

        // 2) 公网 IP：逐个服务尝试，拿到就停
        queryPublicIp(r);

        // 3) NAT 类型探测：同一个 socket 向不同 STUN 服务器发请求，看映射端口是否跟着变
        boolean owned = false;
        // owned marks a socket created here; only that socket is closed in finally, and a caller's
        // open socket is left open.
        DatagramSocket probeSocket = socket;
        try {
            if (probeSocket == null || probeSocket.isClosed()) {
                probeSocket = new DatagramSocket();
                owned = true;
            }
            // This timeout is set on the caller's socket too and stays on it after the probe;
            // stunQuery sets the same value again before each receive.
            probeSocket.setSoTimeout(3000);
            probeNat(probeSocket, r);
        } catch (Exception e) {
            Log.d(TAG, "NAT 探测失败: " + e.getMessage());
        } finally {
            if (owned && probeSocket != null) {
                try { probeSocket.close(); } catch (Exception ignored) {}
            }
        }

        // 4) 结论：
        buildVerdict(r);
        return r;
    }

    /**
     * 按顺序请求各个服务，第一个能解析出合法 IPv4 的就采用；全部失败则公网 IP 置空。
     */
    private static void queryPublicIp(Result r) {
        // Services are tried one after another, so the worst case is all seven requests failing in
        // turn before publicIp is cleared.
        for (final String url : IP_SERVICES) {
            String resp = NetworkUtil.get(url, 4000);
            // A null or empty reply counts as a failure for that service, and the loop moves to
            // the next one.
            if (resp == null || resp.isEmpty()) continue;
            String ip = extractIp(resp);
            if (ip != null) {
                r.publicIp = ip;
                r.publicIpFrom = hostOf(url);
                return;  // 拿到就收工，后面的不用再试
            }
            // 服务返回了内容但解不出 IP，试下一个
        }
        // The reset to "" also clears any earlier value on a reused Result.
        r.publicIp = "";
    }

    /** 从响应里抠出合法的 IPv4。要么纯 IP 直接命中，要么从 JSON 字段里挖，要么从文本里跑正则。 */
    private static String extractIp(String resp) {
        if (resp == null) return null;
        String s = resp.trim();

        // 纯文本：响应开头就是 IP
        String firstLine = s.split("\\s+")[0].trim();
        if (isIpv4(firstLine)) return firstLine;

        // JSON 字段：挖 "ip"/"cip"/"query" 三个常见字段，任一命中且合法就用
        String[] keys = {"\"ip\"", "\"cip\"", "\"query\""};
        for (String k : keys) {
            int i = s.indexOf(k);
            if (i < 0) continue;
            int c = s.indexOf('"', i + k.length());
            if (c < 0) continue;
            int e = s.indexOf('"', c + 1);
            if (e < 0) continue;
            String cand = s.substring(c + 1, e).trim();
            if (isIpv4(cand)) return cand;
        }

        // HTML / 文本夹杂：正则取第一个 1.2.3.4 形态的串，验合法
        Matcher m = Pattern
                .compile("\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\b")
                .matcher(s);
        // Only the first dotted match is checked. If that one is rejected, for example a 10.x
        // address, null is returned even when a later match would pass.
        if (m.find()) {
            String cand = m.group(1);
            if (isIpv4(cand)) return cand;
        }
        return null;
    }

    /** 验一下串是不是合法的 IPv4：4 段、每段 0-255、且不是 192.168 / 127 / 10 / 169.254 这些段。 */
    private static boolean isIpv4(String s) {
        if (s == null || s.isEmpty()) return false;
        // split drops trailing empty pieces, so "1.2.3." gives three parts and is rejected. A
        // non-numeric part throws in parseInt and is caught as false.
        String[] parts = s.split("\\.");
        if (parts.length != 4) return false;
        try {
            for (String p : parts) {
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            }
        } catch (Exception e) {
            return false;
        }
        // 要的是公网 IP，内网段排除掉
        return !s.startsWith("192.168.") && !s.startsWith("127.")
                && !s.startsWith("10.") && !s.startsWith("169.254.");
    }

    private static String hostOf(String url) {
        try {
            String s = url.substring(url.indexOf("://") + 3);
            int slash = s.indexOf('/');
            return slash > 0 ? s.substring(0, slash) : s;
        } catch (Exception e) {
            return url;
        }
    }

    // ---------- NAT 探测 ----------

    /** 用同一个 socket 依次问三个公开 STUN 服务器，拿到两个映射后比较外部端口是稳定还是飘。 */
    private static void probeNat(DatagramSocket s, Result r) {
        // All three servers are queried from the same socket, so every request leaves from the
        // same local port. Only the external port can then differ between replies.
        String[] hosts = {"stun.voipbuster.com", "stun.12voip.com", "stun.schlund.de"};
        int[]    ports = {3478, 3478, 3478};

        String ip1 = null, ip2 = null;
        Integer port1 = null, port2 = null;
        for (int i = 0; i < hosts.length; i++) {
            String[] r2 = stunQuery(hosts[i], ports[i], s, 3000);
            if (r2 == null) continue;
            // The first reply fills mappedAddr and stunServer. The second reply is used only for
            // its port, and the loop stops there.
            if (ip1 == null) {
                ip1 = r2[0];
                port1 = Integer.parseInt(r2[1]);
                r.mappedAddr = ip1 + ":" + r2[1];
                r.stunServer = hosts[i] + ":" + ports[i];
            } else {
                ip2 = r2[0];
                port2 = Integer.parseInt(r2[1]);
                break; // 拿到两个就够判 NAT 了
            }
        }
        // No reply at all leaves the type unknown and skips the CGNAT check below.
        if (ip1 == null) {
            r.natType = NAT_UNKNOWN;
            return;
        }
        // If the mapped IP equals the local IPv4, no translation took place. This return also
        // comes before the CGNAT override. localIp is "" when no wlan/eth address was found, so
        // this never matches in that case.
        if (ip1.equals(r.localIp)) {
            r.natType = NAT_NONE; // 映射地址就是本机地址 = 公网直连
            return;
        }
        boolean isPrivateLocal = isPrivateV4(r.localIp); // 本机是内网 IP（192.168/10/172.16-31）

        // 只能区分三态：
        //   - 两个点外部端口相同 = 锥型
        //   - 两个点外部端口不同 = 对称型
        //   - 只拿到一个点       = 按受限锥型处理
        if (ip2 != null && port1 != null && port2 != null) {
            // Example: replies with ports 40001 and 40001 give full cone, while 40001 and 40007
            // give symmetric.
            int p1 = port1.intValue(), p2 = port2.intValue();
            // 同样的本地端口、不同目的地，外部端口不一样 = NAT 在按目的地分配 = 对称型
            if (p1 != p2) {
                r.natType = NAT_SYMMETRIC;
            } else {
                r.natType = NAT_FULL_CONE;
            }
        } else {
            // 只有一个点拿到：区分不了，只能给受限锥型
            r.natType = isPrivateLocal ? NAT_RESTRICTED : NAT_RESTRICTED;
        }

        // 本机 IP 落在 100.64-127 段时打 CGNAT 标签，即便端口稳定也覆盖掉上面的结果
        if (isCgnat(r.localIp)) {
            // Runs last, so a local 100.64–100.127 address replaces whichever type was set above.
            r.natType = NAT_CGNAT;
        }
    }

    /** 本机是不是运营商级 NAT：IP 落在 100.64.x.x - 100.127.x.x 段 */
    private static boolean isCgnat(String ip) {
        if (ip == null) return false;
        if (ip.startsWith("100.")) {
            try {
                int seg2 = Integer.parseInt(ip.split("\\.")[1]);
                return seg2 >= 64 && seg2 <= 127;
            } catch (Exception e) { return false; }
        }
        return false;
    }

    /** 是否是 192.168 / 10 / 172.16-31 这些内网段。 */
    private static boolean isPrivateV4(String ip) {
        if (ip == null) return false;
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true;
        if (ip.startsWith("172.")) {
            try {
                int seg2 = Integer.parseInt(ip.split("\\.")[1]);
                return seg2 >= 16 && seg2 <= 31;
            } catch (Exception e) { return false; }
        }
        return false;
    }

    /** 发一个 STUN Binding Request，等回包，返回服务器看到的映射 {ip, port}，拿不到返回 null。
     * 回包至少 20 字节才够解析头。 */
    private static String[] stunQuery(String host, int port, DatagramSocket socket, int soTimeout) {
        try {
            InetAddress server = InetAddress.getByName(host);
            byte[] req = stunRequest();
            // The hostname is resolved, then the request is sent from the shared socket to the
            // server on the given port.
            socket.send(new DatagramPacket(req, req.length, server, port));

            // A reply longer than 512 bytes is cut to the buffer size by DatagramPacket.
            byte[] rb = new byte[512];
            DatagramPacket rp = new DatagramPacket(rb, rb.length);
            socket.setSoTimeout(soTimeout);
            socket.receive(rp);

            ByteBuffer buf = ByteBuffer.wrap(rp.getData(), 0, rp.getLength());
            // A STUN header is 20 bytes: type, body length, cookie and a 12-byte transaction id,
            // all big-endian by ByteBuffer default.
            if (buf.remaining() < 20) return null;
            if ((buf.getShort() & 0xFFFF) != 0x0101) return null; // Binding Success
            int len = buf.getShort() & 0xFFFF;
            buf.getInt(); // magic cookie
            byte[] txid = new byte[12];
            buf.get(txid);
            // end is 20 + the length field from the header, so attribute parsing stops at the
            // body's declared end, not at the packet's end.
            int end = buf.position() + len;

            // Each attribute starts with a 4-byte type/length header. An attribute whose length
            // runs past end stops the loop.
            while (buf.position() + 4 <= end) {
                int t = buf.getShort() & 0xFFFF;
                int l = buf.getShort() & 0xFFFF;
                if (buf.position() + l > end) break;
                if (t == 0x0020 || t == 0x0001) { // XOR-MAPPED / MAPPED
                    // A mapping value needs 8 bytes for IPv4: reserved, family, port and four
                    // address bytes. Shorter values are skipped.
                    if (l < 8) { buf.position(buf.position() + l); continue; }
                    buf.get(); // reserved
                    int family = buf.get() & 0xFF;
                    int p = buf.getShort() & 0xFFFF;
                    // Family 0x01 is IPv4. For other families the 4 bytes already read are taken
                    // off, and the remaining l - 4 bytes are skipped.
                    if (family != 0x01) { buf.position(buf.position() + l - 4); continue; }
                    byte[] addr = new byte[4];
                    buf.get(addr);
                    if (t == 0x0020) { // 走 XOR 去异或
                        // The port is XORed with the top 16 bits of the cookie. Each address byte
                        // is XORed with the matching cookie byte, most significant first.
                        p ^= 0x2112;
                        // magic cookie = 0x2112A442
                        int mc = 0x2112A442;
                        for (int i = 0; i < 4; i++) addr[i] ^= (byte) ((mc >>> (24 - 8 * i)) & 0xFF);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        if (i > 0) sb.append('.');
                        // & 0xFF turns Java's signed bytes into 0..255 before they are printed.
                        sb.append(addr[i] & 0xFF);
                    }
                    // The first IPv4 mapping attribute in the reply is returned, whether it is the
                    // XOR or the plain form.
                    return new String[]{sb.toString(), String.valueOf(p)};
                } else {
                    buf.position(buf.position() + l);
                    // 属性按 4 字节对齐
                    int pad = l & 3;
                    if (pad != 0) buf.position(buf.position() + (4 - pad));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "STUN " + host + " 失败: " + e.getMessage());
        }
        return null;
    }

    private static byte[] stunRequest() {
        // The request is just the 20-byte header with an empty body, so the length field is 0.
        ByteBuffer b = ByteBuffer.allocate(20);
        b.putShort((short) 0x0001); // Binding Request
        b.putShort((short) 0x0000); // length = 0
        b.putInt(0x2112A442);       // magic cookie
        // Math.random() is below 1, so each byte value is in 0..255 before the cast.
        for (int i = 0; i < 12; i++) b.put((byte) (Math.random() * 256)); // transaction id
        return b.array();
    }

    // ---------- 本机地址 ----------

    /** 读本机 wlan* / eth* 网卡上的 IPv4，取遇到的第一个。 */
    private static String localIPv4() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en != null && en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                // Interfaces that are down or loopback are skipped. Only names starting with wlan
                // or eth can supply an address, so other interfaces give "".
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = (ni.getName() == null ? "" : ni.getName()).toLowerCase();
                for (Enumeration<java.net.InetAddress> ad = ni.getInetAddresses();
                     ad.hasMoreElements(); ) {
                    java.net.InetAddress a = ad.nextElement();
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    if (a instanceof Inet4Address) {
                        String h = a.getHostAddress();
                        if (h != null && !h.isEmpty()) {
                            if (name.startsWith("wlan")) return h;
                            if (name.startsWith("eth")) return h;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "读本机 IPv4 失败: " + e.getMessage());
        }
        return "";
    }

    /** 读本机全局 IPv6（非 fe80，2xxx / 3xxx 开头），靠这个判断有没有可用 v6。 */
    private static String globalIPv6() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en != null && en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (Enumeration<java.net.InetAddress> ad = ni.getInetAddresses();
                     ad.hasMoreElements(); ) {
                    java.net.InetAddress a = ad.nextElement();
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    if (a instanceof Inet6Address) {
                        String h = a.getHostAddress();
                        if (h == null || h.isEmpty()) continue;
                        // A scope suffix such as %wlan0 is cut off before the prefix checks.
                        int pct = h.indexOf('%');
                        if (pct > 0) h = h.substring(0, pct);
                        String lower = h.toLowerCase();
                        // 只要非 fe80:: 的全局单播（2xxx / 3xxx 开头）
                        if (lower.startsWith("fe80")) continue;
                        // The first address starting with 2 or 3 is returned, so the result
                        // depends on the order the interfaces are listed.
                        if (lower.startsWith("2") || lower.startsWith("3")) return h;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "读 IPv6 失败: " + e.getMessage());
        }
        return "";
    }

    // ---------- 结论 ----------

    private static void buildVerdict(Result r) {
        StringBuilder v = new StringBuilder();
        StringBuilder adv = new StringBuilder();

        // The default branch covers NAT_UNKNOWN and any other value.
        switch (r.natType) {
            case NAT_NONE:
                v.append("没有 NAT，你用的是真公网 IP，可以直接被连上。");
                adv.append("直连可用，不需要中继。");
                break;
            case NAT_FULL_CONE:
                v.append("锥型 NAT：打洞成功率高。");
                adv.append("UDP 打洞可以试试。");
                break;
            case NAT_RESTRICTED:
                v.append("受限锥型 NAT：打洞有一定概率成功。");
                adv.append("先试打洞，失败会自动转中继。");
                break;
            case NAT_SYMMETRIC:
                v.append("对称型 NAT：打洞几乎不可能成功。");
                adv.append("建议直接走中继，别等打洞超时。");
                break;
            case NAT_CGNAT:
                v.append("运营商级 NAT（CGNAT）：公网 IP 是多人共享的，外部无法主动连入。");
                adv.append("这是移动网络下的正常现象，不是软件故障，走中继即可。");
                break;
            default:
                v.append("UDP 探测无响应，可能被网络屏蔽。");
                adv.append("只能走中继。");
                break;
        }

        // The IPv6 note is added after the NAT text whatever the NAT type is.
        if (r.hasGlobalV6) {
            v.append(" 已检测到全局 IPv6，若对方也有 IPv6 可绕过 NAT 直连。");
            adv.append(" 优先尝试 IPv6 直连。");
        } else {
            adv.append(" 若无 IPv6，则使用中继转发。");
        }

        r.verdict = v.toString();
        r.advice = adv.toString();
    }

    // ---------- NAT 类型常量 ----------
    public static final int NAT_UNKNOWN = 0;       // 无法确定
    public static final int NAT_NONE = 1;        // 公网直连
    public static final int NAT_FULL_CONE = 2;     // 稳定映射（锥型）
    public static final int NAT_RESTRICTED = 3;    // 拿不到多点 → 受限锥型
    public static final int NAT_SYMMETRIC = 4;     // 端口按目的飘 → 对称型（最难打）
    public static final int NAT_CGNAT = 5;         // 运营商级 NAT（本机是 100.64-127 段 IP）

    /**
     * Any value outside 1..5, NAT_UNKNOWN included, maps to the UDP-blocked text.
     */
    public static String natTypeName(int t) {
        switch (t) {
            case NAT_NONE: return "无 NAT（公网 IP）";
            case NAT_FULL_CONE: return "完全锥型";
            case NAT_RESTRICTED: return "受限锥型";
            case NAT_SYMMETRIC: return "对称型";
            case NAT_CGNAT: return "运营商级 NAT（CGNAT）";
            default:   return "未能确定（UDP 被挡）";
        }
    }

    /** 诊断结果。 */
    public static class Result {
        public String publicIp = "";        // 公网 IP
        public String publicIpFrom = "";    // 是哪个服务拿到的
        /**
         * Left as "" when no STUN server replied. Otherwise it holds the first server's reply as
         * ip:port.
         */
        public String mappedAddr = "";      // STUN 视角的出口 ip:port（打洞用）
        public String localIp = "";         // 本机 IPv4
        public String globalIpv6 = "";      // 全局 IPv6（可能为空）
        public boolean hasGlobalV6;         // 是否有可用的全局 IPv6（v6 直连可能）
        public int natType = NAT_UNKNOWN;   // NAT 类型
        /**
         * Stores host:port of the server whose reply filled mappedAddr.
         */
        public String stunServer = "";
        public String verdict = "";         // 人话结论
        public String advice = "";          // 建议走哪条路线
    }
}
