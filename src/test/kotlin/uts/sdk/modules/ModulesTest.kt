/*
 * Checks each module the way the runtime reaches it: it registers the modules, then calls them by
 * module name and methodId through UTSBridge, with the Robolectric package manager supplying
 * install sources, manifest meta-data, store activities and a WeChat package. WeChatApp installs
 * WeChat on demand, and its send method drives the app's entry activity the way WeChat does, with
 * $on listeners recording what gets emitted. Each test reads started intents from the page's or
 * the application's shadow queue, and a null result means nothing was started.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Each module reached as the runtime reaches it (registered, then called through UTSBridge), and
 * WXEntryActivity as WeChat reaches it.
 */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's package manager, used to install sources, store activities and meta-data
     * for the code under test to read.
     */
    private val packageManager = shadowOf(app.packageManager)
    /**
     * A page driven through setup, so it is a live activity that can start other activities.
     */
    private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val schema = "weixin://dl/business"
    private val kfArgs = listOf("wx-app", "corp-1", "https://work.weixin.qq.com/kfid/1")

    @Before
    fun start() {
        // Registering again replaces each module's entry in the bridge map, so no entries are
        // duplicated.
        uts.sdk.modules.xpdAndroidCompat.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.xpdOpenSchema.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.xpdWechatKf.UniUTSMethodRegister.registerUTSMethod()
        // UTSAndroid holds the current page in a static object, so each test sets it again; some
        // tests clear it.
        UTSAndroid.setUniActivity(page)
    }

    private fun compat(methodId: Number, vararg args: Any?) = UTSBridge.callUTSMethod("xpd-android-compat", methodId, *args)
    private fun openSchema(methodId: Number, url: String) = UTSBridge.callUTSMethod("xpd-open-schema", methodId, url)

    /** Opens the chat as a page does and returns each (success, code) that the callback got. */
    private fun openWechatKf(): List<List<Any?>> {
        // Only callbacks made before callUTSMethod returns are collected, so a callback made later
        // would not show up in the result.
        val results = ArrayList<List<Any?>>()
        UTSBridge.callUTSMethod("xpd-wechat-kf", 0, *kfArgs.toTypedArray(), UTSCallback { results.add(listOf(it[0], it[1])) })
        return results
    }

    @Test
    fun buildTargetAndInstallSources() {
        // The methodId is passed as the Double 0.0 and is still expected to reach method 0, just
        // as an Int 0 would.
        assertEquals("GYSDK 3.2.5.0 / GTC 3.3.4.0", compat(0.0))
        // With no install source set, the expected result is an empty list.
        assertEquals(listOf<String>(), compat(1))
        packageManager.setInstallSourceInfo(app.packageName, "com.android.chrome", "com.android.packageinstaller")
        assertEquals(listOf("com.android.chrome", "com.android.packageinstaller"), compat(1))
    }

    @Test
    fun websiteUpdateBuildNeedsTheManifestFlag() {
        assertEquals(true, compat(2))
        // By default the flag reads true; overwriting the key in the package manager's mutable
        // info makes method 2 return false.
        packageManager.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putBoolean("com.norvinia.renting.WEBSITE_APK_UPDATES", false)
        assertEquals(false, compat(2))
    }

    @Test
    fun updateArchiveMatchesPackageAndVersionCode() {
        val archive = File("target/update.apk").absolutePath
        // The same archive matches version code 7 and fails for 8, and a missing file returns
        // false rather than throwing.
        assertEquals(true, compat(3, archive, 7))
        assertEquals(false, compat(3, archive, 8))
        assertEquals(false, compat(3, File("target/missing.apk").absolutePath, 7))
    }

    @Test
    fun storeListingOpensInTheFirstStoreThatTakesIt() {
        // With activity checking on, a start that no activity resolves throws, so a store package
        // with no matching activity cannot take the intent.
        shadowOf(app).checkActivities(true)
        // One store views https URLs and the other views market URLs, so the test can see which
        // kind of intent each store is given.
        for ((store, scheme) in listOf("com.store.web" to "https", "com.store.market" to "market")) {
            val listing = ComponentName(store, "$store.Listing")
            packageManager.addActivityIfNotPresent(listing)
            packageManager.addIntentFilterForActivity(listing, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        val url = "https://example.com/app"
        // com.store.none has no activity, so the next store in the list opens the web URL.
        assertEquals(true, compat(4, url, _uA("com.store.none", "com.store.web")))
        var started = shadowOf(page).nextStartedActivity
        assertEquals("com.store.web", started.`package`)
        assertEquals(Uri.parse(url), started.data)
        assertEquals(true, compat(4, url, _uA("com.store.market", "com.store.web")))
        started = shadowOf(page).nextStartedActivity
        assertEquals("com.store.market", started.`package`)
        assertEquals(Uri.parse("market://details?id=com.norvinia.renting"), started.data)
        // When no listed store can take the intent, the result is false.
        assertEquals(false, compat(4, url, _uA("com.store.none")))
    }

    @Test
    fun openSchemaStartsAView() {
        assertEquals(true, openSchema(0, schema))
        val started = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(schema), started.data)
        // The flags must equal NEW_TASK exactly, so any extra flag makes this fail.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertEquals(false, openSchema(0, ""))
        shadowOf(app).checkActivities(true)
        assertEquals(false, openSchema(0, schema))
        UTSAndroid.setUniActivity(null)
        assertEquals(false, openSchema(0, schema))
        // The calls after the first one started nothing: the empty URL, the unresolved scheme and
        // the missing page.
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun canOpenSchemaAsksTheInstalledApps() {
        assertEquals(false, openSchema(1, schema))
        WeChatApp.install()
        assertEquals(true, openSchema(1, schema))
    }

    @Test
    fun wechatKfFailsWithoutPageOrUsableWeChat() {
        UTSAndroid.setUniActivity(null)
        // Each case expects exactly one callback with false and that code: 9001 with no page, 9002
        // with no WeChat, 9003 when WeChat's open SDK version is one below CURRENT_SDK_VERSION.
        assertEquals(listOf(listOf(false, 9001)), openWechatKf())
        UTSAndroid.setUniActivity(page)
        assertEquals(listOf(listOf(false, 9002)), openWechatKf())
        WeChatApp.install(WeChatApp.CURRENT_SDK_VERSION - 1)
        assertEquals(listOf(listOf(false, 9003)), openWechatKf())
    }

    @Test
    fun wechatKfQueriesWeChatsProvider() {
        val provider = WeChatApp.install()
        // Success is (true, 0), comes from the provider query alone, and starts no activity.
        assertEquals(listOf(listOf(true, 0)), openWechatKf())
        assertEquals(kfArgs, provider.queried)
        assertNull(shadowOf(page).nextStartedActivity)
        // The provider's query now throws IllegalStateException, and the callback is expected to
        // report 9004.
        provider.failing = true
        assertEquals(listOf(listOf(false, 9004)), openWechatKf())
    }

    @Test
    fun wechatKfOnHuaweiGoesThroughTheSdkRequest() {
        // With this manufacturer, the call is expected to start an activity in WeChat's package
        // and still query the provider.
        ShadowBuild.setManufacturer("HUAWEI")
        val provider = WeChatApp.install()
        assertEquals(listOf(listOf(true, 0)), openWechatKf())
        assertEquals(WeChatApp.PACKAGE, shadowOf(page).nextStartedActivity.component!!.packageName)
        assertEquals(kfArgs, provider.queried)
    }

    /**
     * assertThrows returns the UTSError that was thrown, and only its message is compared.
     */
    private fun assertError(message: String, module: String, methodId: Number, vararg args: Any?) =
        assertEquals(message, assertThrows(UTSError::class.java) { UTSBridge.callUTSMethod(module, methodId, *args) }.message)

    @Test
    fun wrongArgumentCountsAndUnknownMethodIdsThrow() {
        // withIndex pairs methodIds 0 to 3 with their names, and each call gets one surplus
        // argument.
        for ((methodId, name) in listOf("getAndroidAuthBuildTarget", "getAndroidInstallSources",
                "isAndroidWebsiteUpdateBuild", "isAndroidUpdateArchive").withIndex()) {
            assertError("$name parameters length error, got 1 parameters", "xpd-android-compat", methodId, "x")
        }
        assertError("openAndroidStoreListing parameters length error, got 0 parameters", "xpd-android-compat", 4)
        // The methodId is given as the Double 5.0, and the message must still read 5.
        assertError("methodId 5 not found in module xpd-android-compat", "xpd-android-compat", 5.0)
        assertError("openSchema parameters length error, got 0 parameters", "xpd-open-schema", 0)
        assertError("canOpenSchema parameters length error, got 2 parameters", "xpd-open-schema", 1, "a", "b")
        assertError("methodId 2 not found in module xpd-open-schema", "xpd-open-schema", 2)
        assertError("openWechatKf parameters length error, got 3 parameters", "xpd-wechat-kf", 0, "a", "b", "c")
        assertError("methodId 1 not found in module xpd-wechat-kf", "xpd-wechat-kf", 1)
    }

    @Test
    fun responsesEmitTheirEventsAndFinish() {
        val auths = ArrayList<Any?>()
        val shares = ArrayList<Any?>()
        // Each $on adds to a global list, so these listeners collect whatever is emitted later in
        // this test.
        `$on`("uni-oauth-weixin") { auths.add(it) }
        `$on`("uni-share-weixin") { shares.add(it) }
        val auth = SendAuth.Resp()
        auth.code = "auth-code"
        auth.state = "login"
        auth.lang = "zh_CN"
        auth.country = "CN"
        auth.url = "https://example.com/cb"
        auth.authResult = true
        assertTrue(WeChatApp.send(auth::toBundle).isFinishing)
        // The auth event carries errCode 0 together with every field set on the response.
        assertEquals(listOf(mapOf("errCode" to 0, "authResult" to true, "code" to "auth-code", "country" to "CN",
            "lang" to "zh_CN", "state" to "login", "url" to "https://example.com/cb")), auths)

        val share = SendMessageToWX.Resp()
        share.errCode = -2
        share.errStr = "cancelled"
        share.transaction = "tx-1"
        assertTrue(WeChatApp.send(share::toBundle).isFinishing)
        assertEquals(listOf(mapOf("transaction" to "tx-1", "errCode" to -2, "errStr" to "cancelled")), shares)
        // The count is still 1, so the share response emitted nothing on the auth event.
        assertEquals(1, auths.size)
    }

    private fun showMessage(messageExt: String): Intent {
        val req = ShowMessageFromWX.Req()
        req.message = WXMediaMessage(WXAppExtendObject())
        req.message.messageExt = messageExt
        assertTrue(WeChatApp.send(req::toBundle).isFinishing)
        val launch = shadowOf(app).nextStartedActivity
        // The launch proxy activity of the app's own package is expected to be started through the
        // application.
        assertEquals("com.norvinia.renting/io.dcloud.uniappxv.UniLaunchProxyActivity", launch.component!!.flattenToString())
        return launch
    }

    @Test
    fun showMessageStartsTheLaunchProxy() {
        var launch = showMessage("renting://house/42")
        assertEquals(Intent.ACTION_VIEW, launch.action)
        assertEquals(Uri.parse("renting://house/42"), launch.data)
        // An empty messageExt still starts the proxy, but with no action and no data.
        launch = showMessage("")
        assertNull(launch.action)
        assertNull(launch.data)
    }
}
