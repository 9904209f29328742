/*
 * Drives a keypad screen through three PIN flows chosen by the MODE extra. SETUP and FORCED_SETUP
 * create a PIN, RESET replaces it after the current one is checked, and DURESS adds a second PIN
 * that must differ from the main one. The base class collects digits and calls onPasscodeComplete
 * with the entered code in passcode. Each call advances a small state machine held in mode,
 * pendingPin and duressStep, and reports back through showResult and showMessage. Saves go to the
 * injected PreferenceService, and the screen closes a second later; onBackPressed and onPause
 * clear enable flags when the user leaves without a stored PIN.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.MenuItem
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.ui.callbacks.PassCodeSetupActivityBase
import com.bumptech.glide.Glide
import com.cascade.secure.R
import config.BrandConfig
import javax.inject.Inject
import la.DeviceInfoProvider
import preferences.PreferenceService
import timber.log.Timber

/*
 * This Activity manages PIN creation, PIN reset and duress PIN setup.
 */
class PassCodeSetupActivity : PassCodeSetupActivityBase(){

    /**
     * Modes travel as their constant names in the MODE extra and are compared as strings, so
     * renaming a constant changes what onCreate and onPasscodeComplete match.
     */
    enum class Mode {
        SETUP,
        FORCED_SETUP,
        RESET,
        DURESS
    }

    object IntentBuilder {
        /**
         * mode.toString() gives the constant name, so Mode.RESET becomes "RESET", which is the
         * exact string the activity's branches compare against.
         */
        fun createIntent(context: Context, mode: Mode, initialSetup: Boolean = false)
            : Intent {
            val intent = Intent(context, PassCodeSetupActivity::class.java)
            intent.putExtra("MODE", mode.toString())

            // EXTRA_INITIAL is added only when initialSetup is true, and nothing in this class
            // reads it.
            if (initialSetup) {
                intent.putExtra("EXTRA_INITIAL", true)
            }

            return intent
        }
    }

    @Inject lateinit var pinRepository: PreferenceService
    @Inject lateinit var pinConfig: DeviceInfoProvider
    /**
     * Holds the raw string from the intent and is null when MODE is absent; in that case no branch
     * of onPasscodeComplete matches and completed entries are ignored.
     */
    private var mode: String? = null
    private lateinit var logo: ImageView
    /**
     * Holds a first entry that is waiting for confirmation, with the empty string meaning nothing
     * is pending; both the setup and duress flows use it.
     */
    private var pendingPin = ""
    private var duressStep = 1 // 1 = enter current, 2 = enter new, 3 = confirm new

    /**
     * Runs once per completed code. In setup, entering 1234 stores it in pendingPin and asks for
     * confirmation. Entering 1234 again persists it and finishes, while entering 5678 clears
     * pendingPin, so the next entry starts over as a new first entry.
     */
    override fun onPasscodeComplete() {

        when {
            mode == Mode.SETUP.toString() || mode == Mode.FORCED_SETUP.toString() -> {
                when {
                    pendingPin == "" -> {
                        pendingPin = passcode
                        showResult(ResultState.CONTINUE, 500)
                        showMessage(getString(R.string.confirm_new_pin), null)
                    }
                    pendingPin == passcode -> {
                        pinRepository.enableSaveAndPersistPin(pendingPin)
                        pinRepository.setBoolean("pref_app_unlocked", true)
                        showResult(ResultState.SUCCESS, 250)
                        showMessage(getString(R.string.pin_saved), null, null)
                        // Finishing after one second lets the success result and message show
                        // before the screen closes.
                        Handler().postDelayed(::finish, 1000)
                    }
                    else -> {
                        pendingPin = ""
                        showResult(ResultState.FAIL, 500)
                        showMessage(getString(R.string.pin_confirm_not_match), null, getString(R.string.enter_new_pin))
                    }
                }
            }

            mode == Mode.RESET.toString() -> {
                if (pinRepository.pin == passcode) {
                    // Correct PIN entered so allow them to reset the pin.
                    mode = Mode.SETUP.toString()
                    showResult(ResultState.CONTINUE, 500)
                    showMessage(getString(R.string.enter_new_pin), null)
                } else {
                    showResult(ResultState.FAIL, 500)
                    showMessage(getString(R.string.incorrect_pin), null, getString(R.string.enter_current_pin))

                }

            }

            mode == Mode.DURESS.toString() -> {
                val currentPin = pinRepository.pin

                when (duressStep) {
                    1 -> { // Step 1: Validate current PIN
                        if (passcode == currentPin) {
                            // PIN is correct, proceed to new duress PIN step
                            showResult(ResultState.CONTINUE, 500)
                            showMessage(getString(R.string.enter_new_duress_pin), null)
                            duressStep = 2
                        } else {
                            vibrateIfEnabled()
                            showResult(ResultState.FAIL, 500)
                            showMessage(getString(R.string.incorrect_pin), null, getString(R.string.enter_current_pin), 1500)
                            // Stay on step 1 to prompt for the current PIN again
                        }
                    }

                    2 -> { // Step 2: Enter new duress PIN
                        // A duress PIN equal to the current main PIN is refused, which keeps the
                        // two codes distinct.
                        if (passcode == currentPin) {
                            vibrateIfEnabled()
                            showResult(ResultState.FAIL, 500)
                            showMessage(getString(R.string.duress_cannot_match_pass), null, getString(R.string.enter_new_duress_pin), 1500)
                            // Stay on step 2 to prompt for a new duress PIN
                        } else {
                            pendingPin = passcode // Store the new duress PIN
                            showResult(ResultState.CONTINUE, 500)
                            showMessage(getString(R.string.confirm_duress_pin), null)
                            duressStep = 3
                        }
                    }

                    3 -> { // Step 3: Confirm duress PIN
                        if (passcode == pendingPin) {
                            pinRepository.enableAndSaveDuressPin(passcode)
                            showResult(ResultState.SUCCESS, 250)
                            showMessage(getString(R.string.pin_saved), null, null)
                            Handler().postDelayed(::finish, 1000)
                        } else {
                            // A mismatch drops the pending duress PIN and returns to step 2, not
                            // step 1, so the current PIN need not be entered again.
                            pendingPin = ""
                            showResult(ResultState.FAIL, 500)
                            showMessage(getString(R.string.pin_confirm_not_match), null, getString(R.string.enter_new_duress_pin), 1500)
                            duressStep = 2
                        }
                    }
                }
            }
        }
    }

    /**
     * Vibrates for 150 ms only when the vibrate preference is on; only the rejected duress entries
     * call this, not the setup or reset failures.
     */
    private fun vibrateIfEnabled() {
        if (pinRepository.isVibratePinEnabled()) {
            val vibratorManager = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibratorManager.vibrate(150) // Vibrate for 150 milliseconds
        }
    }


    /**
     * The toolbar home button also routes here, so both ways out share these rules.
     */
    override fun onBackPressed() {
        // Block the back action in FORCED_SETUP mode; other modes may exit.
        if (mode == Mode.FORCED_SETUP.toString()) {
            Timber.i("Ignoring back press as back action is not allowed")
        } else {
            // Backing out of the pin setup leaves the pin disabled.
            if (mode == Mode.SETUP.toString())
                // Only SETUP clears the flag, and that includes a RESET that has already passed
                // the current-PIN check; RESET and DURESS otherwise leave pin_enabled unchanged.
                pinRepository.setBoolean("pin_enabled", false)
            Timber.v("Back was Pressed. Pin enabled?: ${pinRepository.getBoolean("pin_enabled", false)}")
            // Only this path sets a result; the success paths finish without one.
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The mode has to be read before the prompt and toolbar setup below, because both depend
        // on it.
        mode = intent.extras?.getString("MODE")
        logo = findViewById(R.id.logo)

        // SETUP, FORCED_SETUP and a missing mode start with the new-PIN prompt, while RESET and
        // DURESS first ask for the current PIN.
        var initialText = getString(R.string.enter_new_pin)
        if (mode == Mode.RESET.toString()) {
            initialText = getString(R.string.enter_current_pin)
        }
        if (mode == Mode.DURESS.toString()) {
            initialText = getString(R.string.enter_current_pin) // Prompt for the current PIN
        }

        showMessage(initialText, null)

        supportActionBar?.apply {
            // Hiding the up arrow in FORCED_SETUP matches the blocked back press, so the screen
            // offers no way out.
            setDisplayShowHomeEnabled(mode != Mode.FORCED_SETUP.toString())
            setDisplayHomeAsUpEnabled(mode != Mode.FORCED_SETUP.toString())
            setHomeButtonEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@PassCodeSetupActivity, android.R.color.transparent)))
        }

        // Get app brand logo reference
        val logoDrawableId = BrandConfig.getLogoDrawableId()

        // Show the brand logo drawable inside the imageView
        Glide.with(this).load(logoDrawableId).into(logo)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Runs whenever the screen loses focus, not only when it closes. While no main PIN is stored,
     * leaving clears the duress flag in DURESS mode and the main PIN flag in any other mode,
     * including a missing one.
     */
    override fun onPause() {
        super.onPause()

        // if the user navigated away without creating a pin.
        if (pinRepository.pin == null) {
            /*-
            We need to double check if the flow was intended to save or save default. What if the user is
            resetting their pin.
             */
            if (mode == Mode.DURESS.toString()) {
                pinRepository.setBoolean("duress_pin_enabled", false)
            } else {
                pinRepository.setBoolean("pin_enabled", false)
            }
        }
    }

}
