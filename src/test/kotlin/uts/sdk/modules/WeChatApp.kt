// Stand-in for the WeChat app, another program on the phone: under Robolectric it installs
// com.tencent.mm with WeChat's signing certificate and an OPEN_SDK_VERSION, with a launcher
// activity that also views weixin:// URLs, serves the content provider that
// openCustomerServiceChat is queried on, and sends responses and requests to this app's
// <package>.wxapi.WXEntryActivity the way WeChat does.
package uts.sdk.modules

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatApp {
    const val PACKAGE = "com.tencent.mm"
    const val CURRENT_SDK_VERSION = Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT
    private const val TOKEN = "com.tencent.mm.openapi.token"

    /** WeChat's content provider: records the arguments of each query, or fails when told to. */
    class Provider : ContentProvider() {
        var queried: List<String>? = null
        var failing = false

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): MatrixCursor {
            check(!failing) { "WeChat refused the query" }
            queried = selectionArgs?.toList()
            return MatrixCursor(arrayOf("result"))
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
    }

    /** Installs WeChat, signed as the SDK expects, and returns its content provider. */
    fun install(openSdkVersion: Int = CURRENT_SDK_VERSION): Provider {
        // The SDK checks the signature against its own constant; read it from there.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        signature.isAccessible = true
        val info = PackageInfo()
        info.packageName = PACKAGE
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(signature.get(null) as String))
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.metaData = Bundle()
        info.applicationInfo!!.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion)
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(info)
        val launcher = ComponentName(PACKAGE, "$PACKAGE.ui.LauncherUI")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val links = IntentFilter(Intent.ACTION_VIEW)
        links.addCategory(Intent.CATEGORY_DEFAULT)
        links.addDataScheme("weixin")
        packageManager.addIntentFilterForActivity(launcher, links)
        return Robolectric.setupContentProvider(Provider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /**
     * Sends a response or request (its toBundle) to this app as WeChat does, and runs the activity
     * that the app's manifest resolves the intent to.
     */
    fun send(toBundle: (Bundle) -> Unit): Activity {
        val app = RuntimeEnvironment.getApplication()
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.token = TOKEN
        args.bundle = Bundle()
        toBundle(args.bundle)
        args.bundle.putString("wx_token_key", TOKEN)
        MMessageActV2.send(object : ContextWrapper(app) { override fun getPackageName() = PACKAGE }, args)
        val intent = shadowOf(app).nextStartedActivity
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(info.targetActivity) as Class<Activity>, intent).setup().get()
    }
}
