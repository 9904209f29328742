/*
 * Wraps a GroupRepository as a single read-only state property.
 */
package app.compose.state

import repositories.GroupRepository

class ConferenceStateHolder(
    val state: GroupRepository
)
