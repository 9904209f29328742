/*
 * Holds one composable lambda per icon of the add-favourites screen, each created when the object
 * is first accessed and reused as slot content after that.
 */
package favourites.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas for the icons of the add-favourites screen.
 */
object ComposableSingletons {
    val `backButtonIcon` = composableLambdaInstance(-1240594575, false, @Composable { ->
        BackButtonIcon()
    })

    val `backButtonIconAlt` = composableLambdaInstance(-220971880, false, @Composable { ->
        BackButtonIconAlt()
    })

    val `searchIcon` = composableLambdaInstance(440315719, false, @Composable { ->
        SearchIcon()
    })

    /**
     * Each wrapper only calls its icon function, so visual changes belong in those functions.
     */
    val `tickIcon` = composableLambdaInstance(957808981, false, @Composable { ->
        TickIcon()
    })
}
