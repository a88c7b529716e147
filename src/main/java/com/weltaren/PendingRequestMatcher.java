/*
 * Picks which waiting request an incoming payment belongs to. A request qualifies only at the
 * exact amount, with status WAITING_PAYMENT, created no later than now and at most 24 hours ago.
 * Within each group the oldest request wins, and equal times keep the earlier list entry.
 */
package com.weltaren;

import java.util.List;

public final class PendingRequestMatcher {
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    private PendingRequestMatcher() {}

    /**
     * With a code, the oldest request with that same code wins, otherwise the oldest request with
     * no code. Requests with other codes are never chosen. Without a code, the oldest coded
     * request wins over uncoded ones. For example, a null code with an uncoded request at t=1 and
     * a coded one at t=9 returns the coded request.
     */
    public static PendingRequest select(List<PendingRequest> pending, int amount, String offerCode, long now) {
        String selectedCode = offerCode == null ? "" : offerCode.trim();
        PendingRequest exactWaiting = null;
        PendingRequest oldestWithoutCode = null;
        PendingRequest oldestWithCode = null;
        for (PendingRequest p : pending) {
            // A createdAt of zero or less, or one later than now, excludes the request.
            if (p == null || p.amount != amount
                    || !"WAITING_PAYMENT".equals(p.status)
                    || p.createdAt <= 0 || p.createdAt > now
                    || now - p.createdAt > MAX_AGE_MS) continue;
            String code = p.offerCode == null ? "" : p.offerCode.trim();
            if (!selectedCode.isEmpty()) {
                if (selectedCode.equals(code) && (exactWaiting == null || p.createdAt < exactWaiting.createdAt)) {
                    exactWaiting = p;
                } else if (code.isEmpty() && (oldestWithoutCode == null || p.createdAt < oldestWithoutCode.createdAt)) {
                    oldestWithoutCode = p;
                }
                continue;
            }
            if (!code.isEmpty()) {
                if (oldestWithCode == null || p.createdAt < oldestWithCode.createdAt) oldestWithCode = p;
            } else if (oldestWithoutCode == null || p.createdAt < oldestWithoutCode.createdAt) {
                oldestWithoutCode = p;
            }
        }
        if (exactWaiting != null) return exactWaiting;
        if (selectedCode.isEmpty() && oldestWithCode != null) return oldestWithCode;
        return oldestWithoutCode;
    }
}
