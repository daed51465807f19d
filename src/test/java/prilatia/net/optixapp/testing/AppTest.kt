/*
 * Before each test it ensures one ApiStandIn runs for the test class, resets its store, clears the
 * static cached venue and takes the Robolectric application. Tests then log in with login, wait on
 * Rx results with await, which pumps the main looper through awaitUntil, and inspect what the
 * server stored through table and record. The server lives in the companion, so the later tests of
 * a class reuse it, and the @AfterClass hook stops it.
 */
package prilatia.net.optixapp.testing

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import java.net.BindException
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.runner.RunWith
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.di.AppComponent
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import stub.server.ApiStandIn

/**
 * Base of the Robolectric tests: the API stand-in runs in-process on the app's server address with its store
 * reset from the data file before each test, and the app starts as Android starts it (the manifest's
 * PrilatiaApplication, a fresh Dagger graph).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var app: PrilatiaApplication
    protected val component: AppComponent get() = PrilatiaApplication.appComponent(app)
    /**
     * Non-null only once startServerAndApp has run, so reading it outside a test throws.
     */
    protected val server: ApiStandIn get() = standIn!!

    @Before
    fun startServerAndApp() {
        // The server starts once per test class: later tests find standIn set and keep the same
        // server, and only its store is reset.
        if (standIn == null) {
            standIn = try {
                ApiStandIn.start(ApiStandIn.DEFAULT_PORT)
            } catch (e: BindException) {
                throw IllegalStateException("Port ${ApiStandIn.DEFAULT_PORT} is taken; stop the running stand-in", e)
            }
        }
        server.reset()
        // A static field outlives each test's application, so it is cleared here to keep one
        // test's venue out of the next.
        APIVenueService.venue = null
        app = RuntimeEnvironment.getApplication() as PrilatiaApplication
        // Android starts the manifest's content providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Logs in through the app's own login call and loads the venue, as the login screen does. */
    protected fun login(email: String = MEMBER_EMAIL, password: String = MEMBER_PASSWORD, venueId: Int = VENUE_ID): User {
        // Set before the login call, so the login and the venue load that follows both use the
        // venue under test.
        component.venueManager().venueId = venueId
        var user: User? = null
        var failure: ErrorInfo? = null
        APIAuthService(app).login(app, email, password, object : APIAuthService.APIAuthService_Login {
            override fun apiAuthService_LoginSuccess(loggedIn: User?) { user = loggedIn }
            override fun apiAuthService_LoginFailed(errorInfo: ErrorInfo?) { failure = errorInfo }
        })
        // Login reports through callbacks rather than Rx, so this polls until one of the two has
        // fired.
        awaitUntil { user != null || failure != null }
        // An ErrorInfo is a Throwable and is thrown as it is, so a failed login fails the test
        // with the app's own error.
        failure?.let { throw it }
        component.venueRepository().getVenue(true).await()
        return user!!
    }

    /** Runs the main looper until the condition holds (Rx results are delivered on the main thread). */
    protected fun awaitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round lets the main looper run up to 10 ms of posted work before testing the
            // condition; with the default timeout, a condition that is never met throws after
            // about 15 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
            // idleFor only advances the looper's clock, so this real sleep gives the server's
            // threads time to answer.
            Thread.sleep(10)
        }
    }

    protected fun <T : Any> Single<T>.await(): T {
        var value: T? = null
        var error: Throwable? = null
        val d = subscribe({ value = it }, { error = it })
        // A Single never emits null, so a non-null value marks success. The subscription is
        // disposed after the wait, and an error is rethrown to the test.
        awaitUntil { value != null || error != null }
        d.dispose()
        error?.let { throw it }
        return value!!
    }

    /**
     * Only the first item counts; an empty Flowable fails with NoSuchElementException through
     * firstOrError.
     */
    protected fun <T : Any> Flowable<T>.await(): T = firstOrError().await()

    /** The record of the table whose key field holds the id, e.g. record("invoices", "invoice_id", 9101). */
    protected fun record(name: String, key: String, id: Int) = table(name).first { (it[key] as Double).toInt() == id }

    /** The ErrorInfo the call fails with, read the way the app's error handling reads it. */
    protected fun errorOf(call: () -> Any): ErrorInfo = ErrorHandling.parseError(assertThrows(Throwable::class.java) { call() })

    /** The stand-in's table as records, e.g. table("invoices"). */
    protected fun table(name: String): List<Map<String, Any?>> =
        Gson().fromJson(server.table(name), object : TypeToken<List<Map<String, Any?>>>() {}.type)

    companion object {
        /** Each test class has its own stand-in; the port is free again for the next class, whatever its sandbox. */
        @JvmStatic
        @AfterClass
        fun stopServer() {
            standIn?.stop()
            // Cleared so that the next class's first test starts a new server on the freed port.
            standIn = null
        }

        const val VENUE_ID = 24773
        const val MEMBER_EMAIL = "alex@prilatia.test"
        const val MEMBER_PASSWORD = "harbour-desk-1"
        // Shared by all tests of a class: startServerAndApp fills it and stopServer clears it.
        private var standIn: ApiStandIn? = null
    }
}
