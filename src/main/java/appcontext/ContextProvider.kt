package appcontext

import android.content.Context

/** Hands the application context to the services that look up system services with it. */
class ContextProvider(val context: Context)
