/*
 * Receives callbacks from the WeChat open SDK. onCreate and onNewIntent pass each incoming intent
 * to an IWXAPI built from the WX_APPID manifest meta-data, and the SDK then calls onResp or onReq.
 * Login and share responses are sent on as app events. A message request from WeChat relaunches
 * the app through a proxy activity. Each callback ends by finishing the activity with no
 * transition animation.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uts._uO

open class WXEntryActivity : Activity(), IWXAPIEventHandler {
	private var api : IWXAPI? = null;
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, getWXAppId());
		api?.handleIntent(intent, this);
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent);
		// setIntent makes later intent reads return this newest intent rather than the one that
		// first created the activity.
		setIntent(intent);
		api?.handleIntent(intent, this);
	}

	override fun onResp(resp: BaseResp) {
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			if (resp is SendAuth.Resp) {
				// Only SendAuth.Resp instances are emitted. An auth-typed response of any other
				// class emits nothing, but the activity still finishes below.
				`$emit`("uni-oauth-weixin", _uO(
					"errCode" to resp.errCode,
					"authResult" to resp.authResult,
					"code" to resp.code,
					"country" to resp.country,
					"lang" to resp.lang,
					"state" to resp.state,
					"url" to resp.url
				));
			}
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			`$emit`("uni-share-weixin", _uO(
				"transaction" to resp.transaction,
				"errCode" to resp.errCode,
				"errStr" to resp.errStr
			));
		}
		// Finishing after every response with a 0, 0 transition hands control back to the app
		// without a visible screen change.
		finish();
		overridePendingTransition(0, 0);
	}

	override fun onReq(req : BaseReq) {
		if (req is ShowMessageFromWX.Req) {
			val intent = Intent();
			intent.setClassName(this.getPackageName(), "io.dcloud.uniappxv.UniLaunchProxyActivity");
			// A non-empty messageExt is parsed as a URI and sent as VIEW data, so the proxy can
			// route to it. A null message or empty messageExt starts the proxy with a plain intent
			// that has no action.
			req.message.let {
				val path: String? = it?.messageExt
				if (path != null && path.length > 0) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(path));
				}
			}

			startActivity(intent);
		}
		finish();
		overridePendingTransition(0, 0);
	} 

	/**
	 * Returns an empty string when the WX_APPID key is absent from the meta-data bundle.
	 */
	private fun getWXAppId(): String {
		return packageManager
			.getApplicationInfo(
				packageName,
				PackageManager.GET_META_DATA
			).metaData.getString("WX_APPID", "")
	} 
}
