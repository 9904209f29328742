/*
 * Stand-in for CircularProgressbar's CircleProgressbar (com.jackandphantom.android:circularprogressbar), which
 * the registry does not serve. A frame holding the served determinate android.widget.ProgressBar, with the
 * float progress/maximum members the app calls (progress 0..maxProgress, default 100). It draws a plain bar,
 * not the library's ring, and has none of its styling attributes.
 */
package com.jackandphantom.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class CircleProgressbar extends FrameLayout {
    /** Steps of the inner bar: the float progress is kept to this resolution. */
    private static final int STEPS = 10000;

    private final ProgressBar bar;
    private float maxProgress = 100f;
    private float progress;

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setMax(STEPS);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        bar.setProgress(steps(), false);
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public void setProgressWithAnimation(float progress) {
        this.progress = progress;
        bar.setProgress(steps(), true);
    }

    public void setProgressWithAnimation(int progress) {
        setProgressWithAnimation((float) progress);
    }

    /** A maximum of 0 or less shows an empty bar. */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        bar.setProgress(steps(), false);
    }

    public void setMaxProgress(int maxProgress) {
        setMaxProgress((float) maxProgress);
    }

    private int steps() {
        if (maxProgress <= 0f) {
            return 0;
        }
        float fraction = Math.max(0f, Math.min(1f, progress / maxProgress));
        return Math.round(fraction * STEPS);
    }
}
