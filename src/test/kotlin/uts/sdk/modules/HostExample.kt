/*
 * Runs every registered module method once through UTSBridge under Robolectric and prints each
 * call with its result, then sends WeChat an auth response, a share response and a show-message
 * request to the app's entry activity. The page, the install source and the installed WeChat
 * package are all set up before the modules are registered and called, because the calls read that
 * state. Activities started along the way go into the application's started-activity queue, and
 * printStarted takes them out one at a time.
 */
package uts.sdk.modules

import android.app.Activity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays the uni-app x runtime's part: loads the modules, calls every method as a page does, and
 * lets the WeChat stand-in answer WXEntryActivity. Run with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()

    private fun call(module: String, methodId: Int, vararg args: Any?) {
        println("$module $methodId ${args.toList()} -> ${UTSBridge.callUTSMethod(module, methodId, *args)}")
    }

    /**
     * Takes the next intent out of the application's queue of started activities, so each call
     * reports only what was started since the last one; it prints null when nothing was started.
     */
    private fun printStarted() = println("  started ${shadowOf(app).nextStartedActivity?.toUri(0)}")

    @Test
    fun run() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Gives the app an install source, so that method 1 returns two package names instead of
        // an empty list.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.chrome", "com.android.packageinstaller")
        val wechat = WeChatApp.install()

        uts.sdk.modules.xpdAndroidCompat.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.xpdOpenSchema.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.xpdWechatKf.UniUTSMethodRegister.registerUTSMethod()

        call("xpd-android-compat", 0)
        call("xpd-android-compat", 1)
        call("xpd-android-compat", 2)
        // The archive is read from target/update.apk under the working directory; ModulesTest
        // expects version code 7 to match it.
        call("xpd-android-compat", 3, File("target/update.apk").absolutePath, 7)
        call("xpd-android-compat", 4, "https://example.com/app", _uA("com.android.vending"))
        printStarted()
        call("xpd-open-schema", 0, "weixin://dl/business")
        printStarted()
        call("xpd-open-schema", 1, "weixin://dl/business")
        // The callback gets the module's result arguments as an array, and toList prints them.
        call("xpd-wechat-kf", 0, "wx-app", "corp-1", "https://work.weixin.qq.com/kfid/1",
            UTSCallback { println("  callback ${it.toList()}") })
        println("  WeChat was queried with ${wechat.queried}")

        // Listeners have to be registered before any send, because an emit only reaches the
        // listeners already in the map.
        `$on`("uni-oauth-weixin") { println("uni-oauth-weixin $it") }
        `$on`("uni-share-weixin") { println("uni-share-weixin $it") }
        val auth = SendAuth.Resp()
        auth.code = "auth-code"
        auth.state = "login"
        // send writes the response into a bundle, dispatches it under WeChat's package name, and
        // then builds the activity that the intent resolves to.
        WeChatApp.send(auth::toBundle)
        val share = SendMessageToWX.Resp()
        share.transaction = "share-1"
        WeChatApp.send(share::toBundle)
        val req = ShowMessageFromWX.Req()
        req.message = WXMediaMessage(WXAppExtendObject())
        req.message.messageExt = "renting://house/42"
        // isFinishing is true once the entry activity has called finish while it was being set up.
        println("ShowMessageFromWX, finishing: ${WeChatApp.send(req::toBundle).isFinishing}")
        printStarted()
    }
}
