/**
 * Shared-source function returning the fixed string that jvm() extends with a suffix.
 */
fun common() = "common"
