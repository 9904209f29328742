/*
 * Hosts the SMS and email invite forms as two tabs of a wrapping view pager and reports each
 * invite's outcome with a toast. onCreateView builds or recovers the two child fragments, styles
 * the tab strip and installs an adapter that maps tab 0 to SMS and tab 1 to email. The fragment
 * receives InviteSuccessEvent on the main thread while it is registered with EventBus, from
 * onCreate or the check in onCreateView until onDestroyView.
 */
package app.invites;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import keyboard.KeyboardUtils;
import app.misc.EmailInviteFragment;
import app.misc.InviteSuccessEvent;
import app.misc.SmsInviteFragment;
import app.tabs.InviteTabsAdapter;

import com.cascade.secure.R;
import com.google.android.material.tabs.TabLayout;
import com.fenvotor.saltim.db.Invite;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.santeri.wvp.WrappingViewPager;

public class InviteFormFragment extends Fragment
{
    public EmailInviteFragment emailFragment;
    public SmsInviteFragment smsFragment;
    public WrappingViewPager viewPager;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with unregister(this) in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_invite_form, container, false);

        emailFragment = new EmailInviteFragment();
        smsFragment = new SmsInviteFragment();
        // After recreation the pager reuses the restored pages, so track those instances.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof EmailInviteFragment) {
                emailFragment = (EmailInviteFragment) fragment;
            } else if (fragment instanceof SmsInviteFragment) {
                smsFragment = (SmsInviteFragment) fragment;
            }
        }

        // The ViewPager shows the SMS and email invite forms
        this.viewPager = rootView.findViewById(R.id.viewPager);

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getResources().getColor(R.color.secondaryLight));
        // Radii come as x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded, by 30 pixels.
        gradientDrawable.setCornerRadii(new float[] {30, 30, 30, 30, 0, 0, 0, 0});

        tabLayout.setBackground(gradientDrawable);

        InviteTabsAdapter pagerAdapter = new InviteTabsAdapter(getChildFragmentManager())
        {
            // This determines the number of tabs
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position)
            {
                // Position 1 gives the email form; 0 and any other index give the SMS form.
                switch (position) {
                    case 1:
                        return emailFragment;
                    default:
                        return smsFragment;
                }
            }

            // This determines the title for each tab
            @Override
            public CharSequence getPageTitle(int position) {
                // Generate title based on item position
                switch (position) {
                    case 1:
                        return getString(R.string.viaEmail);

                    default:
                        return getString(R.string.viaSMS);
                }
            }
        };

        // The ViewPager is responsible for sliding pages (fragments) in the TabLayout.
        // Assign the InviteTabsAdapter to the ViewPager
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                View root = viewPager;

                // Any swipe between tabs hides the keyboard, which may still be open from the form
                // being left.
                KeyboardUtils.hide(root.getContext(), root);
            }

            @Override
            public void onPageSelected(int position) { }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        // onDestroyView unregisters, so a view rebuilt for the same fragment would otherwise stop
        // getting events; the check avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InviteSuccessEvent event)
    {
        if (event.success) {
            String msg = getString(R.string.invite_successful);

            if (!event.delivered) {
                // Example: an invite that succeeded but was not yet delivered shows the success
                // text followed by the note that it may take a few minutes to arrive.
                msg = msg + getString(R.string.few_minutes_to_arrive);
            }

            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getContext(), R.string.invite_not_successful, Toast.LENGTH_SHORT).show();
            // A failed invite is removed from the stored invites by its recipient.
            Invite.remove(event.recipient);
        }
    }
}
