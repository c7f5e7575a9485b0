package evvirel.videodelay.domain

/** SKELETON (issue 5): the clear header of one media datagram. */
data class MediaDatagramHeader(
    val emplacement: EmplacementID,
    val sequence: UInt,
    val frameNumber: UInt,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val isKeyframe: Boolean,
    val carriesParameterSets: Boolean,
    val sensorMicroseconds: Long,
)

/** SKELETON (issue 5): a whole frame joined from its fragments. */
data class AssembledFrame(
    val frameNumber: UInt,
    val isKeyframe: Boolean,
    val carriesParameterSets: Boolean,
    val sensorMicroseconds: Long,
)
