/*
 * Registers the bridge handler for module xpd-open-schema, which dispatches on a numeric method
 * id: 0 calls openSchema and 1 calls canOpenSchema. Each takes its single argument cast to String
 * and passes back its Boolean. Any other id, or an argument count other than one, throws UTSError.
 */
package uts.sdk.modules.xpdOpenSchema

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("xpd-open-schema") { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    if (args.size != 1) {
                        throw UTSError("openSchema parameters length error, got ${args.size} parameters")
                    }
                    // A non-String argument fails this cast with a ClassCastException, not a
                    // UTSError.
                    return@registerUTSMethod openSchema(args[0] as String)
                } else if (numberEquals(methodId, 1)) {
                    if (args.size != 1) {
                        throw UTSError("canOpenSchema parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod canOpenSchema(args[0] as String)
                }
                throw UTSError("methodId " + methodId.toString(10) + " not found in module xpd-open-schema")
            }
        }
    }
}
