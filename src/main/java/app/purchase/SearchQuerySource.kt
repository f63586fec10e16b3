package app.purchase

/** Gives the text typed in the search. */
interface SearchQuerySource {
    fun currentQuery(): String
}
