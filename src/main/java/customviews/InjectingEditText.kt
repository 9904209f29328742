package customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.ui.custom.SaltEditText
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The injecting base of the compose field: its services come from the application component
 * while it is constructed, before the subclass's constructor reads them.
 */
abstract class InjectingEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    init {
        val component = (context.applicationContext as GeneratedComponentManager<*>).generatedComponent()
        (component as EditTextInjector).inject(this as SaltEditText)
    }

    /** Implemented by the application component. */
    interface EditTextInjector {
        fun inject(editText: SaltEditText)
    }
}
