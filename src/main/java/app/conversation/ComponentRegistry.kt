package app.conversation

import app.components.ComponentListener
import app.components.ComponentUrl
import app.enums.EnumEntriesList
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory

/**
 * No-op [ComponentListener], merged with the factory lambda of the Firebase instance-id component.
 */
class ComponentRegistry : ComponentFactory<Any>, ComponentListener {
    /**
     * Both callbacks do nothing, so INSTANCE can be registered as a listener without side effects.
     */
    override fun onRequest(url: ComponentUrl) {
    }

    override fun onResponse(url: ComponentUrl, list: List<*>) {
    }

    // Lambda of Firebase's Registrar (package-private in firebase-iid); Firebase builds its own, the app never builds it.
    override fun create(container: ComponentContainer): Any =
            throw UnsupportedOperationException("Library lambda Registrar is not part of the app")

    companion object {
        // Exposed as a static field, so Java reads ComponentRegistry.INSTANCE directly.
        @JvmField
        val INSTANCE = ComponentRegistry()

        @JvmStatic
        fun <E : Enum<E>> entriesOf(entries: Array<E>): List<E> = EnumEntriesList(entries)
    }
}
