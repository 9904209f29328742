package delegates

import kotlin.properties.ReadOnlyProperty

/** A delegate that supplies a property's value. */
interface ValueDelegate : ReadOnlyProperty<Any?, Any?>
