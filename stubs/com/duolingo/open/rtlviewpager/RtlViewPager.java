/*
 * Stand-in for Duolingo's RtlViewPager (com.duolingo.open:rtl-viewpager), which the registry does not serve.
 * The app uses it as a plain ViewPager (adapter, current item, TabLayout.setupWithViewPager), so this is the
 * served androidx ViewPager under the imported name. It does not mirror the page order in right-to-left
 * layouts as the library does.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;
import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {
    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
