/*
 * Adapts one untyped target object to two callbacks. get casts the target to DataSourceSupplier
 * and invokes it. onFailure passes the target, cast to RemoteConfigManager, together with the
 * exception to RemoteConfigManager.b. A target of the wrong type makes the matching call throw
 * ClassCastException.
 */
package app.remoteconfig

import app.invites.DataSourceSupplier
import app.tasks.ConfigTaskResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.perf.config.RemoteConfigManager

class RemoteConfigTaskListener(private val target: Any) : OnFailureListener, ConfigTaskResult.ConfigTaskSupplier {
    override fun get(): ConfigTaskResult = (target as DataSourceSupplier)()

    override fun onFailure(e: Exception) = RemoteConfigManager.b(target as RemoteConfigManager, e)
}
