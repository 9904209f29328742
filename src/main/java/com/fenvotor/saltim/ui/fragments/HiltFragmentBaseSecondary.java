/*
 * Gives a contact fragment a Hilt context wrapper and injects it once as a FavouritesFragment.
 * Either onAttach overload lazily builds the wrapper through ensureComponentManager and then calls
 * inject, which the injected flag limits to one run. getContext and onGetLayoutInflater return
 * wrapped contexts, so callers and inflated views resolve through the wrapper.
 */
package com.fenvotor.saltim.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import app.invites.BaseContactFragment;
import app.invites.FavouritesFragment;
import invites.FavouritesFragmentInjector;

import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import android.content.ContextWrapper;

public abstract class HiltFragmentBaseSecondary extends BaseContactFragment {

    public ContextWrapper componentManager;

    /**
     * Captured together with the wrapper; when true, getContext still returns the wrapper once the
     * host context is gone.
     */
    public boolean fallbackDisabled;

    /** Initializes component manager if needed. */
    public final void ensureComponentManager() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            fallbackDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @CallSuper
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureComponentManager();
        inject();
    }

    @Override
    @CallSuper
    @MainThread
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = componentManager;
        // An existing wrapper must belong to the activity being attached; a different activity
        // makes checkState throw with the message below.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        ensureComponentManager();
        inject();
    }

    /**
     * Returns the wrapped context, or null when detached and the fallback is not disabled.
     */
    @Override
    public final Context getContext() {
        // Detached plus fallback not disabled yields null, matching a plain fragment; any other
        // case creates the wrapper if needed and returns it.
        if (super.getContext() == null && !fallbackDisabled) {
            return null;
        }

        ensureComponentManager();
        return componentManager;
    }

    /** Returns a LayoutInflater cloned into a context wrapper for this fragment. */
    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater cloneInContext = super.onGetLayoutInflater(savedInstanceState);
        return cloneInContext.cloneInContext(
                FragmentComponentManager.createContextWrapper(cloneInContext, this));
    }

    /**
     * Flipped before the injector call, so the two onAttach paths together inject only once.
     */
    public boolean injected = false;

    @Override
    public final void inject() {
        // The casts require the component to implement FavouritesFragmentInjector and this object
        // to be a FavouritesFragment, or ClassCastException is thrown.
        if (!injected) {
            injected = true;
            ((FavouritesFragmentInjector) generatedComponent()).inject((FavouritesFragment) this);
        }
    }
}
