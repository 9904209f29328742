package model

/**
 * What a permission or capability notice shows: its icon, title and description.
 */
data class PermissionInfo<I, T, D>(val icon: I, val title: T, val description: D)
