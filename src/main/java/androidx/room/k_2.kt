package androidx.room

import calls.events.actions.BroadcastEvents
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.BroadcastMessage
import metricdata.AppState
import metricdata.MetricData
import metricdata.MetricMessage
import metrics.MetricsTransport
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class k_2(val target: Any, val value: Any, val kind: Int, val extra: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> QueryInterceptorDatabase.f(
                target as QueryInterceptorDatabase,
                value as String,
                extra as List<Any?>
            )
            1 -> {
                val transport = target as MetricsTransport
                val data = value as MetricData
                val state = extra as AppState
                val builder = MetricMessage.newBuilder()
                // A protobuf-lite builder writes into its instance. copyOnWrite makes that
                // instance private to this builder before setData changes it.
                builder.copyOnWrite()
                MetricMessage.setData(builder.instance, data)
                transport.enqueue(builder, state)
            }
            2 -> {
                val broadcastMessage = target as BroadcastMessage
                val type = value as String
                val jsonBody = extra as JSONObject
                // Blocking API call. The local state is changed, saved and announced only on
                // success. On failure the broadcast keeps its old state and only a log line is
                // written.
                if (ApiUtils.apiMarkBroadcastAs(
                        broadcastMessage.groupJid,
                        broadcastMessage.correlationId,
                        type,
                        jsonBody.toString()
                    ).isSuccessful()
                ) {
                    Timber.v("Update status success. Type: $type id: ${broadcastMessage.correlationId}")
                    broadcastMessage.setState(type)
                    // Saved before StateChanged is posted, so listeners that read the stored
                    // message see the new state.
                    broadcastMessage.update()
                    qh.c_2.c().h(BroadcastEvents.StateChanged(broadcastMessage))
                } else {
                    Timber.d("Failed to update $type status of broadcast id: ${broadcastMessage.correlationId}")
                }
            }
            else -> {
                val membersJson = target as JSONArray
                val groupJid = value as String
                // memberJids only supplies the count for the success log. The request is built
                // from membersJson.
                val memberJids = extra as List<*>
                val response = ApiUtils.apiRemoveFromGroup(membersJson.toString(), groupJid)
                when {
                    response.isSuccessful() -> {
                        Timber.v("Successfully removed ${memberJids.size} user(s) from group")
                    }
                    else -> Timber.d("Failed to remove members from group: ${response.message} code: ${response.code}")
                }
            }
        }
    }
}
