/*
 * Stand-in for androidx.hilt:hilt-lifecycle-viewmodel's @ViewModelInject, which the registry does not serve.
 * The annotation only marks the ViewModel constructor; nothing reads it (the build runs no annotation
 * processing: the hand-written application component builds the ViewModels' factories).
 */
package androidx.hilt.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.CLASS)
@Deprecated
public @interface ViewModelInject {
}
