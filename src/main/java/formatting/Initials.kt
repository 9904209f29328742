package formatting

/**
 * The initials shown in place of a missing avatar: the first letters of the first two words of
 * the name, in capitals ("Ann Lee" gives "AL", "bob" gives "B"); an empty name gives "".
 */
fun getInitials(name: String?): String =
    name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
