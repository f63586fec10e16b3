/*
 * Immutable value pairing a label with a timestamp, where equality and hashing both use exactly
 * these two fields, so instances behave consistently as set members or map keys.
 */
package app.purchase

class NamedTimestamp(val label: String, val timestamp: Long) {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (other !is NamedTimestamp) return false

        if (label != other.label) {
            return false
        }

        if (timestamp != other.timestamp) {
            return false
        }

        return true

    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        // Standard 31-multiplier mix folds the timestamp's hash into the label's hash.
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$label', OBTv3jW8ffAjfg=$timestamp)"
    }
}
