package app.conversation

import app.components.ComponentListener
import app.components.ComponentUrl
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.iid.Registrar

/**
 * No-op [ComponentListener] that also serves as the factory for the Firebase instance-id component.
 */
class ComponentRegistry : ComponentFactory<Any>, ComponentListener {
    /**
     * Both callbacks do nothing, so INSTANCE can be registered as a listener without side effects.
     */
    override fun onRequest(url: ComponentUrl) {
    }

    override fun onResponse(url: ComponentUrl, list: List<*>) {
    }

    /**
     * Delegates to Registrar and returns its result untyped.
     */
    override fun create(container: ComponentContainer): Any =
            Registrar.`_lambda$getComponents$1$Registrar`(container)

    companion object {
        // Exposed as a static field, so Java reads ComponentRegistry.INSTANCE directly.
        @JvmField
        val INSTANCE = ComponentRegistry()

        @JvmStatic
        fun <E : Enum<E>> entriesOf(entries: Array<E>): pf.b_2<E> = pf.b_2(entries)
    }
}
