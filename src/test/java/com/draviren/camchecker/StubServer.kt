/*
 * Test helper: runs the stand-in server stubs/camstub.py on a free loopback port with its own data file.
 */
package com.draviren.camchecker

import java.io.File

class StubServer private constructor(val process: Process, port: Int, private val data: File) {
    val url = "http://127.0.0.1:$port"

    /** Replaces the data file; the stand-in reads it on every request. */
    fun write(json: String) = data.writeText(json)

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun start(json: String): StubServer {
            val data = File.createTempFile("camstub", ".json").apply { writeText(json); deleteOnExit() }
            val process = ProcessBuilder("python3", "stubs/camstub.py", "--port", "0", "--data", data.path)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            val ready = process.inputStream.bufferedReader().readLine() ?: error("the stand-in did not start")
            return StubServer(process, ready.removePrefix("ready ").trim().toInt(), data)
        }
    }
}
