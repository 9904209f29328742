/*
 * Stateless class with no members; instances differ only by type.
 */
package calls.events.actions

class EmptyMarker
