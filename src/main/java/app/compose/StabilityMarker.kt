/*
 * An empty class whose only content is a Compose stability annotation.
 */
package app.compose

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class StabilityMarker
