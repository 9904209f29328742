/*
 * Posts any object to the default EventBus singleton's registered subscribers.
 */
package calls.events.actions

import org.greenrobot.eventbus.EventBus

object EventBusPoster
{
    fun postEvent(event: Any)
    {
        EventBus.getDefault().post(event)
    }
}
