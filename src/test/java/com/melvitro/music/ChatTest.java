package com.melvitro.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitro.music.util.LanChat;
import com.melvitro.music.util.P2PChat;
import com.melvitro.music.util.WordFilter;
import com.melvitro.stubs.Ntfy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {
    private ActivityController<ChatActivity> ctl;
    private ChatActivity chat;
    private SecondPhone friend;

    @Before public void openFromMain() throws Exception {
        Ntfy.install(stubs);
        LanChat.clearHistory();          // the room's history is per process, and tests share one
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_chat).performClick();
        ctl = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        chat = ctl.get();
        edits().get(0).setText("Ann");
        friend = new SecondPhone();
    }

    @After public void leave() throws Exception {
        ctl.pause().stop().destroy();
        friend.call("LanChat", "stop");
        friend.call("P2PChat", "stop");
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private List<EditText> edits() {
        List<EditText> e = new ArrayList<>();
        for (View v : all(chat.getWindow().getDecorView(), EditText.class)) e.add((EditText) v);
        return e;
    }

    private void press(String label) {
        for (View v : all(chat.getWindow().getDecorView(), Button.class))
            if (((Button) v).getText().toString().equals(label)) { v.performClick(); return; }
        throw new AssertionError(label);
    }

    private boolean shows(String text) {
        for (View v : all(chat.getWindow().getDecorView(), TextView.class))
            if (!(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return true;
        return false;
    }

    private String status() { return ((TextView) all(chat.getWindow().getDecorView(), TextView.class).get(1)).getText().toString(); }

    private void say(String text) {
        edits().get(2).setText(text);
        press("发送");
    }

    @Test public void lanHostAndJoinedGuestExchangeMessages() throws Exception {
        press("建房");
        waitFor(() -> status().startsWith("房间已创建"), 10000);
        friend.listen("LanChat", "OnMessage");
        assertTrue((Boolean) friend.call("LanChat", "joinRoom", "127.0.0.1"));
        friend.call("LanChat", "send", "Bob", "hi from bob");
        waitFor(() -> shows("Bob：hi from bob"), 10000);
        say("hello bob");
        waitFor(() -> friend.got.contains("Ann：hello bob"), 10000);
    }

    @Test public void aWrongRoomCodeLeavesTheLanRoomAsItWas() throws Exception {
        press("建房");
        waitFor(() -> status().startsWith("房间已创建"), 10000);
        String before = status();
        assertTrue((Boolean) friend.call("LanChat", "joinRoom", "127.0.0.1"));
        edits().get(1).setText("AB");
        press("加入");
        assertEquals("房间码不对", ShadowToast.getTextOfLatestToast());
        assertEquals(before, status());
        friend.call("LanChat", "send", "Bob", "still here");
        waitFor(() -> shows("Bob：still here"), 10000);
    }

    @Test public void p2pHostAndGuestMeetThroughNtfy() throws Exception {
        press("P2P 建房");
        String code = edits().get(1).getText().toString();
        assertTrue(P2PChat.validCode(code));
        waitFor(() -> status().contains("等待对方加入"), 20000);
        friend.listen("P2PChat", "OnEvent");
        friend.call("P2PChat", "startGuest", code, "Bob");
        waitFor(() -> P2PChat.getStatus() == P2PChat.ST_DIRECT || P2PChat.getStatus() == P2PChat.ST_LANSRV
                || P2PChat.getStatus() == P2PChat.ST_RELAY, 30000);
        friend.call("P2PChat", "send", "Bob", "found you");
        waitFor(() -> shows("Bob：found you"), 20000);
        try (DatagramSocket eve = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {   // a stranger on the UDP port
            String self = P2PChat.selfEndpointText();
            int port = Integer.parseInt(self.substring(self.lastIndexOf(':') + 1, self.indexOf('（')));
            for (String p : new String[]{"{\"t\":\"ping\",\"u\":\"Eve\"}", "{\"t\":\"msg\",\"u\":\"Eve\",\"x\":\"planted\"}"}) {
                byte[] b = p.getBytes(StandardCharsets.UTF_8);
                eve.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
            }
            eve.setSoTimeout(1500);
            try { eve.receive(new DatagramPacket(new byte[512], 512)); throw new AssertionError("the stranger got an answer"); }
            catch (SocketTimeoutException expected) { }
        }
        say("welcome");
        waitFor(() -> friend.got.contains("Ann：welcome"), 20000);
        assertFalse(shows("Eve：planted"));
    }

    @Test public void manualAddressConnects() throws Exception {
        friend.listen("P2PChat", "OnEvent");
        friend.call("P2PChat", "startHost", "ROOM42", "Bob");
        final Pattern addr = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)");
        final String[] hostPort = new String[1];
        waitFor(() -> {
            try {
                Matcher m = addr.matcher(String.valueOf(friend.call("P2PChat", "candSummary")));
                if (m.find()) hostPort[0] = m.group(1) + ":" + m.group(2);
            } catch (Exception ignored) {}
            return hostPort[0] != null;
        }, 20000);
        edits().get(1).setText(hostPort[0]);
        press("直连");
        waitFor(() -> P2PChat.getStatus() == P2PChat.ST_LANSRV || P2PChat.getStatus() == P2PChat.ST_DIRECT, 20000);
        say("direct hello");
        waitFor(() -> friend.got.contains("Ann：direct hello"), 20000);
    }

    @Test public void emptyMessageIsNotSentAndBadWordsAreStarred() throws Exception {
        press("本机");
        say("   ");
        idle();
        assertFalse(shows("Ann："));
        say("this is shit, add vx abc12345");
        waitFor(() -> shows("Ann：this is ****, add ******"), 10000);
        assertEquals("excellent", WordFilter.filter("excellent"));
        assertTrue(WordFilter.hasBad("first line\nmy qq 123456789"));
    }
}
