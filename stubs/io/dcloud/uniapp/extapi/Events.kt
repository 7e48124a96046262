// Stand-in for the uni-app x runtime (io.dcloud.uniapp.extapi), which no registry serves: the
// global event bus that modules emit on and pages listen to.
package io.dcloud.uniapp.extapi

private val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()

fun `$on`(eventName: String, callback: (Any?) -> Unit) {
    listeners.getOrPut(eventName) { ArrayList() }.add(callback)
}

fun `$emit`(eventName: String, data: Any?) {
    listeners[eventName]?.toList()?.forEach { it(data) }
}
