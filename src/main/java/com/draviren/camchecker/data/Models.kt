/*
 * The app's data types: the catalog of models online now as the backend serves it (and as the repository
 * keeps it in a file), the tracked models of the app's own database, and the snapshot that the screens
 * render. The catalog's JSON form is the backend's, so the kept file and a download read the same way.
 */
package com.draviren.camchecker.data

import org.json.JSONArray
import org.json.JSONObject

/** A model online now on one site; streamUrl is set when the catalog names the embedded stream. */
data class OnlineModel(val site: String, val name: String, val url: String, val streamUrl: String? = null)

data class TrackedModel(val id: Long, val name: String, val isFavorite: Boolean)

/** A tracked model that is online, with every catalog entry that bears its name. */
data class OnlineMatch(val tracked: TrackedModel, val appearances: List<OnlineModel>)

/** status is "ok", "partial" or "error". */
data class SiteStatus(val site: String, val status: String)

/** generatedAt is the backend's ISO-8601 instant. */
data class Catalog(val generatedAt: String, val sites: List<SiteStatus>, val models: List<OnlineModel>) {
    fun toJson(): String = JSONObject()
        .put("generatedAt", generatedAt)
        .put("sites", JSONArray(sites.map { JSONObject().put("site", it.site).put("status", it.status) }))
        .put("models", JSONArray(models.map { model ->
            JSONObject().put("site", model.site).put("name", model.name).put("url", model.url)
                .apply { model.streamUrl?.let { put("streamUrl", it) } }
        }))
        .toString()

    companion object {
        /** Reads the backend's catalog JSON; throws org.json.JSONException when it is malformed. */
        fun fromJson(text: String): Catalog {
            val json = JSONObject(text)
            val sites = json.getJSONArray("sites")
            val models = json.getJSONArray("models")
            return Catalog(
                json.getString("generatedAt"),
                (0 until sites.length()).map { i ->
                    sites.getJSONObject(i).let { SiteStatus(it.getString("site"), it.getString("status")) }
                },
                (0 until models.length()).map { i ->
                    models.getJSONObject(i).let {
                        OnlineModel(
                            it.getString("site"),
                            it.getString("name"),
                            it.getString("url"),
                            if (it.isNull("streamUrl")) null else it.getString("streamUrl")
                        )
                    }
                }
            )
        }
    }
}

/**
 * What a screen shows: the last catalog (null before the first), the tracked models online in it
 * (favourites first, then by name), the last sync's error text ("" after a success), every tracked model,
 * and whether the one-time import of the backend's model database has happened.
 */
data class AppSnapshot(
    val catalog: Catalog?,
    val matches: List<OnlineMatch>,
    val error: String,
    val tracked: List<TrackedModel>,
    val imported: Boolean
)
