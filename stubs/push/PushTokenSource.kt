/*
 * Stand-in for the token registration of Firebase Cloud Messaging. The app keeps the served
 * firebase-messaging library, but its backend (Firebase Installations and FCM registration) can't be
 * reached and no FirebaseApp is configured here, so FirebaseMessaging.getInstance() has no app to
 * work from. This hands out one push token per process, in a Task as FirebaseMessaging.getToken()
 * does. Nothing is ever pushed to it.
 */
package push

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object PushTokenSource {

    private val token = "stand-in-" + UUID.randomUUID().toString()

    fun getToken(): Task<String> = Tasks.forResult(token)
}
