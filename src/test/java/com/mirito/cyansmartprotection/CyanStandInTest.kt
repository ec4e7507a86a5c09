/*
 * Base for Robolectric tests that need the app talking to a local server. Before each test the
 * server starts and a fresh CyanConfig aims its config, setup and filter URLs at the server's base
 * URL; after each test it stops. Subclasses call activate to put the app into the activated state,
 * which the server then records for the registered app.
 */
package com.mirito.cyansmartprotection

import android.content.Context
import com.mirito.cyansmartprotection.config.CyanConfig
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.providerintegrationapi.api.ProductCode
import com.mirito.stubs.cyanserver.CyanServerStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * Starts the Cyan server stand-in on a free port and points CyanConfig's three servers at it.
 */
abstract class CyanStandInTest {
    protected val server = CyanServerStandIn()
    protected lateinit var context: Context

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, so baseUrl is read only after start returns.
        server.start(0)
        CyanConfig.instance = CyanConfig().apply {
            cyanConfigServerBaseUrl = server.baseUrl
            setupServerBaseUrl = server.baseUrl
            cyanFilterServerBaseUrl = server.baseUrl
        }
        context = RuntimeEnvironment.getApplication()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * The app's path: the parent logs in, picks a child, the device is registered and activated.
     */
    protected fun activate(child: Int = 0): ControlUnit {
        val unit = ControlUnit.getInstance(context, null)
        // Each step asserts success, so a failing server call fails the test at the step that
        // failed.
        assertTrue(unit.authenticate(PRODUCT, PARENT, PASSWORD).isOk())
        // child indexes the subscribers the server lists; an index past the list throws.
        val subscriber = unit.getProtectionCandidates().subscribers[child]
        val registration = unit.registerSecurityApp(subscriber.id, subscriber.msisdn)
        assertTrue(unit.activateApp(registration.appUserToken, registration.appEncryptionKey))
        return unit
    }

    companion object {
        val PRODUCT = ProductCode(1)
        const val PARENT = "+4915110000001"
        const val PASSWORD = "sommer2024"
    }
}
