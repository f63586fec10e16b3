/*
 * Member-less interface that a type can implement as a tag.
 */
package app.purchase

interface Marker
