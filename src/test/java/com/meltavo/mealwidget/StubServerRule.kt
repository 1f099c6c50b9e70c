package com.meltavo.mealwidget

import org.junit.rules.ExternalResource
import stubs.StubServer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Runs the stand-in server around each test, on stubs/data.json or on the data file written from [json]. */
class StubServerRule(private val json: String? = null) : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // A temporary data file is written only when json is given; otherwise the default data
        // file is used.
        val data = json?.let { Files.createTempFile("stub", ".json").apply { Files.writeString(this, it) } }
        // The stubs.keystore system property must be set, or Paths.get fails before the server
        // starts.
        server = StubServer.start(data ?: Paths.get("stubs/data.json"), Paths.get(System.getProperty("stubs.keystore")))
    }

    override fun after() = server.stop()

    /**
     * Swaps the served data partway through a test, while the server keeps running.
     */
    fun load(json: String) = server.load(Files.createTempFile("stub", ".json").also { Files.writeString(it, json) })
}
