package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view of the app's settings and info screens (titles, states, actions); the screens
 * treat it as a plain text view.
 */
class SaltTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs)
