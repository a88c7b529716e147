/*
 * Holds the app's colour palette, its five bundled font weights and a map from emoji labels to
 * drawable icons. init must run before the typeface getters can return bundled fonts. Until then,
 * and on devices below API 26, each getter returns a system fallback. The glyph map is filled once
 * when the class loads, and iconFor looks labels up in it.
 */
package com.weltaren;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/** Jakarta typography, the color palette and the emoji-to-icon mapping. */
public final class Ui {
    public static final int BRAND = 0xFF0B8546;
    public static final int BRAND_BRIGHT = 0xFF16B864;
    public static final int BRAND_INK = 0xFF08703B;
    public static final int BRAND_SOFT = 0xFFDCF7E7;
    public static final int ON_BRAND_MUTED = 0xFFEAF8F0;
    public static final int GROUND = 0xFFF2F4F3;
    public static final int CARD = 0xFFFFFFFF;
    public static final int INK = 0xFF0E1B14;
    public static final int MUTED = 0xFF5A6B61;
    public static final int LINE = 0xFFE2E8E4;
    public static final int GREY_BG = 0xFFF1F3F2;
    public static final int AMBER = 0xFF92400E;
    public static final int AMBER_BG = 0xFFFDF1DC;
    public static final int RED = 0xFFB91C1C;
    public static final int RED_BG = 0xFFFDE4E4;
    public static final int BLUE = 0xFF1D4ED8;
    public static final int BLUE_BG = 0xFFE4EDFD;
    public static final int VIOLET = 0xFF7E22CE;
    public static final int VIOLET_BG = 0xFFF3E8FD;
    public static final int DIVIDER = 0xFFEEF2EF;

    /**
     * The slots follow the order of the ids in init: regular, medium, semibold, bold, extrabold.
     * The index passed to face must match that order.
     */
    private static final Typeface[] FACES = new Typeface[5];
    private static boolean loaded = false;

    private Ui() {}

    /** Loads the bundled Jakarta fonts once (API 26 and up). */
    public static synchronized void init(Context context) {
        if (loaded || context == null) return;
        // The flag is set before the SDK check and before any font loads. Older devices and failed
        // loads are therefore never retried, and their getters keep the fallbacks.
        loaded = true;
        // Resources.getFont exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        int[] ids = {
            R.font.jakarta_regular, R.font.jakarta_medium, R.font.jakarta_semibold,
            R.font.jakarta_bold, R.font.jakarta_extrabold
        };
        for (int i = 0; i < ids.length; i++) {
            try {
                // A font that fails to load leaves its slot null, and only that weight falls back.
                FACES[i] = context.getApplicationContext().getResources().getFont(ids[i]);
            } catch (Exception ignored) {
            }
        }
    }

    private static Typeface face(int index, Typeface fallback) {
        Typeface loadedFace = FACES[index];
        return loadedFace != null ? loadedFace : fallback;
    }

    public static Typeface regular() { return face(0, Typeface.DEFAULT); }
    /**
     * medium and semibold share the same system fallback, so they look identical until the bundled
     * fonts load.
     */
    public static Typeface medium() { return face(1, Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
    public static Typeface semibold() { return face(2, Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
    public static Typeface bold() { return face(3, Typeface.DEFAULT_BOLD); }
    public static Typeface extrabold() { return face(4, Typeface.DEFAULT_BOLD); }

    /** An ImageView showing the drawable, tinted with the given color. */
    public static ImageView icon(Context context, int drawableId, int color) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawableId);
        // setImageTintList applies the colour to whatever drawable is set, whatever its original
        // colours.
        image.setImageTintList(ColorStateList.valueOf(color));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return image;
    }

    // ----- Emoji glyph → line icon mapping ---------------------------------
    // Emoji listed here can be swapped for a matching drawable icon;
    // anything unmapped stays text.

    private static final Map<String, Integer> GLYPHS = new HashMap<>();

    private static void addGlyphs(int icon, String... glyphs) {
        // HashMap.put replaces any earlier mapping, so a glyph listed twice keeps its last icon.
        for (String g : glyphs) GLYPHS.put(g, icon);
    }

    static {
        // The static block runs when the class loads, so the map is complete before any iconFor
        // call.
        addGlyphs(R.drawable.ic_home, "\uD83C\uDFE0");                 // 🏠
        addGlyphs(R.drawable.ic_orders, "\uD83E\uDDFE", "\uD83D\uDCCB"); // 🧾 📋
        addGlyphs(R.drawable.ic_offers, "\uD83C\uDFF7");               // 🏷
        addGlyphs(R.drawable.ic_tokens, "\uD83E\uDE99", "\u25CE", "\uD83D\uDCB0"); // 🪙 ◎ 💰
        addGlyphs(R.drawable.ic_signal, "\uD83D\uDCF6");               // 📶
        addGlyphs(R.drawable.ic_mail, "\u2709", "\uD83D\uDCE8");       // ✉ 📨
        addGlyphs(R.drawable.ic_chat, "\uD83D\uDCAC");                 // 💬
        addGlyphs(R.drawable.ic_refresh, "\u27F3", "\uD83D\uDD01");    // ⟳ 🔁
        addGlyphs(R.drawable.ic_sliders, "\u2699");                    // ⚙
        addGlyphs(R.drawable.ic_qr, "\u25A6");                         // ▦
        addGlyphs(R.drawable.ic_logout, "\u21AA");                     // ↪
        addGlyphs(R.drawable.ic_shield, "\uD83D\uDEE1", "\u2705");     // 🛡 ✅
        addGlyphs(R.drawable.ic_lock, "\uD83D\uDD12");                 // 🔒
        addGlyphs(R.drawable.ic_chart, "\uD83D\uDCCA");                // 📊
        addGlyphs(R.drawable.ic_users, "\uD83D\uDC65");                // 👥
        addGlyphs(R.drawable.ic_bolt, "\u26A1");                       // ⚡
        addGlyphs(R.drawable.ic_phone, "\u260E", "\uD83D\uDCDE", "\uD83D\uDCF2"); // ☎ 📞 📲
        addGlyphs(R.drawable.ic_swap, "\u21C4", "\uD83D\uDD00");       // ⇄ 🔀
        // The plain ASCII "!", "?" and "+" also map to icons, but only when a label is exactly
        // that character.
        addGlyphs(R.drawable.ic_alert, "!", "\u26A0");                 // ! ⚠
        addGlyphs(R.drawable.ic_info, "?");                            // ?
        addGlyphs(R.drawable.ic_store, "\uD83D\uDED2");                // 🛒
        addGlyphs(R.drawable.ic_globe, "\uD83D\uDDA5");                // 🖥
        addGlyphs(R.drawable.ic_bell, "\uD83D\uDD14");                 // 🔔
        addGlyphs(R.drawable.ic_battery, "\uD83D\uDD0B");              // 🔋
        addGlyphs(R.drawable.ic_list, "\uD83D\uDCDC");                 // 📜
        addGlyphs(R.drawable.ic_contact, "\uD83D\uDCC7", "\uD83D\uDC64"); // 📇 👤
        addGlyphs(R.drawable.ic_calendar, "\uD83D\uDCC5");             // 📅
        addGlyphs(R.drawable.ic_wallet, "\uD83D\uDCB8");               // 💸
        addGlyphs(R.drawable.ic_moon, "\uD83C\uDF19", "\u263E");       // 🌙 ☾
        addGlyphs(R.drawable.ic_download, "\u2B07");                   // ⬇
        addGlyphs(R.drawable.ic_close, "\u2716");                      // ✖
        addGlyphs(R.drawable.ic_check, "\u2713");                      // ✓
        addGlyphs(R.drawable.ic_sun, "\u2600");                        // ☀
        addGlyphs(R.drawable.ic_clock, "\u23F3");                      // ⏳
        addGlyphs(R.drawable.ic_back, "\u21A9");                       // ↩
        addGlyphs(R.drawable.ic_chevron, "\u203A");                    // ›
        addGlyphs(R.drawable.ic_search, "\uD83D\uDD0D");               // 🔍
        addGlyphs(R.drawable.ic_relay, "\uD83D\uDCE1");                // 📡
        addGlyphs(R.drawable.ic_plus, "+");                            // +
        // This key is two characters and matches only when both appear together.
        addGlyphs(R.drawable.ic_pause, "\u275A\u275A");                // ❚❚
    }

    /** The icon drawable for an emoji glyph, or 0 if it should stay text. */
    public static int iconFor(String glyph) {
        // Only an exact match after trimming counts, so " ⚡ " becomes an icon while "⚡ Boost"
        // stays text.
        if (glyph == null) return 0;
        Integer icon = GLYPHS.get(glyph.trim());
        return icon != null ? icon : 0;
    }
}
