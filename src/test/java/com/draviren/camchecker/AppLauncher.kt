/*
 * Starts the app the way Android does, with Robolectric as the host: CamCheckerApp from the manifest, then
 * MainActivity. It runs the main looper for a while so the app's start-up work (the catalog sync) runs, prints
 * the texts the screen shows and writes target/screen-main.png, then opens each entry of the header menu and
 * does the same for that screen. Not a test: run it with
 *   mvn -B -q test -Dtest=AppLauncher -Dbackend=http://127.0.0.1:8787 [-Dseconds=10]
 */
package com.draviren.camchecker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CamCheckerApp::class)
class AppLauncher {
    @Test
    fun launch() {
        System.getProperty("backend")?.let { ClientSettings(RuntimeEnvironment.getApplication()).backendUrl = it }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(System.getProperty("seconds", "10").toLong() * 1000)
        show("main", main)
        // The header menu is appcompat's PopupMenu: a list in the latest popup window, opened anew for each entry.
        val title = main.window.decorView.findViewWithTag<View>("app-title")
        fun menu(): ListView {
            (title.parent as ViewGroup).getChildAt(1).performClick()
            return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        }
        for (index in 0 until menu().adapter.count) {
            val list = menu()
            println("menu: ${list.adapter.getItem(index)}")
            list.performItemClick(null, index, list.adapter.getItemId(index))
            val intent = shadowOf(main).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(
                Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent
            ).setup().get()
            run(2000)
            show(intent.component!!.className.substringAfterLast('.'), screen)
        }
    }

    /** Idles the main looper in small steps for about the given real time, so worker threads get to finish. */
    private fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun show(name: String, activity: AppCompatActivity) {
        val root = activity.window.decorView
        println("== $name")
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1080, 1920)
        texts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen-$name.png")
    }

    private fun texts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (index in 0 until view.childCount) texts(view.getChildAt(index))
    }
}
