/*
 * Shows the invitation screen as a swipeable pager with tabs. Its pages depend on the CAN_INVITE
 * preference: an invite form followed by a pending-invites list, or the pending list alone. The
 * adapter, the page titles and the "page" intent extra all follow that same layout, so any change
 * to the page order must be made in every one of them. The activity also receives
 * contact-permission results and hands the contact picker to whichever child fragment of the
 * invite form is showing.
 */
package com.fenvotor.saltim.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.invites.InviteFormFragment;
import app.invites.PendingInvitesFragment;

import com.cascade.secure.R;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.fenvotor.saltim.SaltIMApplication;

import app.misc.EmailInviteFragment;
import app.misc.SmsInviteFragment;

public class ClientInviteActivity extends BaseActivity {
    public TabLayout tabLayout;
    public RtlViewPager viewPager;
    public static final int DEFAULT_INDEX = 0;
    public InviteFormFragment inviteFragment;

    /**
     * Reads the preference on every call, with a default of true when it was never stored. The
     * adapter, the titles and onCreate each call it separately, so the value must not change while
     * the screen is built.
     */
    public final boolean canInvite() {
        return preferences.getBoolean("CAN_INVITE", true);
    }

    /**
     * Holds the page fragments in a fixed array made once in the constructor, so getCount and
     * getItem never change for the life of the adapter.
     */
    public final class ClientInvitePagerAdapter extends FragmentPagerAdapter {
        public final Fragment[] fragments;
        public ClientInvitePagerAdapter(FragmentManager fm) {
            super(fm);

            // Also stores the new invite form in the outer inviteFragment field;
            // handlePermissionsResult relies on that field.
            if (canInvite()) {
                inviteFragment = new InviteFormFragment();
                PendingInvitesFragment pendingFragment = new PendingInvitesFragment();
                fragments = new Fragment[]{inviteFragment, pendingFragment};
            } else {
                PendingInvitesFragment pendingFragment = new PendingInvitesFragment();
                fragments = new Fragment[]{pendingFragment};
            }

        }

        @Override
        public final Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {

            // Mirrors the constructor's layout: position 1 only has a title when the invite page
            // exists. Any position with no title returns null.
            if (canInvite()) {
                switch (position) {
                    case 0:
                        return getString(R.string.invite);
                    case 1:
                        return getString(R.string.pending);
                }
            } else {
                switch (position) {
                    case 0:
                        return getString(R.string.pending);
                }
            }
            return null;
        }
    }

    public final void clearActionBarTitle() {
        getSupportActionBar().setTitle("");
        getSupportActionBar().setSubtitle("");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The returned instance is discarded; the call only ensures the helper exists before the
        // theme is read.
        SaltIMApplication.AppHelper.getInstance();
        // Set before super.onCreate and setContentView so that the inflated views take this theme.
        setTheme(SaltIMApplication.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_invite);

        Toolbar mToolbar = findViewById(R.id.toolbar_inner);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        clearActionBarTitle();
        getSupportActionBar().setTitle(R.string.invitations);

        viewPager = findViewById(R.id.fragment_pager);
        ClientInvitePagerAdapter pagerAdapter = new ClientInvitePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // After recreation the pager reuses the restored invite page, so track that instance.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InviteFormFragment) {
                inviteFragment = (InviteFormFragment) fragment;
            }
        }

        tabLayout = findViewById(R.id.invite_tabs);

        if (canInvite()) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.invite));
        }

        tabLayout.addTab(tabLayout.newTab().setText(R.string.pending));
        // Called after the adapter is set, so the tabs can follow the pager's pages and their
        // titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Normal and selected colours are both white, so tab text looks the same whether or not
        // the tab is selected; the listener reapplies this on each selection.
        tabLayout.setTabTextColors(getResources().getColor(android.R.color.white), getResources().getColor(android.R.color.white));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabLayout.setTabTextColors(getResources().getColor(android.R.color.white), getResources().getColor(android.R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The pending list is at index 1 only when the invite page exists. Without it, the pending
        // list is already the only page at index 0, so nothing is switched.
        if (getIntent() != null && "pending".equals(getIntent().getStringExtra("page")) && canInvite()) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public final void onConnectionEstablished() {
        // Clears both title and subtitle, including the "invitations" title set in onCreate.
        clearActionBarTitle();
    }

    @Override
    public final void onConnectionLost() {
        clearActionBarTitle();
    }

    @Override
    public final void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 101 is handled. The branch reads inviteFragment, which is set only
        // when canInvite() is true.
        if (requestCode == 101) {
            // Chooses the picker from the invite form's inner pager: index 0 gives the SMS
            // fragment and a phone-number picker, and any other index gives the email fragment and
            // an email picker.
            if (inviteFragment.viewPager.getCurrentItem() == DEFAULT_INDEX) {
                SmsInviteFragment smsFragment = inviteFragment.smsFragment;
                // A value of 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as
                // after a cancelled request, counts as denied and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // Started from the fragment rather than the activity, so the picked contact
                    // comes back to that fragment's onActivityResult with code 10010.
                    smsFragment.startActivityForResult(new Intent("android.intent.action.PICK",
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 10010);
                } else {
                    Toast.makeText(smsFragment.getContext(), R.string.contact_permission_required, Toast.LENGTH_SHORT).show();
                }
            } else {
                EmailInviteFragment emailFragment = inviteFragment.emailFragment;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    Intent intent = new Intent("android.intent.action.PICK",
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                    // Starts the picker only while the email fragment is attached to an activity.
                    if (emailFragment.getActivity() != null) {
                        emailFragment.startActivityForResult(intent, 10009);
                    }
                } else {
                    Toast.makeText(emailFragment.getContext(), R.string.contact_permission_required, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
