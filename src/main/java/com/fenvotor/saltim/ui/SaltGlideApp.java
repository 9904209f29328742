package com.fenvotor.saltim.ui;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class SaltGlideApp extends AppGlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Replaces the builder's default request options outright, so any earlier value is discarded.
        builder.setDefaultRequestOptions(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        );
    }
}
