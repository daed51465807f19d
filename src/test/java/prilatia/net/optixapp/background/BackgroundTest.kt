/*
 * Lets service tests run started services by hand. deliverStarts drains the services Robolectric
 * recorded as started and keeps one controller per class name. It gives each start a new global
 * id, and every pass calls stopStopped, which destroys services that stopped themselves for their
 * latest start. isRunning prunes the same way before it answers. A service destroyed this way is
 * created again by its next start.
 */
package prilatia.net.optixapp.background

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import prilatia.net.optixapp.testing.AppTest

/**
 * Runs the services the app starts as Android does: one instance per service class, created on its
 * first start and given each later start, destroyed once it stops itself (with no id, or with the
 * id of its latest start).
 */
abstract class BackgroundTest : AppTest() {
    /**
     * Live controllers, keyed by service class name.
     */
    private val running = HashMap<String, ServiceController<out Service>>()
    /**
     * Keeps the id of each service's most recent start, which stopSelf(id) is compared against.
     */
    private val lastStartId = HashMap<String, Int>()
    /**
     * The counter is shared by all services, so ids keep rising across classes.
     */
    private var startId = 0

    /** Delivers the pending starts, then runs the main looper (and the starts it leads to) until the condition holds. */
    protected fun runServicesUntil(condition: () -> Boolean) = awaitUntil {
        deliverStarts()
        condition()
    }

    protected fun deliverStarts() {
        // Pruning first means a service that stopped since the last pass is created fresh for the
        // next start, instead of receiving it after stopping.
        stopStopped()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            lastStartId[name] = ++startId
            // Called directly: Android hands a start to the running service without first running the
            // messages already queued on the main thread, while ServiceController.startCommand runs them.
            controller.get().onStartCommand(intent, 0, startId)
            stopStopped()
        }
    }

    protected fun isRunning(service: Class<out Service>): Boolean {
        stopStopped()
        return running.containsKey(service.name)
    }

    private fun stopStopped() {
        running.entries.removeIf { (name, controller) ->
            val shadow = shadowOf(controller.get())
            // A service started twice, with ids 3 and 4, that calls stopSelf(3) stays running.
            // stopSelf(4) or stopSelf() destroys it.
            val stopped = shadow.isStoppedBySelf && (shadow.stopSelfId == 0 || shadow.stopSelfId == lastStartId[name])
            if (stopped) controller.destroy()
            stopped
        }
    }
}
