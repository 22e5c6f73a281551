/**
 * Appends a JVM suffix to common(), giving "common on the JVM".
 */
fun jvm() = common() + " on the JVM"
