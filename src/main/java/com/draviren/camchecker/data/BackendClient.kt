/*
 * The app's backend over plain HTTP GETs of JSON: the catalog of models online now (/api/catalog), the
 * model database for the one-time import (/api/models) and the latest Android release (/api/version).
 * baseUrl is the one base-URL setting (ClientSettings.backendUrl). Every call blocks: run it off the main
 * thread. Network failures, non-200 answers and malformed JSON all end in IOException.
 */
package com.draviren.camchecker.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class BackendClient(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    fun catalog(): Catalog = parsed { Catalog.fromJson(get("/api/catalog")) }

    /** The backend's model database as name to favourite, in its order. */
    fun modelDatabase(): List<Pair<String, Boolean>> = parsed {
        val models = JSONObject(get("/api/models")).getJSONArray("models")
        (0 until models.length()).map { i ->
            models.getJSONObject(i).let { it.getString("name") to it.optBoolean("favorite", false) }
        }
    }

    /** The newest Android version name, or null when the backend names none. */
    fun latestAndroidVersion(): String? = parsed {
        JSONObject(get("/api/version")).optString("android").takeIf { it.isNotBlank() }
    }

    private fun <T> parsed(read: () -> T): T = try {
        read()
    } catch (e: JSONException) {
        throw IOException("Malformed answer: ${e.message}", e)
    }

    private fun get(path: String): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for $path")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
