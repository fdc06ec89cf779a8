package app.tunnel

/** One device-lab workload as WorkloadParser reads it: a byte target or a flow count, by mode. */
internal data class WorkloadRequest(
    val mode: TransferMode,
    val generation: Long,
    val transferBytes: Long?,
    val shortFlowCount: Int?,
)
