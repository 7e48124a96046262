// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only the members
// that these modules call, each doing its work, and one call for the host to run a method.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

/** An object literal: a listener reads its fields by name. */
fun _uO(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*fields)

open class UTSError(message: String) : Exception(message)

/** Equal by value whatever the boxed type: a page's 0 may arrive as Int or Double. */
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun Number.toString(radix: Int): String {
    val value = toDouble()
    if (value.isFinite() && value == Math.floor(value)) {
        return java.lang.Long.toString(value.toLong(), radix)
    }
    return value.toString()
}

fun String.toLowerCase(): String = lowercase()

object console {
    fun warn(vararg args: Any?) {
        System.err.println(args.joinToString(" "))
    }
}

/** A page's function handed to a module; fnJS caches the module's wrapper of it. */
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    fun invoke(vararg args: Any?): Any? = body(args)
}

object UTSBridge {
    private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

    fun registerUTSMethod(module: String, method: (Number, Array<Any?>) -> Any?) {
        modules[module] = method
    }

    /** The host's side: a page calls methodId of module with args. */
    fun callUTSMethod(module: String, methodId: Number, vararg args: Any?): Any? {
        return modules.getValue(module)(methodId, arrayOf(*args))
    }
}
