// Start launchers (not tests): run the phone app (PhoneStart) or the watch app (WatchStart) the way Android starts
// them, under Robolectric through JUnitCore, with the web stand-in up; each writes a PNG of its first screen.
package standin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ixronor.watchnav.wear.WatchTcpBridgeServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runner.notification.Failure
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

private fun runAndExit(screen: Class<*>) {
    System.getProperty("robolectric.usePreinstrumentedJars") ?: System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.getProperty("watchnav.emulatorHost") ?: System.setProperty("watchnav.emulatorHost", "127.0.0.1")
    // The stand-in starts inside the Robolectric sandbox (see StandInApplication): its TLS must use the sandbox's provider.
    val result = JUnitCore().run(screen)
    result.failures.forEach { f: Failure -> System.err.println(f.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Starts [intent]'s activity, lets its first work settle, and writes the window as a PNG. */
private fun startAndShoot(intent: Intent, png: String) {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(cls, intent).setup().get()
    val looper = shadowOf(Looper.getMainLooper())
    val until = System.currentTimeMillis() + 3_000 // network and bridge replies arrive on other threads
    while (System.currentTimeMillis() < until) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val out = File(System.getProperty("watchnav.shotDir") ?: "target", png).absoluteFile
    out.parentFile.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("First screen: ${out.path}")
}

object PhoneStart {
    @JvmStatic fun main(args: Array<String>) = runAndExit(Screen::class.java)

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi", application = StandInApplication::class)
    class Screen {
        @Test fun phone() {
            val app = RuntimeEnvironment.getApplication()
            WatchTcpBridgeServer.ensureStarted(app) // the watch's bridge on 127.0.0.1:19890, so the phone finds a watch
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            startAndShoot(launch, "phone-first-screen.png")
        }
    }
}

object WatchStart {
    @JvmStatic fun main(args: Array<String>) = runAndExit(Screen::class.java)

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi", application = StandInApplication::class)
    class Screen {
        @Test fun watch() {
            val app = RuntimeEnvironment.getApplication()
            // WatchNavActivity is exported without a launcher filter: started by its component, it starts its bridge server
            startAndShoot(Intent(Intent.ACTION_MAIN).setClassName(app.packageName, "com.ixronor.watchnav.wear.WatchNavActivity"), "watch-first-screen.png")
        }
    }
}
