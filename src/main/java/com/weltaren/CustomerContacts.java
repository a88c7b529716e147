package com.weltaren;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Saves every new customer into the phone's contacts, named from the SMS
 * (first name, optionally the second) followed by the chosen ending.
 * Every customer seen is also kept in a contacts book with the outcome.
 */
public final class CustomerContacts {

    private static final String PREFS = "bingwa_prefs";        // toggle + ending
    private static final String SAVED = "contacts_saved";     // phone -> first-saved time
    // One book of every known customer and what became of their contact
    // (SAVED, IN_PHONE, FAILED, NO_PERMISSION).
    private static final String BOOK = "contacts_book";       // phone -> STATUS|name|time
    private static final String UNSENT = "contacts_unsent";   // phone -> not yet sent

    public static final String ST_SAVED = "SAVED";
    public static final String ST_IN_PHONE = "IN_PHONE";
    public static final String ST_FAILED = "FAILED";
    public static final String ST_NO_PERMISSION = "NO_PERMISSION";


    /** Write one contact's result into the contacts book. */
    private static void record(Context c, String phone, String status,
                               String name) {
        // A '|' in the name would shift the STATUS|name|time fields that unsent() splits on, so it
        // is replaced by a space.
        String clean = name == null ? "" : name.replace("|", " ").trim();
        // Each call overwrites the row and queues the phone again, so a status change is sent even
        // after an earlier markSent().
        c.getSharedPreferences(BOOK, Context.MODE_PRIVATE).edit()
                .putString(phone, status + "|" + clean + "|"
                        + System.currentTimeMillis()).apply();
        // Mark it as not yet sent.
        c.getSharedPreferences(UNSENT, Context.MODE_PRIVATE).edit()
                .putBoolean(phone, true).apply();
    }

    /** Look up a saved contact's name, "" if not in the phone contacts. */
    private static String nameInContacts(Context c, String phone) {
        String local = phone;
        // Assumes a 10-digit number starting with 0, e.g. 0712345678 gives +254712345678 and
        // 254712345678; an empty phone would throw here.
        String intl = "+254" + phone.substring(1);
        String intlNoPlus = "254" + phone.substring(1);
        for (String num : new String[]{local, intl, intlNoPlus}) {
            Uri uri = android.net.Uri.withAppendedPath(
                    android.provider.ContactsContract.PhoneLookup
                            .CONTENT_FILTER_URI,
                    android.net.Uri.encode(num));
            try (android.database.Cursor cur = c.getContentResolver().query(uri,
                    new String[]{android.provider.ContactsContract.
                            PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                // The first format that finds a contact gives the name; a failed query just moves
                // on to the next format.
                if (cur != null && cur.moveToFirst()) {
                    String n = cur.getString(0);
                    return n == null ? "" : n;
                }
            } catch (Exception ignored) {}
        }
        // Also returned when every lookup failed.
        return "";
    }

    /**
     * Fill the contacts book the first time from every previously saved
     * phone, then return up to {@code max} book rows not yet sent, each as
     * [phone, status, name, time].
     */
    public static List<String[]> unsent(Context ctx, int max) {
        Context c = ctx.getApplicationContext();
        SharedPreferences book = c.getSharedPreferences(BOOK,
                Context.MODE_PRIVATE);
        SharedPreferences app = appPreferences(c);

        // One-time backfill. The flag is set even without READ_CONTACTS, so rows filled then keep
        // an empty name.
        if (!app.getBoolean("contacts_book_filled", false)) {
            boolean canRead = c.checkSelfPermission(Manifest.permission
                    .READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            // Anyone saved before the book existed.
            SharedPreferences oldSaved = c.getSharedPreferences(SAVED,
                    Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : oldSaved.getAll().entrySet()) {
                // Existing book rows are never overwritten by the backfill, so a rerun after an
                // interrupted fill adds no duplicates.
                if (book.contains(e.getKey())) continue;
                String name = canRead ? nameInContacts(c, e.getKey()) : "";
                // SAVED values are written with putLong; anything else falls back to the current
                // time.
                long when = e.getValue() instanceof Long
                        ? (Long) e.getValue() : System.currentTimeMillis();
                book.edit().putString(e.getKey(), ST_SAVED + "|"
                        + name.replace("|", " ") + "|" + when).apply();
                c.getSharedPreferences(UNSENT, Context.MODE_PRIVATE).edit()
                        .putBoolean(e.getKey(), true).apply();
            }
            // Set only after the loop, so an interrupted fill runs again next call.
            app.edit().putBoolean("contacts_book_filled", true).apply();
        }

        List<String[]> out = new ArrayList<>();
        for (String phone : c.getSharedPreferences(UNSENT,
                Context.MODE_PRIVATE).getAll().keySet()) {
            String entry = book.getString(phone, null);
            if (entry == null) continue;          // not in the book - skip it
            // The -1 limit keeps empty fields, so "SAVED||123" gives ["SAVED", "", "123"] and the
            // name stays at index 1.
            String[] p = entry.split("\\|", -1);
            // Short rows default to an empty name and time "0".
            out.add(new String[] {phone, p[0], p.length > 1 ? p[1] : "",
                    p.length > 2 ? p[2] : "0"});
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Drop these rows (by phone) from the send queue. */
    public static void markSent(Context ctx, List<String[]> rows) {
        // Only the send queue is touched; book rows stay and can be queued again by record().
        SharedPreferences.Editor ed = ctx.getApplicationContext()
                .getSharedPreferences(UNSENT, Context.MODE_PRIVATE).edit();
        for (String[] r : rows) ed.remove(r[0]);
        ed.apply();
    }

    private CustomerContacts() {}

    // ---- Settings ----

    public static boolean enabled(Context c) {
        // Autosave is on until the user turns it off.
        return appPreferences(c).getBoolean("contacts_autosave", true);
    }

    public static void setEnabled(Context c, boolean on) {
        appPreferences(c).edit().putBoolean("contacts_autosave", on).apply();
    }

    public static String ending(Context c) {
        // "Bingwa" only when nothing was ever stored; a stored "" stays "" and saves the name
        // alone.
        return appPreferences(c).getString("contacts_ending", "Bingwa");
    }

    /** Set the label appended to contact names (capped; "" saves none). */
    public static void setEnding(Context c, String value) {
        // Keeps letters, digits, space, ' & . and -, which also drops '|'; e.g. "Bingwa|Shop!"
        // becomes "BingwaShop".
        String v = value == null ? "" : value.replaceAll(
                "[^A-Za-z0-9 '&.\\-]", "").trim();
        // Trimmed again because the 20-character cut can end on a space.
        if (v.length() > 20) v = v.substring(0, 20).trim();
        appPreferences(c).edit().putString("contacts_ending", v).apply();
    }

    public static boolean twoNames(Context c) {
        return appPreferences(c).getBoolean("contacts_two_names", true);
    }

    public static void setTwoNames(Context c, boolean twoNames) {
        appPreferences(c).edit().putBoolean("contacts_two_names", twoNames).apply();
    }

    /** Example of the saved contact name under the current settings. */
    public static String example(Context c) {
        return CustomerNames.contactName("John Doe", "0712345678",
                twoNames(c), ending(c));
    }

    public static boolean hasPermission(Context c) {
        // Read access is needed too, to check for duplicates - so require both.
        return c.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** How many customers have been saved to contacts so far. */
    public static int savedCount(Context c) {
        // Also counts numbers found already in the phone and backfilled ones, since all of them
        // are written to SAVED.
        return c.getSharedPreferences(SAVED, Context.MODE_PRIVATE).getAll().size();
    }

    // ---- Entry point ----

    /**
     * Save the customer if they are new.
     * @param message the full SMS body (used to find the customer's name)
     * @param rawPhone the customer phone number
     */
    public static void saveIfNew(final Context context, final String message,
                                 final String rawPhone) {
        if (context == null) return;
        final Context c = context.getApplicationContext();
        if (!enabled(c)) return;

        String phone = MpesaParser.normalizePhone(rawPhone);
        // Only 10-digit 07/01 numbers go on; others leave no book row. This also keeps
        // substring(1) in the lookups safe.
        if (!phone.matches("0[17]\\d{8}")) return;

        // No permission yet: still record every customer we see in the book,
        // so they show up as "no permission".
        if (!hasPermission(c)) {
            // Recorded once only; later messages from the same number neither overwrite the row
            // nor queue it again.
            if (!c.getSharedPreferences(BOOK, Context.MODE_PRIVATE)
                    .contains(phone)) {
                record(c, phone, ST_NO_PERMISSION,
                        CustomerNames.nameFor(message, phone));
            }
            return;
        }

        final SharedPreferences sp = c.getSharedPreferences(SAVED, Context.MODE_PRIVATE);
        // Numbers stopped for lack of permission are not in SAVED, so once permission is granted
        // they come through and their book row gets the new status.
        if (sp.contains(phone)) return;          // already saved

        final String cleanName = CustomerNames.nameFor(message, phone);

        // Contact provider work is kept off the calling thread.
        new Thread(() -> {
            // One save at a time, so two messages from a new customer add one contact.
            synchronized (CustomerContacts.class) {
                try {
                    // A save of the same number started just before this one may have finished.
                    if (sp.contains(phone)) return;
                    // A match in any of the three formats counts, and the number still goes into SAVED
                    // so it is not checked again.
                    if (existsInContacts(c, phone)) {
                        // Already saved in the phone's contacts - leave as is.
                        sp.edit().putLong(phone, System.currentTimeMillis()).apply();
                        record(c, phone, ST_IN_PHONE,
                                nameInContacts(c, phone));
                        return;
                    }
                    String label = CustomerNames.contactName(cleanName, phone,
                            twoNames(c), ending(c));
                    insert(c, label, phone);
                    // Written only after the insert succeeds; after a failure the number is not in
                    // SAVED, so the next SMS tries again.
                    sp.edit().putLong(phone, System.currentTimeMillis()).apply();
                    record(c, phone, ST_SAVED, label);
                    new DatabaseHelper(c).addLog("Saved new customer to contacts: " + label);
                } catch (Exception e) {
                    // The FAILED row carries the label the contact would have had.
                    record(c, phone, ST_FAILED,
                            CustomerNames.contactName(cleanName, phone,
                                    twoNames(c), ending(c)));
                    // A logging failure is swallowed so the thread still ends quietly.
                    try {
                        new DatabaseHelper(c).addLog("Could not save contact: "
                                + e.getMessage());
                    } catch (Exception ignored) { }
                }
            }
        }, "save-contact").start();
    }

    /** True if this number already exists in the phone's contacts. */
    private static boolean existsInContacts(Context c, String phone) {
        // Customers store the local (07/01) format; try it first, then the
        // international formats people sometimes save.
        String local = phone;                       // 07xxxxxxxx
        String intl = "+254" + phone.substring(1);  // +2547xxxxxxxx
        String intlNoPlus = "254" + phone.substring(1);
        for (String num : new String[] {local, intl, intlNoPlus}) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(num));
            try (Cursor cur = c.getContentResolver().query(uri,
                    new String[] {ContactsContract.PhoneLookup._ID}, null, null, null)) {
                // One failing format does not stop the others. If all fail, false is returned and
                // the insert goes ahead.
                if (cur != null && cur.moveToFirst()) return true;
            } catch (Exception ignored) {
                // keep trying the next format
            }
        }
        return false;
    }

    private static void insert(Context c, String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Index of the RawContacts insert in ops. Both back references take its new id, so that
        // operation must stay first.
        int ref = 0;
        // The new raw contact
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Its name
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName
                        .DISPLAY_NAME, name)
                .build());
        // Its phone number (normalised, e.g. 0712345678)
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // Any exception reaches saveIfNew, which records the customer as FAILED.
        c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static SharedPreferences appPreferences(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
