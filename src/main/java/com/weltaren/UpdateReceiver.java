package com.weltaren;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the result of an in-app update from PackageInstaller. When the
 * installer needs the user's confirmation, its confirm intent is opened here;
 * failures are shown on screen and stored for later display.
 */
public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Installs a downloaded newer build through a PackageInstaller session; the installer reports
     * back here. A session that can't be written or committed is stored as the update error.
     */
    public static boolean install(Context context, File apk) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE).edit().remove("update_error").apply();
        int id = -1;
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    session.fsync(out);
                }
                // The installer fills in the status extras, so the intent must stay mutable.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                session.commit(PendingIntent.getBroadcast(context, id,
                        new Intent(context, UpdateReceiver.class), flags).getIntentSender());
            }
            return true;
        } catch (Exception e) {
            if (id >= 0) try { installer.abandonSession(id); } catch (Exception ignored) {}
            context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE).edit()
                    .putString("update_error", "Update failed: " + e.getMessage()).apply();
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -999);
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception ignored) {
                    Toast.makeText(context, "Open Token Shop again to finish the update",
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (status != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            // Conflict and incompatible-version refusals usually mean a build
            // signed with a different key is installed: advise reinstalling.
            String detail = intent.getStringExtra(
                android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
            String reason;
            if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED) {
                reason = "Update cancelled";
            } else if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                reason = "This phone has a test version. Uninstall Token Shop once, "
                    + "then install it from tokenshop.example";
            } else if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE) {
                reason = "Not enough space on the phone for the update";
            } else {
                reason = "Update failed" + (detail == null || detail.isEmpty() ? "" : ": " + detail);
            }
            context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE)
                .edit().putString("update_error", reason).apply();
            Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
        }
    }
}
