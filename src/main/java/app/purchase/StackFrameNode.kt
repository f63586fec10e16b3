/*
 * Links an optional stack trace element to an optional parent node.
 */
package app.purchase

internal interface StackFrameNode {

    val stackFrame: StackTraceElement?

    val parent: StackFrameNode?

}
