/*
 * Keeps a process-wide, mutable offer catalogue in the static OFFERS list and answers lookups over
 * it when a payment amount arrives. ensureLoaded refreshes the hour and price tables and merges
 * custom offers from the database. findExact, candidatesAtAmount and unmatchedReason then filter
 * by the active flag, OfferPolicy and OfferHours. Those lookups prefer non-callback offers and
 * keep the first callback match only as a fallback. The add, remove and activate methods change
 * the same list in place, so every caller sees the change at once.
 */
package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OfferRules {
    /**
     * List order decides ties: findExact returns the first eligible non-callback offer it meets.
     * all() hands out this same list.
     */
    public static final List<Offer> OFFERS = new ArrayList<>();

    /**
     * Each load step is caught on its own, so a failure in one still lets the later steps run. A
     * null context leaves OFFERS untouched.
     */
    public static void ensureLoaded(Context context) {
        if (context == null) return;
        try {
            OfferHours.load(context);
        } catch (Exception ignored) {
        }
        try {
            OfferPrices.load(context);
        } catch (Exception ignored) {
        }
        try {
            loadCustom(new DatabaseHelper(context.getApplicationContext()).customOffers());
        } catch (Exception ignored) {
        }
    }

    /**
     * The second pass runs only when the first found nothing at all, since a callback found in the
     * first pass is returned straight away. For example, [callback 50, data 50] with amount 50
     * returns the data offer. [callback 50] alone returns the callback and never reaches the
     * price-table pass.
     */
    public static Offer findExact(int amount) {
        Offer fallbackCallback = null;
        for (Offer offer : OFFERS) {
            if (offer == null
                    || offer.amount != amount
                    || !offer.active
                    || !OfferPolicy.allowed(offer)
                    || !OfferHours.openNow(offer.code)) continue;
            if (!OfferMatcher.isCallback(offer.type)) return offer;
            if (fallbackCallback == null) fallbackCallback = offer;
        }
        if (fallbackCallback != null) return fallbackCallback;
        // No offer at the exact catalogue amount: fall back to offers the price table says sell at this amount.
        for (Offer offer : OFFERS) {
            if (offer == null
                    || offer.amount == amount
                    || !offer.active
                    || !OfferPolicy.allowed(offer)
                    || !OfferPrices.sells(offer, amount)
                    || !OfferHours.openNow(offer.code)) continue;
            if (!OfferMatcher.isCallback(offer.type)) return offer;
            if (fallbackCallback == null) fallbackCallback = offer;
        }
        return fallbackCallback;
    }

    /**
     * Uses no hours or price-table check. Because the comparison is strict, ties keep the earlier
     * offer. For amount 52 with offers at 50 and 54, both differ by 2, so whichever comes first in
     * the list wins. Returns null when nothing qualifies.
     */
    public static Offer closest(int amount) {
        Offer best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Offer offer : OFFERS) {
            if (!offer.active || !OfferPolicy.allowed(offer) || OfferMatcher.isCallback(offer.type)) continue;
            int diff = Math.abs(offer.amount - amount);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = offer;
            }
        }
        return best;
    }

    /**
     * Applies the same filters as findExact's first pass, but keeps callbacks and every match, in
     * list order.
     */
    public static List<Offer> candidatesAtAmount(int amount) {
        List<Offer> out = new ArrayList<>();
        for (Offer offer : OFFERS) {
            if (offer == null || offer.amount != amount || !offer.active
                    || !OfferPolicy.allowed(offer) || !OfferHours.openNow(offer.code)) continue;
            out.add(offer);
        }
        return out;
    }

    /**
     * The checks run in order: a requested code, then ambiguity, then an empty catalogue, then
     * closed hours, then a generic message.
     */
    public static String unmatchedReason(int amount, String requestedCode) {
        if (requestedCode != null && !requestedCode.trim().isEmpty()) {
            return "Selected offer " + requestedCode + " is inactive or its current catalog price does not match KES " + amount;
        }
        List<Offer> candidates = candidatesAtAmount(amount);
        List<Offer> dataCandidates = new ArrayList<Offer>();
        for (Offer candidate : candidates) if (!OfferMatcher.isCallback(candidate.type)) dataCandidates.add(candidate);
        // Callback offers are named only when no data offer matches, which mirrors the preference
        // in findExact.
        if (!dataCandidates.isEmpty()) candidates = dataCandidates;
        // A single candidate is not reported here and falls through to the later checks.
        if (candidates.size() > 1) {
            StringBuilder b = new StringBuilder("Multiple active offers match KES ").append(amount).append(": ");
            for (int i = 0; i < candidates.size(); i++) {
                if (i > 0) b.append("; ");
                Offer offer = candidates.get(i);
                b.append(offer.name).append(" [").append(offer.code).append(']');
            }
            return b.toString();
        }
        if (OFFERS.isEmpty()) {
            return "No offers loaded on this phone when KES " + amount + " came in";
        }
        // Finds an offer that would have matched if it were open. The first such offer names its
        // sale window and the minute the payment arrived.
        for (Offer offer : OFFERS) {
            if (offer != null && offer.amount == amount && offer.active
                    && OfferPolicy.allowed(offer)
                    && !OfferHours.openNow(offer.code)) {
                return offer.name + " (KES " + amount + ") is only sold "
                        + OfferHours.label(offer.code) + " – it came in at "
                        + OfferHours.hhmm(OfferHours.nowMinute());
            }
        }
        return "No active offer matches KES " + amount;
    }

    public static List<Offer> all() {
        return OFFERS;
    }

    /**
     * Appends without looking at codes, so an existing offer with the same code stays in place.
     * loadCustom replaces by code instead.
     */
    public static void addCustom(Offer offer) {
        if (!OfferPolicy.allowed(offer)) return;
        OFFERS.add(offer);
    }

    /**
     * Removes only the first entry carrying the code.
     */
    public static boolean removeByCode(String code) {
        if (code == null) return false;
        for (int i = 0; i < OFFERS.size(); i++) {
            if (code.equals(OFFERS.get(i).code)) {
                OFFERS.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * For example, OFFERS [A, B] merged with [B', C] becomes [A, B', C]. B' keeps B's position,
     * and entries missing from the input are kept.
     */
    public static void loadCustom(List<Offer> offers) {
        if (offers == null) return;
        // Drop disallowed offers, then replace by code or append.
        OFFERS.removeIf(offer -> !OfferPolicy.allowed(offer));
        for (Offer offer : offers) {
            if (!OfferPolicy.allowed(offer)) continue;
            boolean replaced = false;
            for (int i = 0; i < OFFERS.size(); i++) {
                if (OFFERS.get(i).code.equals(offer.code)) {
                    OFFERS.set(i, offer);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                OFFERS.add(offer);
            }
        }
    }
    public static Offer findByAmount(int amount) {
        return findExact(amount);
    }

    /**
     * Changes the shared Offer object itself, so any reference held elsewhere sees the new flag.
     * Only the first allowed match is changed.
     */
    public static boolean setActiveByCode(String code, boolean active) {
        if (code == null) return false;
        for (Offer offer : OFFERS) {
            if (code.equals(offer.code) && OfferPolicy.allowed(offer)) {
                offer.active = active;
                return true;
            }
        }
        return false;
    }

    public static Offer findByCode(String code) {
        if (code == null) return null;
        for (Offer offer : OFFERS) {
            if (code.equals(offer.code) && OfferPolicy.allowed(offer)) return offer;
        }
        return null;
    }
}
