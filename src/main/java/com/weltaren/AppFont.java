package com.weltaren;

import android.content.Context;
import android.content.res.Configuration;

/**
 * App-wide font scale, applied to a base context through {@link #wrap(Context)}.
 */
public final class AppFont {

    /** App-wide scale (0.9 = everything 10% smaller). */
    public static final float SCALE = 0.9f;

    private AppFont() {}

    public static Context wrap(Context base) {
        // A null base yields null.
        if (base == null) return null;
        try {
            // The configuration is copied so the base context's own configuration is left
            // unchanged.
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            // Start from the device's own font scale (usually 1.0) and apply ours once.
            float device = configuration.fontScale > 0 ? configuration.fontScale : 1.0f;
            configuration.fontScale = device * SCALE;
            return base.createConfigurationContext(configuration);
        } catch (Exception ignored) {
            // On any failure the base context is used unscaled.
            return base;
        }
    }
}
