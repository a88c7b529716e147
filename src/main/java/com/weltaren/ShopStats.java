/*
 * Fetches one page of customer statistics from the website in a single call and turns the JSON
 * reply into a Page for the screen. fetch sends the period, chart timeframe and list selection,
 * and throws on a non-200 status or a false "ok" flag. It then fills summaries, chart buckets,
 * cohorts, type counts, VIP data, phone counts and list rows. Chart buckets and cohorts are built
 * on the phone from its clock and zone, and the server's numbers are attached to them by start-day
 * keys, so slots the server omits keep default values. List rows get phone numbers from
 * ShopCustomers, and since() turns the Page's key start time into a label.
 */
package com.weltaren;

import android.content.Context;
import android.text.format.DateFormat;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer-base statistics fetched from the website's customer stats endpoint:
 * summaries, growth, cohorts, customer types, VIPs and a paged customer list.
 */
final class ShopStats {
    /**
     * Only static members exist, so the class is not instantiated.
     */
    private ShopStats() {}

    /** One customer row. */
    static final class Row {
        String key, masked, phone;
        String name;
        /**
         * Filled from positional row arrays in fetch; kes30 stays 0 when a row has only 11 slots.
         */
        int n, kes, kes30;
        long first, last;
        boolean stop;
        boolean partial;
        int credit, rewards;
    }

    /** Everything the screen paints, in one object. */
    static final class Page {
        CustomerStats.Summary summary;
        CustomerStats.Summary month, week;
        List<CustomerStats.Bucket> growth;
        List<CustomerStats.Cohort> cohorts;
        CustomerStats.Types types;
        CustomerStats.Vip vip;
        /** Phone keys in the VIP set. */
        final Set<String> vipKeys = new HashSet<>();
        /** From when the server has customer keys; 0 when unknown. */
        long keysFrom;
        /**
         * Read from the "types" block, not the list, and left 0 when that block is missing.
         */
        int partial;
        int total;
        /**
         * These defaults survive when the reply has no "list" or no "phones" block.
         */
        int page = 1, phonesSelling, phonesFull;
        String kind = "RECENT";
        boolean more;
        final List<Row> rows = new ArrayList<>();
    }

    /**
     * One round trip. {@code growth} picks the chart's timeframe; {@code listKind}
     * + {@code query} + {@code listPage} select the customer list page.
     */
    static Page fetch(Context context,
                      CustomerStats.Period period,
                      String growth,
                      String listKind,
                      String query,
                      int listPage) throws Exception {
        // An active search overrides the list filter.
        String kind = query != null && !query.isEmpty() ? "SEARCH" : listKind;
        // The list kind becomes "SEARCH" whenever query is non-empty, and a null query is sent as
        // an empty string, so "q" is always present.
        Object[] res = ServerSync.api(context, "/api/customer_stats.php",
                new JSONObject()
                        .put("period", period.key)
                        .put("growth", growth)
                        .put("list", new JSONObject()
                                .put("kind", kind)
                                .put("q", query == null ? "" : query)
                                .put("page", listPage)));
        // res[0] carries the HTTP status and res[1] the parsed body; the body is taken before the
        // status check so the server's own "error" text can be thrown.
        JSONObject body = (JSONObject) res[1];
        // For example, a 500 reply with no "error" field throws "The website did not answer
        // (500)".
        if ((int) res[0] != HttpURLConnection.HTTP_OK || !body.optBoolean("ok")) {
            throw new IllegalStateException(body.optString("error", "The website did not answer (" + res[0] + ")"));
        }

        // One timestamp and one zone feed both the frame builders and the key formatters, so the
        // frames and the keys looked up for them agree.
        long now = System.currentTimeMillis();
        TimeZone phoneZone = TimeZone.getDefault();
        Page page = new Page();
        page.summary = summary(body.optJSONObject("sum"));
        page.month = summary(body.optJSONObject("month"));
        page.week = summary(body.optJSONObject("week"));

        // The chart's buckets come from the phone's clock; the server's numbers
        // are matched onto them by the day each bucket starts, so empty buckets
        // stay in the chart.
        page.growth = CustomerStats.bucketFrames(growth, now, phoneZone);
        // Points are indexed by their integer "from" day; a point without "from" lands under 0,
        // and a repeated day keeps the later point.
        Map<Integer, JSONObject> points = new HashMap<>();
        JSONArray grows = body.optJSONArray("growth");
        for (int i = 0; grows != null && i < grows.length(); i++) {
            JSONObject p = grows.optJSONObject(i);
            if (p != null) points.put(p.optInt("from"), p);
        }
        // Keys are eight-digit year-month-day integers; in MONTHS mode the day part is fixed to
        // 01, so any bucket start inside a month looks up that month's first-day key.
        SimpleDateFormat bucketDay = new SimpleDateFormat("MONTHS".equals(growth) ? "yyyyMM'01'" : "yyyyMMdd", Locale.US);
        bucketDay.setTimeZone(phoneZone);
        for (CustomerStats.Bucket b : page.growth) {
            JSONObject p = points.get(Integer.parseInt(bucketDay.format(new Date(b.from))));
            // Buckets the server did not report keep their default counts, so gaps stay visible in
            // the chart.
            if (p == null) continue;
            b.customers = p.optInt("customers");
            b.fresh = p.optInt("fresh");
            b.unk = p.optInt("unk");
            b.kes = p.optInt("kes");
        }

        // Cohorts are matched the same way, by their start day.
        page.cohorts = CustomerStats.cohortFrames(6, now, phoneZone);
        // Six cohort frames are built locally and filled like the chart buckets, but always keyed
        // by the full day.
        Map<Integer, JSONObject> cohortByFrom = new HashMap<>();
        JSONArray cohortRows = body.optJSONArray("cohorts");
        for (int i = 0; cohortRows != null && i < cohortRows.length(); i++) {
            JSONObject co = cohortRows.optJSONObject(i);
            if (co != null) cohortByFrom.put(co.optInt("from"), co);
        }
        SimpleDateFormat cohortDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
        cohortDay.setTimeZone(phoneZone);
        for (CustomerStats.Cohort c : page.cohorts) {
            JSONObject co = cohortByFrom.get(Integer.parseInt(cohortDay.format(new Date(c.from))));
            if (co == null) continue;
            c.fresh = co.optInt("fresh");
            c.back7 = co.optInt("back7");
            c.back30 = co.optInt("back30");
        }

        // A missing "types" block still yields an empty Types object, so page.types is never null.
        JSONObject types = body.optJSONObject("types");
        page.types = new CustomerStats.Types();
        if (types != null) {
            page.types.all = types.optInt("all");
            page.types.once = types.optInt("once");
            page.types.occasional = types.optInt("occasional");
            page.types.loyal = types.optInt("loyal");
            page.types.slipping = types.optInt("slipping");
            page.types.quiet = types.optInt("quiet");
            page.partial = types.optInt("partial");
        }
        JSONObject vip = body.optJSONObject("vip");
        page.vip = new CustomerStats.Vip();
        // VIP keys go into a set, so repeats collapse; a missing "vip" block leaves an empty Vip
        // and an empty key set.
        if (vip != null) {
            page.vip.count = vip.optInt("count");
            page.vip.sharePct = vip.optInt("share");
            page.vip.customers = vip.optInt("customers");
            page.vip.threshold = vip.optInt("threshold");
            JSONArray vipKeys = vip.optJSONArray("keys");
            for (int i = 0; vipKeys != null && i < vipKeys.length(); i++) {
                page.vipKeys.add(vipKeys.optString(i));
            }
        }
        // A missing or non-positive value makes since() fall back to its fixed label.
        page.keysFrom = body.optLong("keys_from", 0);

        JSONObject phones = body.optJSONObject("phones");
        if (phones != null) {
            page.phonesSelling = phones.optInt("selling");
            page.phonesFull = phones.optInt("full");
        }

        // Without a "list" block the page keeps kind "RECENT", page 1, zero total and no rows
        // whatever was requested; with one, a missing kind or page falls back to listKind or
        // listPage.
        JSONObject list = body.optJSONObject("list");
        if (list != null) {
            page.kind = list.optString("kind", listKind);
            page.total = list.optInt("total");
            page.page = list.optInt("page", listPage);
            page.more = list.optBoolean("more");
            JSONArray rows = list.optJSONArray("rows");
            List<String> keys = new ArrayList<>();
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray r = rows.optJSONArray(i);
                // Anything that is not an array or has fewer than 11 entries is skipped rather
                // than half-filled.
                if (r == null || r.length() < 11) continue;
                // [0]key [1]masked [2]name [3]count [4]kes [5]first [6]last
                // [7]partial [8]credit [9]rewards [10]stop [11]kes30 — the
                // 12th slot is optional.
                Row row = new Row();
                row.key = r.optString(0);
                row.masked = r.optString(1);
                row.name = r.optString(2);
                row.n = r.optInt(3);
                row.kes = r.optInt(4);
                row.first = r.optLong(5);
                row.last = r.optLong(6);
                // Flags are true only for the value 1; any other or missing value reads as false.
                row.partial = r.optInt(7) == 1;
                row.credit = r.optInt(8);
                row.rewards = r.optInt(9);
                row.stop = r.optInt(10) == 1;
                if (r.length() > 11) row.kes30 = r.optInt(11);
                page.rows.add(row);
                keys.add(row.key);
            }
            // Fill in the real phone number for rows whose key maps to one of
            // this phone's own customers.
            ShopCustomers.mapOwnCustomers(context);
            Map<String, String> numbers = ShopCustomers.phonesOf(context, keys);
            // Keys absent from the returned map leave phone null.
            for (Row row : page.rows) row.phone = numbers.get(row.key);
        }
        return page;
    }

    /**
     * A null block gives a fresh Summary with its own defaults; a present block sets "prev" and
     * "week" to -1 when absent, so missing can be told from zero.
     */
    private static CustomerStats.Summary summary(JSONObject s) {
        CustomerStats.Summary out = new CustomerStats.Summary();
        if (s == null) return out;
        out.customers = s.optInt("customers");
        out.fresh = s.optInt("fresh");
        out.back = s.optInt("back");
        out.wonBack = s.optInt("won");
        out.unk = s.optInt("unk");
        out.orders = s.optInt("orders");
        out.kes = s.optInt("kes");
        out.kesBack = s.optInt("kesBack");
        out.prevCustomers = s.optInt("prev", -1);
        out.weekCustomers = s.optInt("week", -1);
        return out;
    }

    /** When the customer keys begin, or "the update" when unknown. */
    static String since(Page page) {
        // Formats keysFrom as day and short month name in the phone's default locale and zone; a
        // null page or a value at or below 0 gives the fixed fallback.
        return page == null || page.keysFrom <= 0 ? "the update"
                : String.valueOf(DateFormat.format("d MMM", page.keysFrom));
    }

    /**
     * Ten list kinds; fetch sets SEARCH itself when a query is given.
     */
    static final String[] KINDS = {
            "RECENT", "NEW", "BACK", "WONBACK", "SLIPPING", "QUIET", "VIP", "REWARDS", "SPENT", "ORDERS"
    };
}
