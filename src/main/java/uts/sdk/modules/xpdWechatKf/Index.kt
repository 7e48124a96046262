/*
 * Opens a WeChat customer-service chat for the given corpId and url, reporting the outcome once
 * through callback as (success, code, message). Checks run in order: foreground activity (9001),
 * WeChat installed (9002), and WeChat API level at least SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT
 * (9003). Only after all of them pass is the request sent. Success gives code 0 with an empty
 * message, and a failed or throwing request gives 9004. A new WeChat API object is created and
 * registered with appId on each call.
 */
package uts.sdk.modules.xpdWechatKf

import android.net.Uri
import android.os.Build

import com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.toLowerCase

val openWechatKf: (appId: String, corpId: String, url: String, callback: (success: Boolean, code: Number, message: String) -> Unit) -> Unit = openWechatKf@{ appId: String, corpId: String, url: String, callback: (success: Boolean, code: Number, message: String) -> Unit ->
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        callback(false, 9001, "无前台页面")   // no foreground page
        return@openWechatKf
    }
    val wxApi = WXAPIFactory.createWXAPI(activity, appId, true)
    wxApi.registerApp(appId)
    if (!wxApi.isWXAppInstalled()) {
        callback(false, 9002, "未安装微信")   // WeChat not installed
        return@openWechatKf
    }
    if (wxApi.getWXAppSupportAPI() < SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
        callback(false, 9003, "当前微信版本不支持客服会话，请升级微信")  // unsupported WeChat version
        return@openWechatKf
    }
    // true when the launch request succeeded
    var launched = false

    try {
        // Huawei devices go through the SDK request
        if (Build.MANUFACTURER.toLowerCase() == "huawei") {
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = corpId
            req.url = url
            // The Boolean from sendReq becomes the result as it is.
            launched = wxApi.sendReq(req)
        } else {
            // all other models go through WeChat's content provider
            val values = arrayOf(appId, corpId, url)
            val cursor = activity.contentResolver.query(
                    Uri.parse("content://com.tencent.mm.sdk.comm.provider/openCustomerServiceChat"),
                    null,
                    null,
                    values,
                    null
            )
            if (cursor !== null) {
                cursor.close()
            }
            // launched becomes true whenever query returns without throwing, whether or not a
            // cursor came back; the cursor is only closed, never read.
            launched = true
        }
    } catch (e: Throwable) {
        console.warn("[xpd-wechat-kf] customer service request failed", e)
        launched = false
    }

    if (launched) {
        callback(true, 0, "")
    } else {
        callback(false, 9004, "拉起微信失败，请重试")   // failed to open WeChat
    }
}
