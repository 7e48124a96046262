/*
 * Registers the bridge handler for module xpd-wechat-kf. Method id 0 with exactly four arguments
 * calls openWechatKf with three Strings and a callback, and any other id or argument count throws
 * UTSError.
 */
package uts.sdk.modules.xpdWechatKf

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("xpd-wechat-kf") { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    if (args.size != 4) {
                        throw UTSError("openWechatKf parameters length error, got ${args.size} parameters")
                    }
                    // reuse the cached JS callback wrapper, creating it on first use
                    return@registerUTSMethod openWechatKf(args[0] as String, args[1] as String, args[2] as String, ((args[3] as UTSCallback).fnJS ?: { arg0: Boolean, arg1: Number, arg2: String ->
                        (args[3] as UTSCallback).invoke(arg0, arg1, arg2)
                    }.also({ (args[3] as UTSCallback).fnJS = it })) as (Boolean, Number, String) -> Unit)
                }
                throw UTSError("methodId " + methodId.toString(10) + " not found in module xpd-wechat-kf")
            }
        }
    }
}
