/*
 * Stand-in for androidx.hilt:hilt-work's WorkerAssistedFactory, which the registry does not serve: the
 * per-worker factory that HiltWorkerFactory looks up by worker class name. hilt-compiler would generate one
 * for each @HiltWorker; here the hand-written application component supplies them.
 */
package androidx.hilt.work;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public interface WorkerAssistedFactory<T extends ListenableWorker> {
    T create(Context appContext, WorkerParameters workerParameters);
}
