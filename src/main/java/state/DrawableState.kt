package state

import android.graphics.drawable.Drawable

/** An action that shows a drawable. */
class DrawableState(val drawable: Drawable?) : ActionState
