/*
 * Content-type function that returns null for every item, so all rows share one type.
 */
package com.dalvovo.innoadb

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
