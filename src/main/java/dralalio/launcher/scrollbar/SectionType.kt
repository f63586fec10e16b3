/*
 * Kinds of scrollbar sections; their declaration order sets how items sort.
 */
package dralalio.launcher.scrollbar

enum class SectionType {

	NONE,
	FAVORITES,
	SELECTED,
	SUGGESTIONS,
	ALPHABET,
	SETTINGS,
}
