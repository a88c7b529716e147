package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Delivers an SMS the way the phone does: an SMS_RECEIVED broadcast carrying 3GPP SMS-DELIVER PDUs. */
final class Sms {
    private Sms() {}

    /** Sends the body from the sender (a number, or letters such as MPESA) and runs what it starts. */
    static void receive(String sender, String body) {
        java.util.List<byte[]> parts = new java.util.ArrayList<>();
        for (int i = 0; i < body.length(); i += 150) {
            parts.add(pdu(sender, body.substring(i, Math.min(body.length(), i + 150))));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", parts.toArray(new Object[0]));
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                  // no SMSC address
        out.write(0x04);                  // SMS-DELIVER
        if (sender.matches("\\+?[0-9]+")) {
            String digits = sender.replace("+", "");
            out.write(digits.length());
            out.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                out.write((hi << 4) | lo);
            }
        } else {
            byte[] packed = pack(sender);
            out.write((sender.length() * 7 + 3) / 4);   // semi-octets used
            out.write(0xD0);              // alphanumeric, GSM 7-bit
            out.write(packed, 0, packed.length);
        }
        out.write(0x00);                  // protocol id
        out.write(0x00);                  // GSM 7-bit
        java.util.Calendar t = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        int[] stamp = {t.get(java.util.Calendar.YEAR) % 100, t.get(java.util.Calendar.MONTH) + 1,
                t.get(java.util.Calendar.DAY_OF_MONTH), t.get(java.util.Calendar.HOUR_OF_DAY),
                t.get(java.util.Calendar.MINUTE), t.get(java.util.Calendar.SECOND), 0};
        for (int v : stamp) out.write(((v % 10) << 4) | (v / 10)); // now, UTC, swapped BCD
        out.write(text.length());
        byte[] packed = pack(text);
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    private static byte[] pack(String text) {
        byte[] septets = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) septets[i] = (byte) gsm(text.charAt(i));
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        int bit = 0;
        for (byte s : septets) {
            for (int b = 0; b < 7; b++, bit++) {
                if (((s >> b) & 1) != 0) out[bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
        return out;
    }

    private static int gsm(char c) {
        if (c == '@') return 0;
        if (c == '_') return 0x11;
        if (c == '\n') return 0x0A;
        return c;  // the GSM basic set matches ASCII for letters, digits and common punctuation
    }
}
