/*
 * Inflates the i_manage_settings layout and binds five of its views to typed fields beside the
 * LinearLayout root. Both inflate overloads go through bind, which finds each view by id in a
 * fixed order and throws on the first one missing. A returned binding therefore never holds a null
 * field.
 */
package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * View binding for res/layout/i_manage_settings.xml, written by hand as the build would generate it.
 */
public final class IManageSettingsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView linkButton;

    @NonNull
    public final CardView connectAction;

    @NonNull
    public final LinearLayout connectAccountLayout;

    @NonNull
    public final TextView customerName;

    @NonNull
    public final TextView customerEmail;

    /**
     * Only bind calls this, after every lookup has succeeded; the root is stored apart so getRoot
     * can return it typed as LinearLayout.
     */
    private IManageSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView linkButton, @NonNull CardView connectAction, @NonNull LinearLayout connectAccountLayout, @NonNull TextView customerName, @NonNull TextView customerEmail) {
        this.rootView = rootView;
        this.linkButton = linkButton;
        this.connectAction = connectAction;
        this.connectAccountLayout = connectAccountLayout;
        this.customerName = customerName;
        this.customerEmail = customerEmail;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IManageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root's layout params are not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IManageSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is always inflated unattached and added by hand, so bind sees the layout root
        // itself rather than the parent; passing attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.i_manage_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IManageSettingsBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Lookups run link_button, connect_action, connect_account_layout, customer_name,
        // customer_email; if connect_action is absent, id still holds its value when the block
        // breaks, so the message names connect_action and not a later view.
        missingId: {
            id = R.id.link_button;
            TextView linkButton = ViewBindings.findChildViewById(rootView, id);
            if (linkButton == null) {
                break missingId;
            }

            id = R.id.connect_action;
            CardView connectAction = ViewBindings.findChildViewById(rootView, id);
            if (connectAction == null) {
                break missingId;
            }

            id = R.id.connect_account_layout;
            LinearLayout connectAccountLayout = ViewBindings.findChildViewById(rootView, id);
            if (connectAccountLayout == null) {
                break missingId;
            }

            id = R.id.customer_name;
            TextView customerName = ViewBindings.findChildViewById(rootView, id);
            if (customerName == null) {
                break missingId;
            }

            id = R.id.customer_email;
            TextView customerEmail = ViewBindings.findChildViewById(rootView, id);
            if (customerEmail == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new IManageSettingsBinding((LinearLayout) rootView, linkButton, connectAction, connectAccountLayout, customerName, customerEmail);
        }
        // getResourceName turns the numeric id back into its package:type/name form for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
