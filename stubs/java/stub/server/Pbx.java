/*
 * Stand-in for the PBX (the IAX2 peer the app registers with and calls through; a server, not
 * rebuilt). It speaks the IAX2 library stand-in's own text-line protocol over UDP, not IAX2: the
 * messages are listed at the top of com.welsalia.corraleta.protocol.netse.BinderSE. It accepts a
 * registration only with an extension and password that addAccount issued, and lets it lapse when
 * it is not refreshed for LAPSE ms. A call to a registered extension rings that extension; any
 * other destination rings, is answered after RING ms and stays up until a side hangs up. A
 * transfer notes its target and drops the side that asked for it. Each call keeps what tests
 * read: its DTMF digits, held state, transfer target and who hung up.
 */
package stub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Pbx {
    /** A registration lapses when not refreshed for this long; the library refreshes every 20 s. */
    public static final long LAPSE = 60000;
    /** How long a call to an outside number rings before the PBX answers it. */
    public static final long RING = 1000;

    /** One call as the PBX sees it. */
    public static class Call {
        public final String from;
        public final String to;
        public volatile boolean answered;
        public volatile boolean held;
        public volatile boolean ended;
        public volatile String dtmf = "";
        public volatile String transferTo;
        public volatile String hungUpBy;
        final String id;
        /** The extensions still in the call. */
        final Set<String> in = ConcurrentHashMap.newKeySet();

        Call(String id, String from, String to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    private final int udpPort;
    private DatagramSocket sock;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshed = new ConcurrentHashMap<>();
    private final Map<String, Call> lastCalls = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new HashMap<>();

    public Pbx(int udpPort) {
        this.udpPort = udpPort;
    }

    public void start() {
        try {
            sock = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::serve, "PBX");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        sock.close();
    }

    /** Forgets every account, registration and call (the server's reset). */
    public synchronized void reset() {
        accounts.clear();
        addresses.clear();
        refreshed.clear();
        lastCalls.clear();
        calls.clear();
    }

    public void addAccount(String extension, String password) {
        accounts.put(extension, password);
    }

    public boolean isRegistered(String ext) {
        Long t = refreshed.get(ext);
        return t != null && System.currentTimeMillis() - t < LAPSE;
    }

    public boolean isBusy(String ext) {
        Call c = lastCalls.get(ext);
        return c != null && c.in.contains(ext);
    }

    /** The last call the extension made or received, or null. */
    public Call lastCall(String ext) {
        return lastCalls.get(ext);
    }

    private void serve() {
        byte[] b = new byte[1500];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                return;
            }
            try {
                handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(" ", -1), p.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void handle(String[] f, SocketAddress src) throws IOException {
        String ext = null;
        for (Map.Entry<String, SocketAddress> e : addresses.entrySet()) {
            if (e.getValue().equals(src)) ext = e.getKey();
        }
        Call c = f.length > 1 ? calls.get(f[1]) : null;
        switch (f[0]) {
            case "REG":
                if (f[2].equals(accounts.get(f[1]))) {
                    addresses.put(f[1], src);
                    refreshed.put(f[1], System.currentTimeMillis());
                    send(src, "REGACK");
                } else {
                    send(src, "REGREJ");
                }
                break;
            case "UNREG":
                refreshed.remove(ext);
                send(src, "UNREGACK");
                break;
            case "NEW":
                if (!isRegistered(f[2]) || !f[3].equals(accounts.get(f[2]))) {
                    send(src, "HANGUP " + f[1]);
                    break;
                }
                Call call = new Call(f[1], f[2], f[4]);
                calls.put(call.id, call);
                boolean busy = isBusy(call.to);
                call.in.add(call.from);
                lastCalls.put(call.from, call);
                send(src, "ACCEPT " + call.id);
                if (!isRegistered(call.to)) {
                    send(src, "RINGING " + call.id);
                    new Thread(() -> answerLater(call)).start();
                } else if (busy) {
                    end(call, call.to);
                } else {
                    call.in.add(call.to);
                    lastCalls.put(call.to, call);
                    send(addresses.get(call.to), "NEW " + call.id + " " + call.from);
                }
                break;
            case "RINGING":
                send(addresses.get(c.from), "RINGING " + c.id);
                break;
            case "ANSWER":
                answer(c);
                break;
            case "HANGUP":
                end(c, ext);
                break;
            case "DTMF":
                c.dtmf += f[2];
                break;
            case "HOLD":
                c.held = true;
                break;
            case "UNHOLD":
                c.held = false;
                break;
            case "TRANSFER":
                c.transferTo = f[2];
                c.in.remove(ext);
                c.ended = c.in.isEmpty();
                send(src, "HANGUP " + c.id);
                break;
        }
    }

    private void answerLater(Call c) {
        try {
            Thread.sleep(RING);
            synchronized (this) {
                if (!c.ended) answer(c);
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    private void answer(Call c) throws IOException {
        c.answered = true;
        for (String e : c.in) send(addresses.get(e), "ANSWERED " + c.id);
    }

    private void end(Call c, String by) throws IOException {
        if (c.ended) return;
        c.hungUpBy = by;
        c.ended = true;
        for (String e : c.in) send(addresses.get(e), "HANGUP " + c.id);
        c.in.clear();
    }

    private void send(SocketAddress to, String line) throws IOException {
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        sock.send(new DatagramPacket(b, b.length, to));
    }
}
