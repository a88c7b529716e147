/*
 * Packs the app's SQLite database and shared preferences into an in-memory ZIP archive, then
 * encrypts it with an AES-GCM key derived from a password; the reverse path decrypts and unpacks
 * such an archive to check it or to restore it. create runs createArchive and then encrypt;
 * validate and restore both run readLimited, decrypt, extractArchive and validateDatabaseFile on a
 * timestamped temp file in the cache directory, which is deleted in a finally block. restore then
 * calls createSafetyCopy, importDatabase and restorePreferences, in that order, so the live data
 * is only touched after the unpacked database has passed its checks. The class holds no mutable
 * state; every method is static.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Creates and restores password-encrypted local backups. */
public final class EncryptedBackupManager {

    /**
     * Result of create, validate and restore: a size in bytes and a creation time in epoch
     * milliseconds.
     */
    public static final class BackupInfo {
        /**
         * From create this is the length of the whole unencrypted ZIP archive; from validate and
         * restore it is the length of the extracted database file.
         */
        public final int databaseBytes;
        /**
         * Set to the current time by create; taken from the archive's metadata by validate and
         * restore, with 0 when the metadata has no created_at.
         */
        public final long createdAt;

        BackupInfo(int databaseBytes, long createdAt) {
            this.databaseBytes = databaseBytes;
            this.createdAt = createdAt;
        }
    }

    /**
     * Seven-byte header written at the start of every encrypted file and also fed to GCM as
     * additional authenticated data, so decrypt must supply the same bytes or authentication
     * fails.
     */
    private static final byte[] MAGIC = new byte[] {'B', 'S', 'B', 'K', 'P', '0', '1'};
    /**
     * Written into each file's header, and decrypt reads the count back from there, so changing
     * this value still lets older files decrypt as long as their count lies between 50000 and
     * 500000.
     */
    private static final int ITERATIONS = 150000;
    private static final int KEY_BITS = 256;
    /**
     * 104,857,600 bytes; it caps the encrypted input, the declared ciphertext length and the
     * extracted database separately.
     */
    private static final int MAX_BACKUP_SIZE = 100 * 1024 * 1024;

    // Additional preference files exported alongside the main preferences.
    private static final String[] EXTRA_PREFS = {
            "offer_guard", "offer_routes", "customer_names", "limit_holds",
            "limit_phones", "shop_care", "offer_edits", "offer_admin"};

    /**
     * Static utility class; it is never instantiated.
     */
    private EncryptedBackupManager() {}

    public static BackupInfo create(Context context, DatabaseHelper dbHelper, String password,
                                    OutputStream output) throws Exception {
        // The password is checked before any database or file work starts, so a short password
        // fails without side effects.
        validatePassword(password);
        // The entire archive is built in memory before encryption, so memory use grows with the
        // database size.
        byte[] zip = createArchive(context, dbHelper);
        output.write(encrypt(zip, password));
        output.flush();
        return new BackupInfo(zip.length, System.currentTimeMillis());
    }

    public static BackupInfo validate(Context context, String password,
                                      InputStream input) throws Exception {
        validatePassword(password);
        // The raw input is capped at 100 MiB before parsing; a larger stream throws from
        // copyLimited.
        byte[] zip = decrypt(readLimited(input, MAX_BACKUP_SIZE), password);
        File temp = new File(context.getCacheDir(), "validate_" + System.currentTimeMillis() + ".db");
        try {
            // A null preferences sink makes extractArchive skip the preferences entry, since
            // validation needs only the metadata and the database.
            JSONObject metadata = extractArchive(zip, temp, null);
            validateDatabaseFile(temp);
            return new BackupInfo((int) temp.length(), metadata.optLong("created_at", 0L));
        } finally {
            deleteQuietly(temp);
        }
    }

    /**
     * Nothing is written to the live database or preferences until the extracted file has passed
     * validateDatabaseFile, and a safety copy of the current database is made just before the
     * import.
     */
    public static BackupInfo restore(Context context, DatabaseHelper dbHelper, String password,
                                     InputStream input) throws Exception {
        validatePassword(password);
        byte[] zip = decrypt(readLimited(input, MAX_BACKUP_SIZE), password);
        File temp = new File(context.getCacheDir(), "restore_" + System.currentTimeMillis() + ".db");
        JSONObject preferences = new JSONObject();
        try {
            JSONObject metadata = extractArchive(zip, temp, preferences);
            validateDatabaseFile(temp);
            createSafetyCopy(context, dbHelper);
            importDatabase(dbHelper, temp);
            // Runs only if importDatabase returned normally; an exception there leaves the current
            // preferences unchanged.
            restorePreferences(context, preferences);
            dbHelper.addLog("Encrypted backup restored");
            return new BackupInfo((int) temp.length(), metadata.optLong("created_at", 0L));
        } finally {
            deleteQuietly(temp);
        }
    }

    private static byte[] createArchive(Context context, DatabaseHelper dbHelper) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) { checkpoint.moveToFirst(); }
        File database = new File(db.getPath());
        JSONObject metadata = new JSONObject();
        metadata.put("format", 1);
        metadata.put("database", "bingwa_worker.db");
        metadata.put("database_version", db.getVersion());
        metadata.put("created_at", System.currentTimeMillis());
        metadata.put("package", context.getPackageName());
        // Preferences are collected before the ZIP stream is opened, so any failure in
        // exportPreferences happens before any archive bytes exist.
        JSONObject preferences = exportPreferences(context);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(output);
        writeZipText(zip, "metadata.json", metadata.toString());
        writeZipText(zip, "preferences.json", preferences.toString());
        // The database goes in as the last entry; extractArchive finds entries by name, so the
        // order matters only for how the archive is laid out.
        zip.putNextEntry(new ZipEntry("bingwa_worker.db"));
        // copy closes the file stream; zip.finish writes the central directory before the bytes
        // are taken.
        copy(new FileInputStream(database), zip);
        zip.closeEntry();
        zip.finish();
        zip.close();
        return output.toByteArray();
    }

    /**
     * Entries with other names are skipped. If a name repeats, a later metadata entry replaces the
     * earlier one, a later database entry overwrites the file, and later preference keys overwrite
     * earlier ones in the sink.
     */
    private static JSONObject extractArchive(byte[] zipData, File database,
                                             JSONObject preferencesSink) throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipData));
        JSONObject metadata = null;
        boolean foundDatabase = false;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if ("metadata.json".equals(name)) {
                // Metadata text is capped at 1 MiB and preferences at 5 MiB; a larger entry throws
                // from copyLimited.
                metadata = new JSONObject(readText(zip, 1024 * 1024));
            } else if ("preferences.json".equals(name) && preferencesSink != null) {
                JSONObject preferences = new JSONObject(readText(zip, 5 * 1024 * 1024));
                java.util.Iterator<String> keys = preferences.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    preferencesSink.put(key, preferences.get(key));
                }
            } else if ("bingwa_worker.db".equals(name)) {
                try (FileOutputStream out = new FileOutputStream(database)) {
                    // Streams straight to the temp file under the 100 MiB cap, so a database entry
                    // that inflates past the cap aborts the extraction.
                    copyLimited(zip, out, MAX_BACKUP_SIZE);
                }
                foundDatabase = true;
            }
            zip.closeEntry();
        }
        zip.close();
        if (metadata == null) throw new IllegalArgumentException("Backup metadata is missing");
        // A missing format key reads as -1, so only archives that declare format 1 are accepted.
        if (metadata.optInt("format", -1) != 1) {
            throw new IllegalArgumentException("Unsupported backup format");
        }
        if (!foundDatabase) throw new IllegalArgumentException("Backup database is missing");
        return metadata;
    }

    /**
     * Copies data table by table from the validated file into the open database. Tables that exist
     * only in the backup are skipped, and tables that exist only in the live database keep their
     * rows.
     */
    private static void importDatabase(DatabaseHelper dbHelper, File source) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Single quotes in the path are doubled so that it forms one SQL string literal.
        db.execSQL("ATTACH DATABASE '" + source.getAbsolutePath().replace("'", "''")
                + "' AS restored");
        boolean transactionStarted = false;
        try {
            Cursor tables = db.rawQuery(
                    "SELECT name FROM restored.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'",
                    null);
            ArrayList<String> names = new ArrayList<String>();
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Only names made of letters, digits and underscores are kept, because they are
                // later placed between brackets in the SQL text; any other table is left out of
                // the import.
                if (table != null && table.matches("[A-Za-z0-9_]+")) names.add(table);
            }
            tables.close();
            db.beginTransaction();
            transactionStarted = true;
            for (String table : names) {
                Cursor exists = db.rawQuery(
                        "SELECT COUNT(*) FROM main.sqlite_master WHERE type='table' AND name=?",
                        new String[] {table});
                boolean present = exists.moveToFirst() && exists.getInt(0) > 0;
                exists.close();
                if (!present) continue;
                // DELETE and INSERT SELECT * run inside one transaction. Columns are matched by
                // position, so each restored table needs the same column count as the live table;
                // if it differs the statement throws and every table rolls back.
                db.execSQL("DELETE FROM main.[" + table + "]");
                db.execSQL("INSERT INTO main.[" + table + "] SELECT * FROM restored.[" + table + "]");
            }
            db.setTransactionSuccessful();
        } finally {
            // The transaction is ended before DETACH because SQLite refuses to detach a database
            // while a transaction is open.
            if (transactionStarted) db.endTransaction();
            db.execSQL("DETACH DATABASE restored");
        }
    }

    private static void createSafetyCopy(Context context, DatabaseHelper dbHelper) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The checkpoint makes the file copy below include committed data that is still in the
        // write-ahead log.
        try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) { checkpoint.moveToFirst(); }
        File safetyDir = new File(context.getFilesDir(), "restore_safety");
        if (!safetyDir.exists() && !safetyDir.mkdirs()) {
            throw new IllegalStateException("Could not create safety directory");
        }
        File safetyFile = new File(safetyDir,
                "before_restore_" + System.currentTimeMillis() + ".db");
        FileOutputStream out = new FileOutputStream(safetyFile);
        copy(new FileInputStream(new File(db.getPath())), out);
        out.close();
        // Keeps the three most recently modified files in the directory. For example, with five
        // files they are sorted newest first, and the items at indexes 3 and 4 (the two oldest)
        // are deleted.
        File[] existing = safetyDir.listFiles();
        if (existing != null && existing.length > 3) {
            java.util.Arrays.sort(existing, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 3; i < existing.length; i++) deleteQuietly(existing[i]);
        }
    }

    private static void validateDatabaseFile(File file) throws Exception {
        // 100 bytes is the size of an SQLite file header, so anything shorter cannot be a
        // database.
        if (!file.exists() || file.length() < 100) {
            throw new IllegalArgumentException("Backup database is empty");
        }
        FileInputStream input = new FileInputStream(file);
        byte[] header = new byte[16];
        int read = input.read(header);
        input.close();
        // read may be -1 or less than 16; Math.max keeps the String length non-negative, and a
        // short header then fails the prefix check.
        String magic = new String(header, 0, Math.max(0, read), "US-ASCII");
        if (!magic.startsWith("SQLite format 3")) {
            throw new IllegalArgumentException("Invalid SQLite database");
        }
        // Opening read-only keeps the integrity check from modifying the temp file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("PRAGMA integrity_check", null);
        boolean ok = false;
        // integrity_check returns a single row reading ok when it finds no problems; otherwise it
        // returns rows describing the problems, which fail here.
        if (cursor.moveToFirst()) ok = "ok".equalsIgnoreCase(cursor.getString(0));
        cursor.close();
        db.close();
        if (!ok) throw new IllegalArgumentException("Database integrity check failed");
    }

    private static JSONObject exportPreferences(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("bingwa_prefs",
                Context.MODE_PRIVATE);
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // Only these five value types are copied; a string set, for example, is dropped from
            // the backup.
            if (value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Float) {
                json.put(entry.getKey(), value);
            }
        }
        // Extra prefs are stored as type-tagged strings
        // ('S','B','I','L','F' + ':' + value) so numbers and booleans keep their types.
        JSONObject files = new JSONObject();
        for (String name : EXTRA_PREFS) {
            JSONObject fileJson = new JSONObject();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(name,
                    Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = entry.getValue();
                // For example, a Long of 42 is stored as "L:42", and a String "a:b" as "S:a:b".
                if (value instanceof Boolean) fileJson.put(entry.getKey(), "B:" + value);
                else if (value instanceof Integer) fileJson.put(entry.getKey(), "I:" + value);
                else if (value instanceof Long) fileJson.put(entry.getKey(), "L:" + value);
                else if (value instanceof Float) fileJson.put(entry.getKey(), "F:" + value);
                else if (value instanceof String) fileJson.put(entry.getKey(), "S:" + value);
            }
            // Each name gets an object even when that file is empty, so a restore will clear that
            // file.
            files.put(name, fileJson);
        }
        // Stored under a reserved key next to the main preferences; restorePreferences skips that
        // key when writing values back.
        json.put("__files", files);
        return json;
    }

    /**
     * Each file listed in the backup is cleared and then rewritten; a file whose name is not in
     * the backup keeps its current contents.
     */
    private static void restoreExtraPreferences(Context context, JSONObject files) {
        if (files == null) return;
        for (String name : EXTRA_PREFS) {
            JSONObject fileJson = files.optJSONObject(name);
            if (fileJson == null) continue;
            SharedPreferences.Editor editor = context.getSharedPreferences(name,
                    Context.MODE_PRIVATE).edit();
            // Because the file was cleared first, a key whose value is skipped below ends up
            // absent rather than keeping its old value.
            editor.clear();
            java.util.Iterator<String> keys = fileJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String encoded = fileJson.optString(key, "");
                // Only the first colon separates the tag from the value, so "S:a:b" restores as
                // the string "a:b"; a value without a tag and colon, such as "42", is skipped.
                if (encoded.length() < 2 || encoded.charAt(1) != ':') continue;
                String value = encoded.substring(2);
                try {
                    switch (encoded.charAt(0)) {
                        case 'B': editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                        case 'I': editor.putInt(key, Integer.parseInt(value)); break;
                        case 'L': editor.putLong(key, Long.parseLong(value)); break;
                        case 'F': editor.putFloat(key, Float.parseFloat(value)); break;
                        // Any tag other than B, I, L or F, including S, is restored as a string.
                        default: editor.putString(key, value); break;
                    }
                } catch (Exception ignored) {
                    // Skip a single mangled value without aborting the whole restore.
                }
            }
            editor.commit();
        }
    }

    /**
     * Clears and rewrites the main preferences. JSON parsing yields Integer, Long or Double, so
     * types can shift: a Long of 5 returns as int 5, a Float of 3.0 as int 3, and a whole number
     * beyond int range as long; a fraction returns as float.
     */
    private static void restorePreferences(Context context, JSONObject preferences) throws Exception {
        SharedPreferences.Editor editor = context.getSharedPreferences("bingwa_prefs",
                Context.MODE_PRIVATE).edit();
        editor.clear();
        java.util.Iterator<String> keys = preferences.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The type-tagged extra files are restored separately after this editor has been
            // committed.
            if ("__files".equals(key)) continue;
            Object value = preferences.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Double) {
                double doubleValue = (Double) value;
                // For example, 7.0 is written as int 7, 3.0E10 as long 30000000000, and 2.5 as
                // float 2.5.
                if (doubleValue == Math.rint(doubleValue) && doubleValue >= Integer.MIN_VALUE
                        && doubleValue <= Integer.MAX_VALUE) editor.putInt(key, (int) doubleValue);
                else if (doubleValue == Math.rint(doubleValue)) editor.putLong(key, (long) doubleValue);
                else editor.putFloat(key, (float) doubleValue);
            }
            else editor.putString(key, String.valueOf(value));
        }
        // The main preferences are committed before the extra files are handled, so a failure here
        // leaves the extra files untouched.
        if (!editor.commit()) throw new IllegalStateException("Preferences could not be restored");
        // Old backups without __files simply leave the extra prefs untouched.
        restoreExtraPreferences(context, preferences.optJSONObject("__files"));
    }

    /**
     * The output is 51 header bytes followed by the ciphertext, which GCM makes 16 bytes longer
     * than the plaintext because of the 128-bit tag; a 1000-byte archive therefore becomes 1067
     * bytes.
     */
    private static byte[] encrypt(byte[] plaintext, String password) throws Exception {
        // A new random salt and IV are drawn on every call, so encrypting the same archive with
        // the same password twice gives different output.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        SecretKeySpec key = deriveKey(password, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        byte[] ciphertext = cipher.doFinal(plaintext);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.write(MAGIC);
        // Each integer is four bytes, big-endian, as DataOutputStream writes them; decrypt reads
        // the fields back in exactly this order.
        data.writeInt(ITERATIONS);
        data.writeInt(salt.length);
        data.write(salt);
        data.writeInt(iv.length);
        data.write(iv);
        data.writeInt(ciphertext.length);
        data.write(ciphertext);
        data.close();
        return output.toByteArray();
    }

    private static byte[] decrypt(byte[] encrypted, String password) throws Exception {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(encrypted));
        byte[] magic = new byte[MAGIC.length];
        input.readFully(magic);
        // MessageDigest.isEqual compares the whole arrays; a file shorter than seven bytes already
        // fails earlier, when readFully throws EOFException.
        if (!MessageDigest.isEqual(MAGIC, magic)) {
            throw new IllegalArgumentException("This is not a Bingwa encrypted backup");
        }
        int iterations = input.readInt();
        // Bounds the work an input file can request for key derivation while still accepting
        // counts other than the one written today.
        if (iterations < 50000 || iterations > 500000) {
            throw new IllegalArgumentException("Invalid encryption settings");
        }
        int saltLength = input.readInt();
        if (saltLength != 16) throw new IllegalArgumentException("Invalid backup salt");
        byte[] salt = new byte[saltLength];
        input.readFully(salt);
        int ivLength = input.readInt();
        if (ivLength != 12) throw new IllegalArgumentException("Invalid backup IV");
        byte[] iv = new byte[ivLength];
        input.readFully(iv);
        int ciphertextLength = input.readInt();
        if (ciphertextLength <= 0 || ciphertextLength > MAX_BACKUP_SIZE) {
            throw new IllegalArgumentException("Invalid backup size");
        }
        byte[] ciphertext = new byte[ciphertextLength];
        input.readFully(ciphertext);
        // Rejects trailing bytes after the declared ciphertext; the input is fully in memory, so
        // available reports exactly what is left.
        if (input.available() != 0) {
            throw new IllegalArgumentException("Unexpected backup data");
        }
        SecretKeySpec key = deriveKey(password, salt, iterations);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        // A wrong password or altered data makes GCM tag verification fail, and doFinal throws
        // AEADBadTagException instead of returning plaintext.
        return cipher.doFinal(ciphertext);
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws Exception {
        return deriveKey(password, salt, ITERATIONS);
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt,
                                           int iterations) throws Exception {
        // PBKDF2 with HMAC-SHA1 produces 256 bits, which gives an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Clears the spec's internal copy of the password characters, whether or not key
            // derivation succeeded.
            spec.clearPassword();
        }
    }

    private static void validatePassword(String password) {
        // Length counts UTF-16 code units, so a character outside the basic plane counts as two.
        if (password == null || password.length() < 8) {
            throw new IllegalArgumentException("Backup password must have at least 8 characters");
        }
    }

    private static void writeZipText(ZipOutputStream zip, String name, String value)
            throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes("UTF-8"));
        zip.closeEntry();
    }

    private static String readText(InputStream input, int maxBytes) throws Exception {
        return new String(readLimited(input, maxBytes), "UTF-8");
    }

    private static byte[] readLimited(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyLimited(input, out, maxBytes);
        return out.toByteArray();
    }

    private static void copyLimited(InputStream input, OutputStream output,
                                    int maxBytes) throws Exception {
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The check runs before the write, so a stream of exactly maxBytes passes, and the
            // chunk that crosses the limit is never written.
            if (total > maxBytes) {
                throw new IllegalArgumentException("Backup exceeds the allowed size");
            }
            output.write(buffer, 0, read);
        }
    }

    private static void copy(InputStream input, OutputStream output) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } finally {
            // Only the input is closed; the caller keeps ownership of the output stream.
            input.close();
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a file that cannot be removed causes no error.
            file.delete();
        }
    }

    public static String suggestedFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale; the time uses the device's
        // default time zone, giving a 13-character stamp such as yyyyMMdd_HHmm.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        return "bingwa_backup_" + format.format(new Date()) + ".bsbackup";
    }
}
