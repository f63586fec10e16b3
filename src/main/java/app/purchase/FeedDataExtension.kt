/*
 * Declares an empty open class that is visible only inside its module.
 */
package app.purchase

internal open class FeedDataExtension
