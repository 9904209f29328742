package hostactivities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plain AppCompat host of the location screen; its subclass base manages the screen's component.
 */
public abstract class HostActivity extends AppCompatActivity {
}
