// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only the members
// that these modules call, each doing its work; the host sets the current page.
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import java.io.File

object UTSAndroid {
    private var currentPage: Activity? = null

    /** The host makes a page current; null when there is none. */
    fun setUniActivity(activity: Activity?) {
        currentPage = activity
    }

    fun getUniActivity(): Activity? = currentPage

    fun getAppContext(): Context? = ActivityThread.currentApplication()

    /** An absolute path stays; a relative one is resolved against the app's own files. */
    fun convert2AbsFullPath(path: String): String {
        if (File(path).isAbsolute) {
            return path
        }
        return File(getAppContext()?.filesDir, path).absolutePath
    }
}
