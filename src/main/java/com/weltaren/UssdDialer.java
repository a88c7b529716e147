/*
 * Turns USSD strings into tel: intents and either shows them in the dialer or places them directly
 * as calls. The direct path, call, checks input and the CALL_PHONE permission, then passes the
 * intent through onSelectedSim before starting it. onSelectedSim reads the stored subscription id,
 * finds the matching call-capable phone account and slot, and adds them as extras. open is the
 * shared dialer-only path, and openDialer, dial and openOffer forward to it. Failures show a
 * Toast, and call also returns false.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public final class UssdDialer {

    /**
     * Static-only helper, so the private constructor keeps it from being instantiated.
     */
    private UssdDialer() {
    }

    public static void open(Context context, String rawCode) {
        try {
            // ACTION_DIAL only prepares the USSD code in the dialer; it does not run it.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(rawCode)));
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception error) {
            // Every exception, including a missing dialer app, ends here, and the caller gets no
            // signal that opening failed.
            Toast.makeText(context, "Unable to open USSD: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true once startActivity returns without throwing. Null or blank input, a missing
     * permission or an exception returns false.
     */
    public static boolean call(Context context, String rawCode) {
        if (context == null || rawCode == null || rawCode.trim().isEmpty()) return false;
        // This only checks the runtime grant and never requests it, so the user must grant it
        // elsewhere first.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Open Bingwa Link and allow Phone calls so it can dial Safaricom", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            Uri uri = Uri.parse("tel:" + Uri.encode(rawCode));
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The result is ignored, so when no SIM matches, the system's default account or SIM
            // choice applies.
            onSelectedSim(context, intent);
            context.startActivity(intent);
            return true;
        } catch (Exception error) {
            Toast.makeText(context, "USSD call failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static boolean onSelectedSim(Context context, Intent intent) {
        int subId = AppPrefs.selectedSubscriptionId(context);
        // A negative stored id means no SIM was chosen, and the intent is left unchanged.
        if (subId < 0) return false;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return false;

        boolean set = false;
        try {
            int slotIndex = -1;
            String iccId = "";
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            if (subscriptionManager != null) {
                // Null means the subscription is not active, for example a removed SIM, so nothing
                // is added.
                SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subId);
                if (info != null) {
                    slotIndex = info.getSimSlotIndex();
                    // Reading the ICCID can throw on restricted platforms. The empty fallback
                    // disables the ICCID comparisons in the matching below.
                    try { iccId = info.getIccId() != null ? info.getIccId() : ""; } catch (Exception ignored) { }
                } else {
                    return false;
                }
            }

            PhoneAccountHandle selectedHandle = null;
            TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
            if (telecomManager != null) {
                TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
                // Pick the phone account that belongs to the selected subscription.
                for (PhoneAccountHandle handle : telecomManager.getCallCapablePhoneAccounts()) {
                    boolean sameSubscription = false;
                    // The handle-to-subscription lookup only exists from API 30. Older devices
                    // rely on matching the handle id string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && telephonyManager != null) {
                        try { sameSubscription = telephonyManager.getSubscriptionId(handle) == subId; } catch (Exception ignored) { }
                    }
                    String handleId = handle.getId() == null ? "" : handle.getId();
                    // With subId 3, a handle whose id is "3" matches. The prefix checks accept ids
                    // that are shortened or extended forms of the ICCID. The first match wins.
                    if (sameSubscription || handleId.equals(String.valueOf(subId)) || (!iccId.isEmpty()
                            && (handleId.equals(iccId) || handleId.startsWith(iccId) || iccId.startsWith(handleId)))) {
                        selectedHandle = handle;
                        break;
                    }
                }
            }

            if (selectedHandle != null) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, selectedHandle);
                set = true;
            }

            // Slot extras are added even when no phone account matched, and that alone makes the
            // method return true.
            if (slotIndex >= 0) {
                // Vendor-specific extras that some dialers use to pick the SIM slot.
                intent.putExtra("com.android.phone.extra.slot", slotIndex);
                intent.putExtra("slot", slotIndex);
                intent.putExtra("simSlot", slotIndex);
                intent.putExtra("sim_slot", slotIndex);
                intent.putExtra("simSlotIndex", slotIndex);
                intent.putExtra("slot_id", slotIndex);
                intent.putExtra("slotId", slotIndex);
                intent.putExtra("slotIdx", slotIndex);
                intent.putExtra("com.android.phone.force.slot", true);
                intent.putExtra("subscription_id", subId);
                intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subId);
                set = true;
            }
        } catch (Exception ignored) {
        }
        // After an exception, any extras already added stay on the intent, and the flag reflects
        // them.
        return set;
    }

    public static void openDialer(Context context, String rawCode) { open(context, rawCode); }

    public static void dial(Context context, String rawCode) { open(context, rawCode); }

    public static void openOffer(Context context, Offer offer) {
        // A null offer is reported to the user instead of being dialed.
        if (offer == null) {
            Toast.makeText(context, "No offer selected", Toast.LENGTH_SHORT).show();
            return;
        }
        open(context, offer.ussdStart);
    }
}
