/*
 * Stand-in for a "what is my IP" service (stubs/, not part of the app): answers each request with
 * the address the caller comes from as the outside world sees it. Here every caller is on this
 * machine behind a simulated uplink, so that is the uplink's public address given at install.
 */
package com.melvitro.stubs;

public final class IpEcho implements StubServer.Handler {
    private final String uplink;

    private IpEcho(String uplink) { this.uplink = uplink; }

    public static void install(StubServer s, String host, String uplinkAddress) {
        s.handle(host, new IpEcho(uplinkAddress));
    }

    @Override public StubServer.Response handle(StubServer.Request r) {
        String from = r.headers.getOrDefault("x-forwarded-for", uplink);
        return StubServer.Response.of(200, "text/plain", from + "\n");
    }
}
