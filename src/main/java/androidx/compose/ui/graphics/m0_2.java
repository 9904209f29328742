/*
 * Holds a single static method b whose body is empty, so calling it changes nothing.
 */
package androidx.compose.ui.graphics;

public final class m0_2 {
    public static void b() {
    }
}
