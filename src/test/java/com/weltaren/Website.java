package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import website.ShopWebsite;

/** The website stand-in in stubs/: this phone connected to it; other phones of the shop call it directly. */
final class Website {
    private Website() {}

    /** Starts the website, puts the phone online, creates the shop account and connects as Settings > Website does. */
    static ShopWebsite connect(Context app, String shop, String pass) throws Exception {
        ShopWebsite site = ShopWebsite.start(0);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        OfferRules.OFFERS.clear();   // static: offers other test classes loaded stay in the list
        ShopAccount.create(app, shop, pass);
        String[] result = {null};
        ServerSync.connect(app, site.url(), pass, (ok, msg) -> result[0] = ok + " " + msg);
        Phone.until(() -> result[0] != null);
        assertEquals("true Connected", result[0]);
        return site;
    }

    /** A call to the website as another phone would make it. */
    static JSONObject call(ShopWebsite site, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(site.url() + path).openConnection();
        h.setDoOutput(true);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        h.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another phone of the shop signs in; returns {its token, its link code}. */
    static String[] otherPhone(ShopWebsite site, String shop, String pass, String name, String role) throws Exception {
        String token = call(site, "/api/connect.php", null, new JSONObject().put("phone", shop)
                .put("key", ShopAccount.loginKey(pass)).put("device", name).put("name", name).put("role", role))
                .getString("token");
        String code = call(site, "/api/devices.php", token, new JSONObject()).getJSONArray("devices").getJSONObject(0).getString("code");
        return new String[]{token, code};
    }
}
