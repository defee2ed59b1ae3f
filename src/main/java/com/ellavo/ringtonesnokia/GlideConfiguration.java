/*
 * Glide module that has images decoded in the 32-bit ARGB_8888 bitmap format where possible, and
 * adds no components of its own.
 */
package com.ellavo.ringtonesnokia;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's own components are used.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
