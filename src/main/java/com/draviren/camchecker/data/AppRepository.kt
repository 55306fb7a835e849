/*
 * The app's stored data, one per process (CamCheckerApp.repository): the tracked models in a SQLite
 * database, the last catalog in a JSON file so the screen shows it after a restart, and in preferences the
 * last sync's error text, the notification switches and whether the backend's model database was imported.
 * snapshot() joins them for the screens. Every method may run off the main thread; listeners hear of each
 * change of stored data on the main thread.
 */
package com.draviren.camchecker.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class AppRepository(context: Context) {
    private val prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
    private val catalogFile = File(context.filesDir, "catalog.json")
    private val database = Database(context)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    /** The kept catalog, read from its file on first use. */
    private var catalog: Catalog? = null
    private var catalogLoaded = false

    val notificationsEnabled: Boolean
        get() = prefs.getBoolean("notificationsEnabled", true)
    val onlyFavorites: Boolean
        get() = prefs.getBoolean("onlyFavorites", false)

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notificationsEnabled", enabled).apply()
    }

    fun setOnlyFavorites(only: Boolean) {
        prefs.edit().putBoolean("onlyFavorites", only).apply()
    }

    @Synchronized
    fun snapshot(): AppSnapshot {
        val catalog = catalog()
        val tracked = tracked()
        // Catalog names keyed case-insensitively; a tracked model's appearances keep the catalog's order.
        val online = catalog?.models.orEmpty().groupBy { it.name.lowercase(Locale.ROOT) }
        val matches = tracked
            .mapNotNull { model -> online[model.name.lowercase(Locale.ROOT)]?.let { OnlineMatch(model, it) } }
            .sortedWith(
                compareByDescending<OnlineMatch> { it.tracked.isFavorite }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.tracked.name }
            )
        return AppSnapshot(
            catalog,
            matches,
            prefs.getString("syncError", "").orEmpty(),
            tracked,
            prefs.getBoolean("imported", false)
        )
    }

    fun favorite(id: Long, isFavorite: Boolean) {
        database.writableDatabase.update(
            "tracked",
            ContentValues().apply { put("favorite", if (isFavorite) 1 else 0) },
            "id = ?",
            arrayOf(id.toString())
        )
        changed()
    }

    /** Adds a tracked model; false for a blank name or one already tracked (case-insensitive). */
    fun addTracked(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        val added = insert(database.writableDatabase, trimmed, false)
        if (added) changed()
        return added
    }

    fun removeTracked(id: Long) {
        database.writableDatabase.delete("tracked", "id = ?", arrayOf(id.toString()))
        changed()
    }

    /** Keeps a downloaded catalog in place of the previous one and clears the sync error. */
    @Synchronized
    fun storeCatalog(catalog: Catalog) {
        catalogFile.writeText(catalog.toJson())
        this.catalog = catalog
        catalogLoaded = true
        prefs.edit().putString("syncError", "").apply()
        changed()
    }

    /** Records a failed sync; the previous catalog stays. */
    fun storeError(error: String) {
        prefs.edit().putString("syncError", error).apply()
        changed()
    }

    /**
     * The one-time import of the backend's model database: adds the names not tracked yet, with their
     * favourite flag, and marks the import done.
     */
    fun importModels(models: List<Pair<String, Boolean>>) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val known = foldedNames()
            models.filter { it.first.isNotBlank() }.forEach { (name, favorite) -> insert(db, name.trim(), favorite, known) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        prefs.edit().putBoolean("imported", true).apply()
        changed()
    }

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    private fun changed() {
        main.post { listeners.forEach { it() } }
    }

    /** The kept catalog; a missing or unreadable file counts as none. */
    private fun catalog(): Catalog? {
        if (!catalogLoaded) {
            catalog = runCatching { Catalog.fromJson(catalogFile.readText()) }.getOrNull()
            catalogLoaded = true
        }
        return catalog
    }

    private fun tracked(): List<TrackedModel> =
        database.readableDatabase.rawQuery(
            "SELECT id, name, favorite FROM tracked ORDER BY name COLLATE NOCASE",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(TrackedModel(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) != 0))
                }
            }
        }

    /**
     * The name column is unique without regard to case, but SQLite's NOCASE folds only ASCII letters, so the
     * names are also compared here with every letter folded, against known (read once for a whole import). A
     * duplicate is ignored and gives false.
     */
    private fun insert(db: SQLiteDatabase, name: String, favorite: Boolean, known: MutableSet<String> = foldedNames()) =
        known.add(name.lowercase(Locale.ROOT)) && db.insertWithOnConflict(
            "tracked",
            null,
            ContentValues().apply {
                put("name", name)
                put("favorite", if (favorite) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L

    /** The tracked names with every letter folded, as insert() compares them. */
    private fun foldedNames() = tracked().mapTo(mutableSetOf()) { it.name.lowercase(Locale.ROOT) }

    private class Database(context: Context) : SQLiteOpenHelper(context, "tracked.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL UNIQUE COLLATE NOCASE, favorite INTEGER NOT NULL DEFAULT 0)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
