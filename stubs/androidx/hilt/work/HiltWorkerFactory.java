/*
 * Stand-in for androidx.hilt:hilt-work's HiltWorkerFactory, which the registry does not serve. A WorkManager
 * WorkerFactory that creates the app's workers through the application component: the component passes a map
 * from worker class name to a provider of that worker's factory (what hilt-compiler would generate from
 * @HiltWorker classes). A class name not in the map returns null, so WorkManager falls back to its default
 * reflective factory (a worker with the (Context, WorkerParameters) constructor).
 */
package androidx.hilt.work;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import java.util.Collections;
import java.util.Map;
import javax.inject.Inject;
import javax.inject.Provider;

public final class HiltWorkerFactory extends WorkerFactory {
    private final Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workerFactories;

    @Inject
    public HiltWorkerFactory(
            @NonNull Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workerFactories) {
        this.workerFactories = workerFactories != null ? workerFactories : Collections.emptyMap();
    }

    @Nullable
    @Override
    public ListenableWorker createWorker(@NonNull Context appContext, @NonNull String workerClassName,
            @NonNull WorkerParameters workerParameters) {
        Provider<WorkerAssistedFactory<? extends ListenableWorker>> factoryProvider =
                workerFactories.get(workerClassName);
        if (factoryProvider == null) {
            return null;
        }
        return factoryProvider.get().create(appContext, workerParameters);
    }
}
