/*
 * Registers a single dispatcher for module xpd-android-compat with UTSBridge. The bridge passes a
 * numeric method id and an argument array. Ids 0 to 4 map onto the module's exported functions in
 * the order they are declared. Each branch checks the argument count first, then casts the
 * arguments and calls the function.
 */
package uts.sdk.modules.xpdAndroidCompat

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
		
        fun registerUTSMethod(){
            UTSBridge.registerUTSMethod("xpd-android-compat", fun(methodId: Number, argsArray: Array<Any?>): Any {
				if (numberEquals(methodId, 0)) {
			if(argsArray.size != 0) {
				throw UTSError("getAndroidAuthBuildTarget parameters length error, got ${argsArray.size} parameters")
			}
					return getAndroidAuthBuildTarget()
		}
				if (numberEquals(methodId, 1)) {
			if(argsArray.size != 0) {
				throw UTSError("getAndroidInstallSources parameters length error, got ${argsArray.size} parameters")
			}
					return getAndroidInstallSources()
		}
				if (numberEquals(methodId, 2)) {
			if(argsArray.size != 0) {
				throw UTSError("isAndroidWebsiteUpdateBuild parameters length error, got ${argsArray.size} parameters")
			}
					return isAndroidWebsiteUpdateBuild()
		}
				if (numberEquals(methodId, 3)) {
			if(argsArray.size != 2) {
				throw UTSError("isAndroidUpdateArchive parameters length error, got ${argsArray.size} parameters")
			}
			// These casts are not checked first, so an argument of the wrong type throws
			// ClassCastException rather than UTSError.
			val path = argsArray[0] as String
			val versionCode = argsArray[1] as Number
					return isAndroidUpdateArchive(path, versionCode)
		}
				if (numberEquals(methodId, 4)) {
			if(argsArray.size != 2) {
				throw UTSError("openAndroidStoreListing parameters length error, got ${argsArray.size} parameters")
			}
			val httpsUrl = argsArray[0] as String
			// Only the array type is checked at runtime here; its element types are not checked.
			val packageCandidates = argsArray[1] as UTSArray<String>
					return openAndroidStoreListing(httpsUrl, packageCandidates)
		}
				// Any id outside 0 to 4 ends here, and toString(10) prints the id in base ten.
				throw UTSError("methodId ${methodId.toString(10)} not found in module xpd-android-compat")
            })
        }
    }
}
