/*
 * Converts pixels to sp by dividing by the system scaledDensity, so 30 px at a density of 3 gives
 * 10 sp.
 */
package app.dimens

import android.content.res.Resources

fun pxToSp(px: Float): Float {
    return px / Resources.getSystem().displayMetrics.scaledDensity
}
