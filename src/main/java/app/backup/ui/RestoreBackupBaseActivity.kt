package app.backup.ui

import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of RestoreBackupActivity, in the place of the generated Hilt base: the activity is injected
 * through the activity component's ActivityInjector, which sets the base fields and then its own.
 */
abstract class RestoreBackupBaseActivity : BaseActivity()
