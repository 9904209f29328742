package com.fenvotor.saltim.ui;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.e_2;

import d2.a_2;

import f2.h_2;

import p1.l_2;

public final class SaltGlideApp extends a_2 {
    @Override
    public final void a(Context context, GlideBuilder builder) {
        // Overwrites the builder's field m outright, so any earlier value there is discarded.
        builder.m = new e_2(new h_2()
                .g(l_2.a)
                .w(true)
        );
    }
}
