/*
 * Carries a signed payment line from one phone to another over the local network or a paired
 * Bluetooth link, and turns a received line back into a payment. A sender builds the line with
 * line(), then sendWifi broadcasts it over UDP or sendBluetooth writes it to one paired address,
 * and each waits for an "OK <code>" reply. On the receiving phone, startListening runs one daemon
 * thread per transport, and both feed each incoming line to handleLine. handleLine checks the
 * target id and signature and posts the payment to the main thread. Settings and Bluetooth choices
 * per device live in one private preferences file shared by all the static methods.
 */
package com.weltaren;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "Local Link" is the phone-to-phone path that needs no airtime:
 *
 * - NEARBY Wi-Fi: a receiving phone answers a broadcast UDP packet, so the
 *   sender finds it on its own - no IP typing, nothing to configure.
 * - BLUETOOTH: the send goes to the paired phone chosen for the target device.
 *
 * Either way the payment arrives as a signed key line and is handed to
 * MpesaSmsReceiver.process, the same path an SMS takes.
 *
 * Trust: every line is signed with the relay key and checked on receipt; a
 * line whose signature does not match is rejected with "NO".
 */
public final class LocalLink {

    static final int PORT = 47822;
    static final UUID BT_UUID = UUID.fromString("6b1f3c2e-8a4d-4f0e-9c51-2b7d3e9a1c47");

    private static final String PREFS = "local_link";

    /**
     * Groups: 1 target device id, 2 receipt code of 6 to 12 capitals or digits, 3 amount of up to
     * six digits, 4 a ten-digit phone starting 01 or 07, 5 an eight-hex-digit signature; find() is
     * used, so surrounding text is tolerated.
     */
    private static final Pattern MSG = Pattern.compile(
            "BRW1\\s+(\\d+)\\s+BR1\\s+([A-Z0-9]{6,12})\\s+(\\d{1,6})\\s+(0[17]\\d{8})\\s+([0-9a-f]{8})");

    /**
     * Payments are posted here so that MpesaSmsReceiver.process runs on the main thread rather
     * than on a listener thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each flag is set before its listener thread starts and cleared in that thread's finally, so
     * startListening can start a listener again after it dies.
     */
    private static volatile boolean udpRunning = false;
    private static volatile boolean btRunning = false;

    private LocalLink() {
    }

    private static SharedPreferences prefs(Context c) {
        // Going through the application context makes every caller read and write the same file,
        // whatever Context it passes in.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --------------------------- settings ------------------------------------

    /** Both wireless controls are on by default; per device they can be
     *  switched off here. */
    public static boolean wifiOn(Context c) {
        return prefs(c).getBoolean("wifi", true);
    }

    public static void setWifiOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("wifi", on).apply();
    }

    public static boolean btOn(Context c) {
        return prefs(c).getBoolean("bt", true);
    }

    public static void setBtOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("bt", on).apply();
    }

    /** The paired-phone link this business chose for one linked device ("" = none). */
    public static String btAddress(Context c, long deviceId) {
        return prefs(c).getString("bt_" + deviceId, "");
    }

    public static String btName(Context c, long deviceId) {
        return prefs(c).getString("btn_" + deviceId, "");
    }

    /**
     * A null or empty address removes both the address and the name keys for the device, so
     * btAddress then returns "" and sendBluetooth skips the device.
     */
    public static void setBt(Context c, long deviceId, String address, String name) {
        if (address == null || address.isEmpty()) {
            prefs(c).edit().remove("bt_" + deviceId).remove("btn_" + deviceId).apply();
        } else {
            prefs(c).edit().putString("bt_" + deviceId, address)
                    .putString("btn_" + deviceId, name == null ? "" : name).apply();
        }
    }

    // --------------------------- bluetooth discovery -------------------------

    public static boolean btAllowed(Context c) {
        // Before API 31 no runtime permission is checked here, and from 31 on BLUETOOTH_CONNECT
        // must be granted.
        return Build.VERSION.SDK_INT < 31
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean btReady() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        return a != null && a.isEnabled();
    }

    /** Paired phones as {name, address} pairs - whom the shop owner can choose. */
    @SuppressWarnings("MissingPermission")
    public static List<String[]> pairedPhones(Context c) {
        List<String[]> out = new ArrayList<>();
        if (!btAllowed(c)) return out;
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) return out;
            for (BluetoothDevice d : a.getBondedDevices()) {
                String n = d.getName();
                // When a bonded device has no name, its address is used as the display name, so
                // the first entry is never null.
                out.add(new String[]{n == null || n.isEmpty() ? d.getAddress() : n, d.getAddress()});
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    // --------------------------- sending --------------------------------------

    static String line(Context c, String code, int amount, String phone) {
        String key = RelaySms.key(c);
        // Lower case is raised and any character other than A-Z or 0-9 is dropped, so "ab-12cd"
        // becomes "AB12CD". The signature is taken over this cleaned code, the same form
        // handleLine verifies.
        String clean = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        return "BR1 " + clean
                + " " + amount + " " + phone + " " + RelaySms.sig(key, clean, amount, phone);
    }

    /** Broadcast the line on every local network and wait for this exact
     *  code to be acknowledged. True = delivered with no airtime used. */
    static boolean sendWifi(Context c, long deviceId, String code, int amount, String phone) {
        if (!wifiOn(c)) return false;
        // The reply is compared against the cleaned code, matching the code that handleLine echoes
        // back in its "OK" line.
        final String wanted = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        String payload = "BRW1 " + deviceId + " " + line(c, code, amount, phone);
        byte[] data = payload.getBytes();
        List<InetAddress> targets = broadcasts();
        if (targets.isEmpty()) return false;
        try (DatagramSocket s = new DatagramSocket()) {
            s.setBroadcast(true);
            // With this timeout each receive blocks at most 1.2 s. A timeout throws and ends that
            // round's wait, so the whole send lasts about 3.6 s at most over the three rounds.
            s.setSoTimeout(1200);
            byte[] buf = new byte[256];
            for (int round = 0; round < 3; round++) {
                for (InetAddress t : targets) {
                    try {
                        // A failed send to one broadcast address is skipped, so the other
                        // addresses still get the packet.
                        s.send(new DatagramPacket(data, data.length, t, PORT));
                    } catch (Exception ignored) {
                    }
                }
                // 1.2s window for acknowledgements on the way back
                long until = System.currentTimeMillis() + 1200;
                while (System.currentTimeMillis() < until) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        String reply = new String(p.getData(), 0, p.getLength()).trim();
                        // Replies that are not "OK" plus this exact code, including "NO" or an OK
                        // for another code, are ignored, and the loop keeps waiting until the
                        // window ends.
                        if (reply.equals("OK " + wanted)) return true;
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Send over a PAIRED Bluetooth phone. True = delivered with no airtime. */
    @SuppressWarnings("MissingPermission")
    static boolean sendBluetooth(Context c, long deviceId, String code, int amount, String phone) {
        // Any disabled setting, missing permission or powered-off adapter returns false straight
        // away, without opening a socket.
        if (!btOn(c) || !btAllowed(c) || !btReady()) return false;
        String addr = btAddress(c, deviceId);
        if (addr.isEmpty()) return false; // no paired phone chosen for this device
        final String wanted = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        BluetoothSocket sock = null;
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            try {
                // Discovery is cancelled before connecting, and a failure to cancel is ignored so
                // the send still goes ahead.
                a.cancelDiscovery();
            } catch (Exception ignored) {
            }
            BluetoothDevice dev = a.getRemoteDevice(addr);
            sock = dev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
            final BluetoothSocket watchdog = sock;
            Thread w = new Thread(() -> {
                try {
                    Thread.sleep(12000);
                    // Closing the socket from this thread makes a blocked connect() or readLine()
                    // throw, and the catch below then returns false after about 12 s.
                    watchdog.close(); // a dead peer cannot hang the send
                } catch (Exception ignored) {
                }
            });
            w.setDaemon(true);
            w.start();
            sock.connect();
            OutputStream out = sock.getOutputStream();
            // The trailing newline lets the receiver's readLine() return the whole line.
            out.write(("BRW1 " + deviceId + " " + line(c, code, amount, phone) + "\n").getBytes());
            out.flush();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream()));
            String reply = in.readLine();
            // Interrupting the watchdog ends its sleep with an exception, so it does not close the
            // socket; the finally block closes it instead.
            w.interrupt();
            // Only "OK" plus the cleaned code counts as delivered, while "NO", a null from a
            // closed stream, or any other reply gives false.
            return reply != null && reply.trim().equals("OK " + wanted);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static List<InetAddress> broadcasts() {
        List<InetAddress> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                // Interfaces that are down or loopback are skipped, and duplicate broadcast
                // addresses from several interfaces are added only once.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress b = ia.getBroadcast();
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
            // The limited broadcast address is appended last as a fallback for interfaces that
            // report no broadcast address.
            InetAddress all = InetAddress.getByName("255.255.255.255");
            if (!out.contains(all)) out.add(all);
        } catch (Exception ignored) {
        }
        return out;
    }

    // --------------------------- receiving ------------------------------------

    /** Start the Wi-Fi (UDP) and Bluetooth listeners, each only once. */
    public static void startListening(Context c) {
        Context ctx = c.getApplicationContext();
        // Listeners are not started on a relay edition, on a phone whose role is "RELAY", or
        // before RelaySms is ready.
        if (Relay.edition(ctx) || "RELAY".equals(Relay.role(ctx)) || !RelaySms.ready(ctx)) return;
        if (!udpRunning) {
            udpRunning = true;
            Thread t = new Thread(() -> {
                try (DatagramSocket s = new DatagramSocket(null)) {
                    s.setReuseAddress(true);
                    s.setBroadcast(true);
                    // Reuse is enabled before binding, which is why the socket is made unbound
                    // with a null address.
                    s.bind(new InetSocketAddress(PORT));
                    // The buffer is reused on every receive, but each packet is turned into a
                    // String before the next receive overwrites it.
                    byte[] buf = new byte[512];
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        String reply;
                        // A line that cannot be handled gets no answer, and the listener goes on.
                        try {
                            reply = handleLine(ctx,
                                    new String(p.getData(), 0, p.getLength()), "same Wi-Fi");
                        } catch (Exception e) {
                            reply = null;
                        }
                        // Over Wi-Fi a null from handleLine, meaning the line is not for this
                        // phone, gets no reply at all. Bluetooth instead sends "NO" back to its
                        // single peer.
                        if (reply != null) {
                            byte[] b = reply.getBytes();
                            try {
                                s.send(new DatagramPacket(b, b.length,
                                        p.getAddress(), p.getPort()));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    udpRunning = false;
                }
            }, "bingwa-wifi-link");
            t.setDaemon(true);
            t.start();
        }
        // Bluetooth listening is checked only when this method is called. If the adapter is off
        // then, a later call is needed to start it.
        if (!btRunning && btAllowed(ctx) && btReady()) {
            btRunning = true;
            Thread t = new Thread(() -> {
                BluetoothServerSocket server = null;
                try {
                    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                    server = a.listenUsingInsecureRfcommWithServiceRecord("BingwaRelay", BT_UUID);
                    while (true) {
                        // Connections are served one at a time; the next accept waits until this
                        // socket is answered and closed.
                        BluetoothSocket sock = server.accept();
                        try {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(sock.getInputStream()));
                            // Only the first line is read. If the peer closes first, readLine
                            // gives null and handleLine returns null, which is answered with "NO".
                            String reply = handleLine(ctx, in.readLine(), "Bluetooth");
                            OutputStream out = sock.getOutputStream();
                            out.write(((reply == null ? "NO" : reply) + "\n").getBytes());
                            out.flush();
                            Thread.sleep(300); // let the sender read before we close
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                sock.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (server != null) server.close();
                    } catch (Exception ignored) {
                    }
                    btRunning = false;
                }
            }, "bingwa-bt-link");
            t.setDaemon(true);
            t.start();
        }
    }

    public static boolean wifiListening() {
        return udpRunning;
    }

    public static boolean btListening() {
        return btRunning;
    }

    /** Verify a received line and hand the payment to the normal workflow.
     *  Returns the acknowledgement line ("OK <code>"), "NO", or null when the
     *  line is not a relay line or is meant for another phone. */
    static String handleLine(Context c, String line, String via) {
        if (line == null) return null;
        Matcher m = MSG.matcher(line.trim());
        if (!m.find()) return null;
        long targetId = Long.parseLong(m.group(1));
        long myId = Relay.myId(c);
        // A target or local id of 0 or less acts as a wildcard. For example, target 5 with local
        // id 7 returns null, while target 0 is accepted by every phone.
        if (targetId > 0 && myId > 0 && targetId != myId) return null; // not ours
        String code = m.group(2);
        int amount = Integer.parseInt(m.group(3));
        String phone = m.group(4);
        DatabaseHelper db = new DatabaseHelper(c);
        // The signature is recomputed from the parsed code, amount and phone with the relay key
        // and must equal group 5 exactly. A mismatch, or a phone not yet ready, is logged and
        // answered "NO".
        if (!RelaySms.ready(c)
                || !RelaySms.sig(RelaySms.relayKey(c), code, amount, phone).equals(m.group(5))) {
            db.addLog("Relay payment by " + via + " ignored: the key does not match "
                    + "(check the relay key in Link devices)");
            return "NO";
        }
        // A code already stored as a receipt is not processed again but is still acknowledged
        // below, so a sender retrying the same line stops after one payment.
        if (!db.receiptExists(code)) {
            CountDownLatch latch = new CountDownLatch(1);
            MAIN.post(() -> {
                try {
                    MpesaPayment p = new MpesaPayment(code, "MPESA", phone, amount,
                            System.currentTimeMillis());
                    p.raw = "";
                    db.addLog("Payment " + code + " (KES " + amount + ") came from the relay by " + via);
                    // hand over to the same workflow an SMS takes
                    MpesaSmsReceiver.process(c, p, "", true, phone);
                } catch (Exception ignored) {
                } finally {
                    latch.countDown();
                }
            });
            try {
                // If the main thread does not finish within 8 s, the wait gives up and "OK" is
                // still returned while the posted work may yet run.
                latch.await(8, TimeUnit.SECONDS); // give the main thread time to take the payment
            } catch (Exception ignored) {
            }
        }
        return "OK " + code;
    }
}
