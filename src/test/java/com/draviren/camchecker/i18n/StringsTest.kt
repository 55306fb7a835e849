/*
 * Texts: every key the app's code passes has an English and a Russian text, placeholders are filled,
 * an unknown key shows as itself, and the chosen language is kept across starts.
 */
package com.draviren.camchecker.i18n

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun everyKeyHasBothTextsAndPlaceholdersFill() {
        val app = RuntimeEnvironment.getApplication()
        // Literal keys, including the Strings.t(if (...) "a" else "b") forms.
        val call = Regex("""(?:Strings\.t\(\s*((?:if \([^)]*\) "[a-z_]+" else )*"[a-z_]+")|add(?:Section|Checkbox)\(("[a-z_]+"))""")
        val keys = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { call.findAll(it.readText()) }
            .flatMap { Regex(""""([a-z_]+)"""").findAll(it.value) }.map { it.groupValues[1] }.toSet()
        // t falls back to English, so each language's own table is read.
        val missing = listOf("english", "russian").flatMap { table ->
            val texts = Strings::class.java.getDeclaredField(table).apply { isAccessible = true }.get(null) as Map<*, *>
            keys.filter { it !in texts }.map { "$table: $it" }
        }
        assertEquals(emptyList<String>(), missing)
        Strings.setLanguage(app, "RU")
        assertEquals("Обновлено 5 мин. назад", Strings.t("updated_minutes", "minutes" to 5))
        Strings.init(app)
        assertEquals("RU", Strings.language)
        Strings.setLanguage(app, "EN")
        assertEquals("2 sites: 1 complete, 1 partial", Strings.t("site_summary", "sites" to 2, "complete" to 1, "partial" to 1))
        assertEquals("no_such_key", Strings.t("no_such_key", "name" to "x"))
    }
}
