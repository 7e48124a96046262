/*
 * Launches a URL given as a string through an ACTION_VIEW intent started from the current uni
 * activity, or only checks whether some installed activity would resolve that intent. Both
 * functions return false on an empty string, when there is no activity, or when the intent call
 * throws, which is logged as a warning.
 */
package uts.sdk.modules.xpdOpenSchema

import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

val openSchema: (schemaUrl: String) -> Boolean = { schemaUrl: String ->
    if (schemaUrl.isEmpty()) {
        false
    } else {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            false
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemaUrl))
                // Starts the target in a new task instead of the caller's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                true
            } catch (e: Throwable) {
                console.warn("[xpd-open-schema] startActivity failed", e)
                false
            }
        }
    }
}

val canOpenSchema: (schemaUrl: String) -> Boolean = canOpenSchema@{ schemaUrl: String ->
    if (schemaUrl.isEmpty()) {
        false
    } else {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            false
        } else {
            val componentName: ComponentName? = try {
                // resolveActivity yields null when no installed activity matches the intent, so
                // canOpenSchema then reports false.
                Intent(Intent.ACTION_VIEW, Uri.parse(schemaUrl)).resolveActivity(activity.packageManager)
            } catch (e: Throwable) {
                console.warn("[xpd-open-schema] resolveActivity failed", e)
                return@canOpenSchema false
            }
            componentName != null
        }
    }
}
