/*
 * Contract the statistics base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.StatisticsActivity;

public interface StatisticsInjector {
    void inject(StatisticsActivity statisticsActivity);
}
