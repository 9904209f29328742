package com.fenvotor.saltim.ui

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * Entry to Glide with the app's module (SaltGlideApp) applied: the requests of an activity,
 * fragment or context. What Glide's annotation processor would generate, for the calls the app
 * makes.
 */
object GlideApp {
    @JvmStatic
    fun with(activity: FragmentActivity): GlideRequests = GlideRequests(Glide.with(activity))

    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = GlideRequests(Glide.with(fragment))

    @JvmStatic
    fun with(context: Context): GlideRequests = GlideRequests(Glide.with(context))
}
