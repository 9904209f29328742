/*
 * Implements the lock screen on top of PasscodeActivity. When a full passcode has been entered,
 * onPasscodeComplete compares it first with the duress code, then with the PIN, and otherwise
 * counts a failed attempt. The failure count is stored under "attempts_count" in the "my_prefs"
 * shared preferences so it outlives the activity. onResume reloads it, and checkAttemptLimit shows
 * a non-cancelable dialog once the limit is reached while "pin_wipe" is on. If
 * "fingerprint_enabled" is set, onCreate shows the fingerprint button and starts a BiometricPrompt
 * bound to a keystore AES cipher, and authCallback drives the button's feedback icons.
 */
package com.fenvotor.saltim.ui.activities

import app.ui.util.ThemeUtils as AttrUtils
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import app.notification.NotificationPackageMarker
import com.cascade.secure.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvotor.saltim.SaltIMApplication
import permissions.PermissionService
import config.BrandConfig as LogoResources
import app.security.BiometricKeyStore
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.inject.Inject
import com.fenvotor.saltim.ui.GlideApp
import org.greenrobot.eventbus.EventBus
import app.ui.callbacks.LockScreenAuthRunnable
import app.ui.callbacks.LockScreenUnlockAction
import com.fenvotor.saltim.ui.activities.PasscodeActivity
import app.ui.callbacks.PinFailureWipeListener
import app.ui.callbacks.ResetDismissListener
import timber.log.Timber
import app.notifications.DoNotDisturbPrompter
import ui.dialogs.ResetPasscodeDialog
import keyboard.KeyboardUtils
import app.audio2.SecureWipe

@StabilityInferred(parameters = 0)
class LockScreenActivity : PasscodeActivity() {

  /**
   * Consecutive wrong PINs; onResume reloads it from "my_prefs", while onAuthSucceeded writes 0
   * only to the stored value, which this field picks up on the next onResume.
   */
  private var attemptCount = 0

  // attempt limit to trigger wipe
  private val attemptLimit = 10

  /**
   * Both services have their shown flags cleared in every onCreate.
   */
  @Inject lateinit var permissionService: PermissionService
  @Inject lateinit var doNotDisturbService: DoNotDisturbPrompter

  /**
   * Read once in onCreate from preferences, so later changes to the stored PIN or duress PIN are
   * seen only when the activity is created again.
   */
  private var pinCode: String? = null
  private var duressCode: String? = null

  // biometric authentication
  private lateinit var mainExecutor: Executor
  /**
   * Created anew on each startBiometricAuth call, and only when strong biometrics are available.
   */
  private lateinit var biometricPrompt: BiometricPrompt
  @Inject lateinit var biometricService: BiometricKeyStore

  // My logo
  private lateinit var logoImage: ImageView

  /**
   * Bound in onCreate; resetAttemptsButton serves as the label for the remaining-attempts text,
   * and onCreate sets resetPasscodeButton to GONE.
   */
  private lateinit var fingerprintButton: ImageButton
  private lateinit var resetPasscodeButton: TextView
  private lateinit var resetAttemptsButton: TextView

  /**
   * The duress code is checked before the PIN, so if both held the same value the duress branch
   * would win and the PIN branch would never run.
   */
  override fun onPasscodeComplete() {
    // we have a passcode, check it against our pin code
    when {
      passcode == duressCode -> {
        Timber.i("[LOCK-SCREEN] Duress code entered. Wiping")
        // After SecureWipe.wipe, clearApplicationUserData is requested; if it reports false it is
        // called exactly once more.
        SecureWipe.wipe()
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        if (!am.clearApplicationUserData()) {
          Timber.e("[LOCK-SCREEN] clearApplicationUserData did not succeed. Trying again.")
          am.clearApplicationUserData()
        }
      }
      passcode == pinCode -> {
        Timber.i("[LOCK-SCREEN] PIN successful")
        onAuthSucceeded()
      }
      else -> {
        // Vibration on a wrong PIN is on by default when "vibrate_pin" was never stored.
        if (preferences.getBoolean("vibrate_pin", true)) {
          val day = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
          day.vibrate(150)
        }
        showResult(ResultState.FAIL, 500)
        showMessage(getString(R.string.incorrect_pin), null, getString(R.string.enter_your_pin))
        // The new count is written at once, so recreating the activity restores it in onResume
        // instead of starting again from zero.
        attemptCount++
        val prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("attempts_count", attemptCount)
        editor.apply()
        // Remaining attempts are clamped at zero: with the limit 10 and a count of 12, the label
        // shows the attempts_left string followed by 0.
        if (preferences.getBoolean("pin_wipe", false)) {
          var attemptsLeft = attemptLimit - attemptCount
          if (attemptsLeft < 0) {
            attemptsLeft = 0
          }
          getString(R.string.attempts_left)
          resetAttemptsButton.text = getString(R.string.attempts_left) + attemptsLeft
        }
        getString(R.string.incorrect_passcode)
        // Checked after every failure, so the 10th wrong PIN opens the limit dialog at once when
        // "pin_wipe" is on.
        checkAttemptLimit()
      }
    }
  }

  /**
   * Runs after each failed PIN and on every onResume, so the dialog appears again each time the
   * screen resumes while the count is at or above the limit and "pin_wipe" is on (off by default).
   * The dialog can't be canceled; its OK button and its dismissal go to PinFailureWipeListener and
   * ResetDismissListener.
   */
  private fun checkAttemptLimit() {
    if (attemptCount >= attemptLimit && preferences.getBoolean("pin_wipe", false)) {
      Timber.i("[LOCK-SCREEN] checkPasscodeAttemptCount. attemptCount($attemptCount) >= attempt limit ($attemptLimit). Wiping app")
      Timber.i("[LOCK-SCREEN] showResetDialog()")
      val builder = MaterialAlertDialogBuilder(this)
      builder.setBackground(
          ColorDrawable(AttrUtils.getColorFromAttr(this, R.attr.secondaryItemColor, R.color.secondary))
      )
      builder.setTitle(R.string.limit_reached)
      builder.setMessage(R.string.limit_reached_message)
      builder.setPositiveButton(R.string.OK, PinFailureWipeListener())
      builder.setOnDismissListener(ResetDismissListener())
      builder.setCancelable(false)
      val alertDialog = builder.create()
      alertDialog.show()
      // Hides the soft keyboard from whichever view has focus, if any.
      currentFocus?.let {
        KeyboardUtils.hide(applicationContext, it)
      }
    }
  }

  /**
   * Reached from the PIN path: shows success, clears the message, stores a count of 0, then runs
   * LockScreenAuthRunnable 500 ms later on the calling thread's looper.
   */
  fun onAuthSucceeded() {
    Timber.i("[LOCK-SCREEN] handleSuccessfulAuth()")
    showResult(ResultState.SUCCESS, 0)
    showMessage("", null)
    val prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putInt("attempts_count", 0)
    editor.apply()
    Handler().postDelayed(LockScreenAuthRunnable(this), 500)
  }

  /**
   * Results arrive on mainExecutor. A failed scan shows the fail state and turns the icon red for
   * 1000 ms; errors go only to the base implementation.
   */
  private val authCallback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
      super.onAuthenticationError(errorCode, errString)
    }

    override fun onAuthenticationFailed() {
      super.onAuthenticationFailed()
      showResult(ResultState.FAIL, 500)
      fingerprintButton.setImageDrawable(getDrawable(R.drawable.ic_fingerprint_red))
      Handler().postDelayed({ fingerprintButton.setImageDrawable(getDrawable(R.drawable.ic_fingerprint_normal)) }, 1000)
    }

    // The icon turns green and LockScreenUnlockAction runs after 250 ms; this path does not go
    // through onAuthSucceeded, so the stored count is left as it is.
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
      super.onAuthenticationSucceeded(result)
      showResult(ResultState.SUCCESS, 500)
      fingerprintButton.setImageDrawable(getDrawable(R.drawable.ic_fingerprint_green))
      Handler().postDelayed(LockScreenUnlockAction(this@LockScreenActivity), 250)
    }
  }

  /**
   * Does nothing unless strong biometrics can authenticate. Each call generates the AES key again
   * under the alias "salt_biometric_prompt", replacing any key already stored there. It then
   * initializes the cipher for encryption with that key and shows the prompt wrapped in a
   * CryptoObject.
   */
  private fun startBiometricAuth() {
    val biometricManager = biometricService.biometricManager
    if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        == BiometricManager.BIOMETRIC_SUCCESS
    ) {
      mainExecutor = ContextCompat.getMainExecutor(this)
      biometricPrompt = BiometricPrompt(this, mainExecutor, authCallback)

      // generate the secret key in the keystore
      val keyGenerator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, biometricService.keyStoreProvider)
      // AES/CBC with PKCS7 padding; with user authentication required and no validity period set,
      // each use of the key must be authorized through a prompt bound to it, which is why the
      // cipher goes in the CryptoObject.
      val keyGenParameterSpec = KeyGenParameterSpec.Builder(
          "salt_biometric_prompt",
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .setUserAuthenticationRequired(true)
          .build()
      keyGenerator.init(keyGenParameterSpec)
      keyGenerator.generateKey()

      // create the cipher and init with key
      val cipher = biometricService.cipher
      val keyStore = KeyStore.getInstance(biometricService.keyStoreProvider)
      // load(null) initializes the provider-backed store before getKey can read the alias just
      // generated.
      keyStore.load(null)
      val key = keyStore.getKey("salt_biometric_prompt", null) as SecretKey
      cipher.init(Cipher.ENCRYPT_MODE, key)

      // display info to the user
      biometricPrompt.authenticate(
          with(biometricService.resourceService) {
            // A negative button text is required when device credentials aren't allowed;
            // confirmation is turned off so passive biometrics succeed without an extra tap.
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_prompt_title))
                .setSubtitle(getString(R.string.biometric_prompt_subtitle))
                .setNegativeButtonText(getString(R.string.biometric_prompt_negative_button_text))
                .setConfirmationRequired(false)
                .build()
          },
          BiometricPrompt.CryptoObject(cipher)
      )
    }
  }

  /**
   * Sends the user to the home screen instead of calling super, so back never finishes or leaves
   * behind the lock screen.
   */
  override fun onBackPressed() {
    Timber.i("[LOCK-SCREEN] onBackPressed(). Starting launcher activity")
    val startMain = Intent(Intent.ACTION_MAIN)
    startMain.addCategory(Intent.CATEGORY_HOME)
    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(startMain)
  }

  /**
   * Base handling runs first; a fingerprint tap starts the whole key and prompt sequence again.
   */
  override fun onClick(view: View?) {
    super.onClick(view)
    when (view) {
      fingerprintButton -> {
        startBiometricAuth()
      }
      resetPasscodeButton -> {
        val dlg = ResetPasscodeDialog(view)
        dlg.show()
      }
    }
  }

  /**
   * The prompt starts at once only when "fingerprint_enabled" is true (false by default);
   * otherwise the fingerprint button gets no listener or visibility change here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    Timber.i("[LOCK-SCREEN] onCreate")
    super.onCreate(savedInstanceState)
    infoTextView = findViewById(R.id.info_text_view)
    fingerprintButton = findViewById(R.id.passcode_key_biometric)
    resetPasscodeButton = findViewById(R.id.reset_pin)
    logoImage = findViewById(R.id.logo)
    resetAttemptsButton = findViewById(R.id.reset_attempts)
    pinCode = preferences.pin
    duressCode = preferences.duressPin

    // set the info text
    infoTextView.setText(R.string.enter_your_pin)

    // check if fingerprint is enabled in preferences
    val biometricPreference: Boolean = preferences.prefs.getBoolean("fingerprint_enabled", false)
    if (biometricPreference) {

      // set the info text
      infoTextView.text = getString(R.string.verify_fingerprint_or_pin)

      // handle any fingerprint buttons or interactions
      fingerprintButton.visibility = View.VISIBLE
      fingerprintButton.setOnClickListener(this)
      startBiometricAuth()
    }
    // no reset passcode from lock screen
    resetPasscodeButton.visibility = View.GONE
    val logoResource = LogoResources.getLogoDrawableId()
    GlideApp.with(this).load(logoResource).into(logoImage)
    // Clears the shown flags of both services each time this screen is created, then posts a
    // NotificationPackageMarker on the default EventBus.
    permissionService.rationaleShown = false
    doNotDisturbService.dndPromptShown = false
    EventBus.getDefault().post(NotificationPackageMarker())
  }

  override fun onNewIntent(intent: Intent) {
    Timber.i("[LOCK-SCREEN] onNewIntent()")
    super.onNewIntent(getIntent())
  }

  override fun onPause() {
    super.onPause()
    Timber.i("[LOCK-SCREEN] onPause()")
  }

  public override fun onResume() {
    super.onResume()
    Timber.i("[LOCK-SCREEN] -> onResume")
    val prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
    // The stored count wins; the in-memory value is only the fallback when nothing was stored yet.
    attemptCount = prefs.getInt("attempts_count", attemptCount)
    Timber.i("[LOCK-SCREEN] onResume - Attempt count: $attemptCount")
    checkAttemptLimit()
  }

  override fun onStart() {
    super.onStart()
    // firstRunFlag is true from onStart until onStop, while this screen is visible.
    SaltIMApplication.AppHelper.getInstance().firstRunFlag = true
  }

  override fun onStop() {
    super.onStop()
    SaltIMApplication.AppHelper.getInstance().firstRunFlag = false
  }
}
