/*
 * Provides pr logging entry points whose bodies do nothing. Also holds a helper that builds a
 * "Class::method" label from the current thread's stack trace.
 */
package jp.co.zenberix.util

private fun getClassName(): String {
    val callerStackId = 4
    val stack = Thread.currentThread().stackTrace
    val callerStack = stack[callerStackId]
    // Keeps only the simple class name, so a.b.Foo with method bar gives "Foo::bar".
    val className = callerStack.className.split(".").last()
    val methodName = callerStack.methodName
    return "$className::$methodName"
}

fun pr() {
    // do nothing.
}

fun pr(any: Any?) {
    // do nothing.
}

fun pr(tag: String, any: Any?) {
    // do nothing.
}
