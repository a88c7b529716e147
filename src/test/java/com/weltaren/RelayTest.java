/*
 * Checks both ends of a relay that works without the website, on a fresh Phone.shop before each
 * test. In the RELAY role, a phone sends a received payment on as a signed SMS to its route's
 * seller number, spends one token and dials nothing. A seller phone learns a relay's number and
 * key from its QR text. It then turns into orders only those lines, by SMS or as UDP on
 * LocalLink.PORT, that come from that number and carry a matching signature.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: payments handed between a relay phone and its seller phone without the website. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Before
    public void setUp() { Phone.shop(); }

    /** A payment line signed with the relay phone's key, as its SMS or local link carries it. */
    private static String signed(String receipt, int amount, String phone) {
        // Signed with the same key the QR text at 427 hands over, so the seller phone can check
        // it.
        return "BR1 " + receipt + " " + amount + " " + phone + " " + RelaySms.sig("ABCDEFGHJK", receipt, amount, phone);
    }

    @Test
    public void relayPhoneForwardsAPaymentBySignedSms() {
        Relay.setRole(Phone.app(), Relay.RELAY);
        // The Ksh50 payment matches no offer at 20, so it takes route 7, whose seller number is
        // set next.
        Relay.setUnmatchedRoute(Phone.app(), 7);
        RelaySms.setSellerNumber(Phone.app(), 7, "0733000777");
        // With Wi-Fi off, the SMS is the path the test expects the payment to take.
        LocalLink.setWifiOn(Phone.app(), false);
        Phone.pay(50, Phone.CUSTOMER, "TLO1BC2DE3");
        // Sending happens off the main thread; the outbox empties once the SMS has gone.
        Phone.until(() -> Relay.outboxSize(Phone.app()) == 0);
        assertEquals("RELAYED", Phone.status(1));
        assertEquals(99, Phone.db().tokenBalance());
        String key = RelaySms.key(Phone.app());
        assertEquals("0733000777: Bingwa Relay payment BR1 TLO1BC2DE3 50 0712345678 "
                + RelaySms.sig(key, "TLO1BC2DE3", 50, Phone.CUSTOMER), Phone.sms());
        // A relay phone passes the payment on rather than selling it.
        assertNull(Phone.dialled());
    }

    @Test
    public void sellerPhoneSellsSignedPaymentsFromItsRelayBySmsAndWifi() throws Exception {
        // Linked by scanning the relay phone's QR code.
        assertTrue(RelaySms.learnFromQr(Phone.app(), "BINGWA-LINK:1|N=0722000999|K=ABCDEFGHJK"));
        // Correctly signed, but sent from a number other than the learned 0722000999, so it must
        // be ignored.
        Sms.receive("0722000888", "Bingwa Relay payment " + signed("TLP1BC2DE3", 20, Phone.CUSTOMER));
        // The amount is changed after signing, so the signature no longer matches and the line is
        // ignored.
        Sms.receive("0722000999", "Bingwa Relay payment " + signed("TLP1BC2DE4", 20, Phone.CUSTOMER).replace(" 20 ", " 99 "));
        assertNull(Phone.db().orderById(1));
        Sms.receive("0722000999", "Bingwa Relay payment " + signed("TLP1BC2DE5", 20, Phone.CUSTOMER));
        assertEquals("*180*5*2#", Phone.dialled());
        assertEquals("0712345678", Phone.db().orderById(1)[2]);

        // The same line over the shop's Wi-Fi is acknowledged and queued.
        LocalLink.startListening(Phone.app());
        try (DatagramSocket relay = new DatagramSocket()) {
            relay.setSoTimeout(100);
            byte[] line = ("BRW1 0 " + signed("TLP1BC2DE6", 20, "0798765432")).getBytes();
            String reply = null;
            // Up to 100 reads of 100 ms each, about 10 s, resending every 20th try in case the
            // listener was not yet up. Each timeout runs the main looper so the app can handle the
            // packet.
            for (int i = 0; i < 100 && reply == null; i++) {
                if (i % 20 == 0) relay.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), LocalLink.PORT));
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    relay.receive(p);
                    reply = new String(p.getData(), 0, p.getLength());
                } catch (SocketTimeoutException e) {
                    Phone.later(0);
                }
            }
            assertEquals("OK TLP1BC2DE6", reply);
        }
        Phone.later(0);
        // Order 1 is still in its USSD session, so the second order waits, ready.
        assertEquals("READY_FOR_USSD", Phone.status(2));
        assertEquals("0798765432", Phone.db().orderById(2)[2]);
    }
}
