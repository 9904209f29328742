/*
 * A five-digit passcode entry screen: on-screen digit buttons and hardware keys both end in
 * onClick, which builds the passcode string and passes it to updatePasscode. updatePasscode tints
 * the five dots to show how many digits are entered, and on the fifth digit it stops repainting
 * and calls onPasscodeComplete, a hook for subclasses to check the entry. A subclass then reports
 * with showResult, which tints every dot and, after a delay, either finishes with RESULT_OK or
 * resets to an empty entry. acceptingInput is the shared flag across these steps; onResume and a
 * non-success showResult set it back to true.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.ui.callbacks.InfoTextAnimator
import com.cascade.secure.R
import timber.log.Timber

open class PasscodeActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Simulates a tap: performClick runs onClick, then the button is drawn pressed for 100 ms
         * so a hardware key press gets the same visual feedback as a touch.
         */
        fun pressKey(activity: PasscodeActivity, button: Button) {
            with(activity) {
                with(button) {
                    performClick()
                    isPressed = true
                    invalidate()
                    postDelayed({
                        isPressed = false
                        invalidate()
                    }, 100)
                }
            }
        }
    }

    /**
     * Outcome handed to showResult; CONTINUE leaves the dot tint as it is and only schedules the
     * reset.
     */
    enum class ResultState {
        SUCCESS,
        FAIL,
        CONTINUE
    }

    /**
     * While false, updatePasscode still stores edits but no longer repaints the dots, so a result
     * tint stays visible until the reset.
     */
    var acceptingInput = true

    lateinit var toolbar: Toolbar

    lateinit var infoTextView: TextView

    /**
     * Filled in onCreate in order dot 1 to dot 5; the dot at index i is lit once the passcode has
     * more than i digits.
     */
    val dots = ArrayList<View>()

    var passcode = ""

    /**
     * Kept apart from delayHandler so that showMessage's removeCallbacksAndMessages(null) clears
     * only queued messages and never cancels a pending showResult finish or reset.
     */
    val handler = Handler(Looper.getMainLooper())

    val delayHandler = Handler(Looper.getMainLooper())

    lateinit var passcodeDot1: View
    lateinit var passcodeDot2: View
    lateinit var passcodeDot3: View
    lateinit var passcodeDot4: View
    lateinit var passcodeDot5: View
    lateinit var passcodeKey0: Button
    lateinit var passcodeKey1: Button
    lateinit var passcodeKey2: Button
    lateinit var passcodeKey3: Button
    lateinit var passcodeKey4: Button
    lateinit var passcodeKey5: Button
    lateinit var passcodeKey6: Button
    lateinit var passcodeKey7: Button
    lateinit var passcodeKey8: Button
    lateinit var passcodeKey9: Button
    lateinit var passcodeKeyBackspace: ImageButton

    final override fun applyStatusBarColor() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each digit key's tag supplies the character that is appended, so the layout's tags
            // decide which digit a key enters.
            R.id.passcode_key_0,
            R.id.passcode_key_1,
            R.id.passcode_key_2,
            R.id.passcode_key_3,
            R.id.passcode_key_4,
            R.id.passcode_key_5,
            R.id.passcode_key_6,
            R.id.passcode_key_7,
            R.id.passcode_key_8,
            R.id.passcode_key_9 -> updatePasscode(passcode + (v?.tag as String))
            R.id.passcode_key_backspace -> {
                // Backspace on an empty entry does nothing, so updatePasscode is not called.
                if (passcode.isNotEmpty()) {
                    updatePasscode(passcode.substring(0, passcode.length - 1))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)

        toolbar = findViewById(R.id.toolbar)

        infoTextView = findViewById(R.id.info_text_view)

        passcodeDot1 = findViewById(R.id.passcode_dot_1)
        passcodeDot2 = findViewById(R.id.passcode_dot_2)
        passcodeDot3 = findViewById(R.id.passcode_dot_3)
        passcodeDot4 = findViewById(R.id.passcode_dot_4)
        passcodeDot5 = findViewById(R.id.passcode_dot_5)

        passcodeKey1 = findViewById(R.id.passcode_key_1)
        passcodeKey2 = findViewById(R.id.passcode_key_2)
        passcodeKey3 = findViewById(R.id.passcode_key_3)
        passcodeKey4 = findViewById(R.id.passcode_key_4)
        passcodeKey5 = findViewById(R.id.passcode_key_5)
        passcodeKey6 = findViewById(R.id.passcode_key_6)
        passcodeKey7 = findViewById(R.id.passcode_key_7)
        passcodeKey8 = findViewById(R.id.passcode_key_8)
        passcodeKey9 = findViewById(R.id.passcode_key_9)
        passcodeKey0 = findViewById(R.id.passcode_key_0)

        passcodeKeyBackspace = findViewById(R.id.passcode_key_backspace)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)
            title = ""
            elevation = 0F
        }

        // The order of adding sets the fill order of the dots shown during entry.
        dots.add(passcodeDot1)
        dots.add(passcodeDot2)
        dots.add(passcodeDot3)
        dots.add(passcodeDot4)
        dots.add(passcodeDot5)

        passcodeKey0.setOnClickListener(this)
        passcodeKey1.setOnClickListener(this)
        passcodeKey2.setOnClickListener(this)
        passcodeKey3.setOnClickListener(this)
        passcodeKey4.setOnClickListener(this)
        passcodeKey5.setOnClickListener(this)
        passcodeKey6.setOnClickListener(this)
        passcodeKey7.setOnClickListener(this)
        passcodeKey8.setOnClickListener(this)
        passcodeKey9.setOnClickListener(this)
        passcodeKeyBackspace.setOnClickListener(this)
    }

    // Digit keys, numpad digits and the W/E/R, S/D/F, Z/X/C letter grid (plus C for 9) press the on-screen keys
    final override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> pressKey(this, passcodeKey0)
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_NUMPAD_1 -> pressKey(this, passcodeKey1)
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_NUMPAD_2 -> pressKey(this, passcodeKey2)
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_NUMPAD_3 -> pressKey(this, passcodeKey3)
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_NUMPAD_4 -> pressKey(this, passcodeKey4)
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_NUMPAD_5 -> pressKey(this, passcodeKey5)
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_NUMPAD_6 -> pressKey(this, passcodeKey6)
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_NUMPAD_7 -> pressKey(this, passcodeKey7)
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_NUMPAD_8 -> pressKey(this, passcodeKey8)
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_NUMPAD_9 -> pressKey(this, passcodeKey9)
            // Repeats pressKey by hand because the backspace key is an ImageButton and pressKey
            // takes only a Button.
            KeyEvent.KEYCODE_DEL -> {
                passcodeKeyBackspace.performClick()
                with(passcodeKeyBackspace) {
                    isPressed = true
                    invalidate()
                    postDelayed({
                        isPressed = false
                        invalidate()
                    }, 100)
                    return true
                }
            }
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Set before the reset so that updatePasscode repaints the dots; returning to the screen
        // always starts a fresh, empty entry.
        acceptingInput = true
        updatePasscode("")
    }

    override fun onStart() {
        super.onStart()
        supportActionBar?.subtitle = ""
    }

    final override fun onConnectionEstablished() {
        Timber.d("Connection established")
    }

    final override fun onConnectionLost() {
        Timber.d("Connection lost")
    }

    /**
     * Without actionText, queued messages are dropped and the message shows at once; with
     * actionText, earlier messages are kept and actionText follows after delay, default 2000 ms,
     * through a call that itself clears the queue when it runs.
     */
    fun showMessage(message: String, colour: Int?, actionText: String? = null, delay: Long = 2000) {
        if (actionText == null) {
            handler.removeCallbacksAndMessages(null)
        }

        handler.post(InfoTextAnimator(this, message, colour))

        actionText?.let {
            handler.postDelayed({
                showMessage(it, null)
            }, delay)
        }
    }

    /**
     * Called once when the entry reaches five characters, with acceptingInput already false; a
     * subclass reads passcode here and answers with showResult.
     */
    open fun onPasscodeComplete() {}

    /**
     * SUCCESS and FAIL tint every dot at once. After delay, SUCCESS finishes with RESULT_OK, while
     * FAIL and CONTINUE take input again from an empty entry.
     */
    fun showResult(result: ResultState, delay: Long) {
        if (result != ResultState.CONTINUE) {
            val colour = if (result == ResultState.SUCCESS) R.color.positive else R.color.negative
            dots.forEach {
                it.background.setTint(ContextCompat.getColor(this, colour))
            }
        }
        // The finish or reset waits for delay so the result tint stays on screen for that long.
        delayHandler.postDelayed({
            if (result == ResultState.SUCCESS) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // acceptingInput must be true before the reset, otherwise updatePasscode("") would
                // leave the red or green tint on the dots.
                acceptingInput = true
                updatePasscode("")
            }
        }, delay)
    }

    fun updatePasscode(newPasscode: String) {
        passcode = newPasscode
        if (acceptingInput) {
            if (passcode.isEmpty()) {
                dots.forEach { dot ->
                    dot.background.setTint(ContextCompat.getColor(this, R.color.secondaryDark))
                }
            } else {
                // Lights the first passcode.length dots; for example, with "123" the length is 3,
                // so indexes 0 to 2 meet <= 2 and get accent, while indexes 3 and 4 get
                // secondaryDark.
                dots.forEach { dot ->
                    val colour = if (dots.indexOf(dot) <= passcode.length - 1) R.color.accent else R.color.secondaryDark
                    dot.background.setTint(ContextCompat.getColor(this, colour))
                }
            }
        }

        // The fifth digit turns input off before the hook runs, so any key pressed while the entry
        // is being checked no longer changes the dots.
        if (passcode.length == 5) {
            acceptingInput = false
            onPasscodeComplete()
        }
    }
}
