package evvirel.videodelay.domain

/** SKELETON (issue 4). */
class OffsetSlew {
    fun applied(offset: Long, now: Long): Long = TODO("issue 4")
}
