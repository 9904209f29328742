package app.background

import android.os.Bundle
import com.google.android.exoplayer2.n_2
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import mediainfo.FormatInfo
import mediameta.FormatMetadata
import mediautil.BundleHelper

class BundleCreator : OnMapsSdkInitializedCallback, com.google.android.exoplayer2.f.a_2 {
    /**
     * Rebuilds an n_2 from a Bundle; any absent key falls back to the matching field of n_2.V.
     */
    override fun fromBundle(bundle: Bundle?): com.google.android.exoplayer2.f {
        val builder = n_2.a_2()
        if (bundle != null) {
            // The class loader has to be set before the getParcelable reads below so the
            // parcelable values can be unmarshalled.
            bundle.setClassLoader(BundleHelper::class.java.classLoader)
        }
        val defaults = n_2.V
        // A null bundle gets past the check above and throws NullPointerException here.
        builder.a = bundle!!.getString(n_2.W) ?: defaults.c
        builder.b = bundle.getString(n_2.X) ?: defaults.o
        builder.c = bundle.getString(n_2.Y) ?: defaults.p
        builder.d = bundle.getInt(n_2.Z, defaults.q)
        builder.e = bundle.getInt(n_2.a0, defaults.r)
        builder.f = bundle.getInt(n_2.b0, defaults.s)
        builder.g = bundle.getInt(n_2.c0, defaults.t)
        builder.h = bundle.getString(n_2.d0) ?: defaults.v
        builder.i = bundle.getParcelable<FormatMetadata>(n_2.e0) ?: defaults.w
        builder.j = bundle.getString(n_2.f0) ?: defaults.x
        builder.k = bundle.getString(n_2.g0) ?: defaults.y
        builder.l = bundle.getInt(n_2.h0, defaults.z)
        val arrayList = ArrayList<ByteArray>()
        var index = 0
        while (true) {
            // Entries sit under keys suffixed with the index in base 36, so index 10 reads "_a".
            // Reading stops at the first missing index, so entries after a gap are never read.
            val byteArray = bundle.getByteArray(n_2.i0 + "_" + java.lang.Integer.toString(index, 36))
            if (byteArray != null) {
                arrayList.add(byteArray)
                index++
            } else {
                builder.m = arrayList
                // There is no default here, so an absent entry leaves n null; u below behaves the
                // same way.
                builder.n = bundle.getParcelable<com.google.android.exoplayer2.drm.b_2>(n_2.j0)
                builder.o = bundle.getLong(n_2.k0, defaults.C)
                builder.p = bundle.getInt(n_2.l0, defaults.D)
                builder.q = bundle.getInt(n_2.m0, defaults.E)
                builder.r = bundle.getFloat(n_2.n0, defaults.F)
                builder.s = bundle.getInt(n_2.o0, defaults.G)
                builder.t = bundle.getFloat(n_2.p0, defaults.H)
                builder.u = bundle.getByteArray(n_2.q0)
                builder.v = bundle.getInt(n_2.r0, defaults.J)
                val nestedBundle = bundle.getBundle(n_2.s0)
                // Without a nested bundle, w keeps whatever the builder already holds.
                if (nestedBundle != null) {
                    builder.w = FormatInfo.CREATOR.fromBundle(nestedBundle) as FormatInfo
                }
                builder.x = bundle.getInt(n_2.t0, defaults.L)
                builder.y = bundle.getInt(n_2.u0, defaults.M)
                builder.z = bundle.getInt(n_2.v0, defaults.N)
                builder.A = bundle.getInt(n_2.w0, defaults.O)
                builder.B = bundle.getInt(n_2.x0, defaults.P)
                builder.C = bundle.getInt(n_2.y0, defaults.Q)
                // D, E and F read A0, B0 and z0, so key order and field order differ here.
                builder.D = bundle.getInt(n_2.A0, defaults.R)
                builder.E = bundle.getInt(n_2.B0, defaults.S)
                builder.F = bundle.getInt(n_2.z0, defaults.T)
                return n_2(builder)
            }
        }
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // Nothing to do once the maps SDK is initialized
    }
}
