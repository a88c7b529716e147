package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives the result of an in-app update from PackageInstaller. When the
 * installer needs the user's confirmation, its confirm intent is opened here;
 * failures are shown on screen and stored for later display.
 */
public class UpdateReceiver extends BroadcastReceiver {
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
