/*
 * Declares Placeholder2, an empty class with no state or behavior.
 */
package app.purchase

class Placeholder2 {

}
