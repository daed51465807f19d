/*
 * Process-wide setup: onCreate records the instance, plants debug logging and starts analytics,
 * while the dependency graph is built lazily on first request. The companion lets code holding any
 * Context reach the Application and its graph.
 */
package prilatia.net.optixapp

import android.app.Application
import android.content.Context
import prilatia.net.optixapp.di.AppComponent
import prilatia.net.optixapp.di.AppModule
import prilatia.net.optixapp.di.DaggerAppComponent
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import timber.log.Timber

class PrilatiaApplication : Application() {

    val appComponent: AppComponent by lazy {
        DaggerAppComponent.builder().appModule(AppModule(this)).build()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because reading a lateinit before assignment throws, so getAppContext works
        // only from here on.
        appContext = this
        Timber.plant(Timber.DebugTree())
        AmplitudeAnalytics.initialize(this)
    }

    companion object {
        private lateinit var appContext: PrilatiaApplication

        @JvmStatic
        fun instance(context: Context): PrilatiaApplication = context.applicationContext as PrilatiaApplication

        @JvmStatic
        fun appComponent(context: Context): AppComponent = instance(context).appComponent

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
