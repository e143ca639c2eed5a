package com.dalvovo.innoadb

/** Runs a stand-in from stubs/ (`python3 script args`) and keeps its READY line, e.g. "READY telnet=1 adb=2 aa=3". */
class StandIn(script: String, vararg args: String) : AutoCloseable {
    val process: Process = ProcessBuilder("python3", script, *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val out = process.inputStream.bufferedReader()
    val ready: String = generateSequence { out.readLine() }.first { it.startsWith("READY") }

    fun port(name: String): Int = Regex("$name=(\\d+)").find(ready)!!.groupValues[1].toInt()

    override fun close() = process.destroy()
}
