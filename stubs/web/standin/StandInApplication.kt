// Stand-in support (web services): an Application for Robolectric runs that starts the web stand-in before any test
// or app code of the sandbox runs, so no app OkHttpClient is built before the stand-in's proxy and trust store exist.
// It starts inside the sandbox on purpose: Robolectric puts Conscrypt first among the JVM's security providers, and
// the stand-in's TLS must come from the same OkHttp platform as the app's clients.
// Use: robolectric.properties `application=standin.StandInApplication`, or @Config(application = StandInApplication::class).
package standin

import android.app.Application

class StandInApplication : Application() {
    override fun onCreate() {
        WebStandIn.start()
        super.onCreate()
    }
}
