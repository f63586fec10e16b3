/*
 * Describes one profile row stored by Room, keyed by feed_type, which Room generates on insert
 * when the value is 0. equals and hashCode cover all five fields, folding them with the usual 31
 * multiplier and hashing a null uuid as 0. Profiles sort by last trigger time, then by creation
 * time.
 */
package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ContextualProfile(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "feed_type")
        var feedType: Int,
        val uuid: String?,
        val flags: Int,
        @ColumnInfo(name = "creation_time")
        val creationTime: Long,
        @ColumnInfo(name = "last_trigger_time")
        val lastTriggerTime: Long
) : Comparable<ContextualProfile> {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is
                            ContextualProfile) return false

            if (feedType != other.feedType) return false
            if (uuid != other.uuid) return false
            if (flags != other.flags) return false
            if (creationTime != other.creationTime) return false
            if (lastTriggerTime != other.lastTriggerTime) return false

            return true
        }

        override fun hashCode(): Int {
            var result = feedType
            result = 31 * result + (uuid?.hashCode() ?: 0)
            result = 31 * result + flags
            result = 31 * result + creationTime.hashCode()
            result = 31 * result + lastTriggerTime.hashCode()
            return result
        }

        override fun toString(): String {
            return "ContextualProfileEntity(feedType=$feedType, " +
                    "uuid=$uuid, " +
                    "flags=$flags, " +
                    "creationTime=$creationTime, " +
                    "lastTriggerTime=$lastTriggerTime)"
        }

    /**
     * The order is ascending: a profile triggered at 100 sorts before one triggered at 200, and
     * equal trigger times fall back to creationTime. Profiles that differ only in feedType, uuid
     * or flags compare as 0 while equals returns false.
     */
    override fun compareTo(other: ContextualProfile): Int {
        val lhsTime = lastTriggerTime
        val rhsTime = other.lastTriggerTime
        var comparison = java.lang.Long.compare(lhsTime, rhsTime)
        if (comparison == 0) {
            comparison =
                    java.lang.Long.compare(creationTime, other.creationTime)
        }
        return comparison
    }
}
