/*
 * The repository's matching rules: tracked models against the catalog by name, case-insensitively, on
 * any site, favourites first then by name; and the database screen's add and remove.
 */
package com.draviren.camchecker.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    @Test
    fun matchesTrackedModelsByNameOnAnySite() {
        val repository = AppRepository(RuntimeEnvironment.getApplication())
        // Adds five names, one of them in Cyrillic, so the duplicate checks below also cover case
        // folding beyond ASCII.
        listOf("Alice", "bob", "carol", "zed", "Маша").forEach { repository.addTracked(it) }
        // Each of these returns false: a padded, different-case copy of Alice, a lower-case copy
        // of Маша, and a blank name.
        assertFalse(repository.addTracked(" alice "))
        assertFalse(repository.addTracked("маша"))
        assertFalse(repository.addTracked(" "))
        val ids = repository.snapshot().tracked.associate { it.name to it.id }
        repository.favorite(ids.getValue("zed"), true)
        // Alice appears twice, once as ALICE on stripchat. No listing holds bob or Маша, so they
        // get no match.
        repository.storeCatalog(
            Catalog(
                "2026-01-01T00:00:00Z",
                listOf(SiteStatus("chaturbate", "ok")),
                listOf(
                    OnlineModel("chaturbate", "alice", "u1"),
                    OnlineModel("cam4", "Zed", "u2"),
                    OnlineModel("stripchat", "ALICE", "u3", "s3"),
                    OnlineModel("cam4", "carol", "u4")
                )
            )
        )
        // A second repository on the same application reads what the first one stored.
        val matches = AppRepository(RuntimeEnvironment.getApplication()).snapshot().matches
        // The favourite zed comes first, then Alice before carol by name.
        assertEquals(listOf("zed", "Alice", "carol"), matches.map { it.tracked.name })
        assertEquals(listOf("chaturbate", "stripchat"), matches[1].appearances.map { it.site })
        // Removing carol takes her match out of the next snapshot.
        repository.removeTracked(ids.getValue("carol"))
        assertEquals(listOf("zed", "Alice"), repository.snapshot().matches.map { it.tracked.name })
    }
}
