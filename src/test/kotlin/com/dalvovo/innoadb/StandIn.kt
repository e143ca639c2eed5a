package com.dalvovo.innoadb

/**
 * Runs a stand-in from stubs/ (`python3 script args`, inside network namespace [netns] when given) and
 * keeps its READY line, e.g. "READY telnet=1 adb=2 aa=3"; [control] sends a line to its stdin.
 */
class StandIn(script: String, vararg args: String, netns: String? = null) : AutoCloseable {
    val process: Process = ProcessBuilder(
        (if (netns == null) emptyList() else listOf("ip", "netns", "exec", netns)) + listOf("python3", script) + args
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val out = process.inputStream.bufferedReader()
    val ready: String = generateSequence { out.readLine() }.first { it.startsWith("READY") }

    fun port(name: String): Int = Regex("$name=(\\d+)").find(ready)!!.groupValues[1].toInt()

    /** Sends one control line and returns the first output line that starts with [answer]. */
    fun control(line: String, answer: String = ""): String {
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
        return generateSequence { out.readLine() }.first { it.startsWith(answer) }
    }

    override fun close() = process.destroy()
}
