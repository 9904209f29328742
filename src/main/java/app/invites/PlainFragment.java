/*
 * A fragment with no behaviour of its own; its onCreate only calls through to the base class.
 */
package app.invites;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Flat fragment Without any extras
 */
public class PlainFragment extends Fragment
{
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
