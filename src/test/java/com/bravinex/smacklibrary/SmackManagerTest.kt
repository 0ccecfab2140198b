/*
 * Exercises the XMPP client against a live local server: the SmackManager singleton acts as the
 * app, and a second, separately logged-in SmackModule acts as the device. Tests run in name order
 * and build on each other, from test 1's login to test 7's disconnect. Login callbacks are awaited
 * by pumping the main looper, and received messages are polled from blocking queues.
 */
package com.bravinex.smacklibrary

import android.os.Looper
import com.bravinex.smacklibrary.util.SmackLoginCall
import com.bravinex.smacklibrary.util.SmackManager
import com.bravinex.smacklibrary.xmpp.SmackModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs against the prosody that run-tests.sh starts. SmackManager.instance is the app's side and is
 * used in method-name order; a second SmackModule, logged in as another account, is the device.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SmackManagerTest {

    /**
     * Lives in the companion because JUnit creates a new instance per test, so names, queues and
     * the device session must outlive each one.
     */
    companion object {
        const val HOST = "127.0.0.1"
        const val SERVICE = "localhost"
        const val PORT = 5222
        const val PASSWORD = "secret"
        const val OK = "ok"
        /**
         * The nanoTime suffix gives fresh account names per run, and the two reads differ.
         */
        val app = "app" + System.nanoTime()
        val deviceUser = "device" + System.nanoTime()
        val appReceived = LinkedBlockingQueue<Pair<String, String>>()
        val deviceReceived = LinkedBlockingQueue<Pair<String, String>>()

        /**
         * Created on first use in test 3, with its receive callback registered before login; a
         * failed login fails whichever test touched it first.
         */
        val device: SmackModule by lazy {
            SmackModule().also { module ->
                module.setSmackReceiveCall { onReceive { from, data -> deviceReceived.add(from to data) } }
                assertEquals(OK, loginResult { module.login(HOST, SERVICE, PORT, deviceUser, PASSWORD, it) })
            }
        }

        /** Runs a login and idles the main looper, where onPostExecute lands, until a callback ran. */
        fun loginResult(login: ((SmackLoginCall) -> Unit) -> Unit): String? {
            // Stays null until a callback fires; after 20 seconds the loop stops and null is
            // returned, failing the caller's assertion.
            var result: String? = null
            login { it.onSucceed { result = OK }; it.onFail { error -> result = error } }
            val end = System.currentTimeMillis() + 20_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return result
        }
    }

    /**
     * The singleton keeps test 1's session for tests 3 to 7.
     */
    private val manager = SmackManager.instance

    /**
     * Yields null after 10 seconds with nothing queued, so the assertion fails instead of hanging.
     */
    private fun nextFor(queue: LinkedBlockingQueue<Pair<String, String>>) = queue.poll(10, TimeUnit.SECONDS)

    @Test
    fun `1 login registers a new account and connects`() {
        assertEquals(OK, loginResult { manager.login(HOST, SERVICE, PORT, app, PASSWORD, it) })
        assertTrue(manager.isConnected())
    }

    @Test
    fun `2 login errors`() {
        // Fresh modules keep these failed logins away from the singleton's session.
        val error = loginResult { SmackModule().login(HOST, SERVICE, PORT, app, "wrong", it) }
        assertTrue(error, error!!.contains("not-authorized"))
        val plain = loginResult { SmackModule().login(HOST, "plain.$SERVICE", PORT, app, PASSWORD, it) }
        assertTrue(plain, plain!!.contains("SecurityRequiredByClientException"))
        // The callback-less overload must throw for any single empty argument.
        assertThrows(NullPointerException::class.java) { manager.login("", SERVICE, PORT, app, PASSWORD) }
        assertThrows(NullPointerException::class.java) { manager.login(HOST, "", PORT, app, PASSWORD) }
        assertThrows(NullPointerException::class.java) { manager.login(HOST, SERVICE, PORT, "", PASSWORD) }
        assertThrows(NullPointerException::class.java) { manager.login(HOST, SERVICE, PORT, app, "") }
    }

    @Test
    fun `3 receive hands over sender and body`() {
        manager.setSmackReceiveCall { onReceive { from, data -> appReceived.add(from to data) } }
        // 0 means sent; the sender seen is the device's full jid, deviceUser@localhost.
        assertEquals(0, device.sendRemote(app, "hello app"))
        assertEquals("$deviceUser@$SERVICE" to "hello app", nextFor(appReceived))
    }

    @Test
    fun `4 send a chat message`() {
        // A bare user name works as recipient.
        assertEquals(0, manager.sendRemote(deviceUser, "to bare name"))
        assertEquals("$app@$SERVICE" to "to bare name", nextFor(deviceReceived))
        manager.setJid("$deviceUser@$SERVICE")
        assertEquals(0, manager.sendRemote("to set jid"))
        assertEquals("$app@$SERVICE" to "to set jid", nextFor(deviceReceived))
        // Empty body and never-connected module return -1; an empty recipient throws instead.
        assertEquals(-1, manager.sendRemote(""))
        assertEquals(-1, SmackModule().sendRemote(deviceUser, "never connected"))
        assertThrows(NullPointerException::class.java) { manager.sendRemote("", "no jid") }
    }

    @Test
    fun `5 remote commands reach the set jid as built`() {
        // Each builder below must deliver exactly the XML paired with it.
        manager.setJid(deviceUser)
        // Elements are evaluated in order, so the device queue receives bodies in pair order.
        val sent = listOf(
            manager.sendRemoteKey(24) to "<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>24</Target></Keyboard>",
            manager.sendRemoteKey("KEYCODE_HOME") to "<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>KEYCODE_HOME</Target></Keyboard>",
            manager.sendRemoteText("abc") to "<InputMethod><InstanceID>0</InstanceID><Unit>InputText</Unit><Target>abc</Target></InputMethod>",
            manager.sendRemotePlayUrl("http://a/b.mp3", "meta") to "<SetAVTransportURI><InstanceID>0</InstanceID><CurrentURI>http://a/b.mp3</CurrentURI><CurrentURIMetaData>meta</CurrentURIMetaData></SetAVTransportURI>",
            manager.sendRemoteStartApp("com.example.tv") to "<SetApp><InstanceID>0</InstanceID><CurrentURIMetaData>com.example.tv</CurrentURIMetaData></SetApp>",
            manager.sendRemotePlayVideo("http://a/v.mp4", "film", "90") to "<SetVideoURI><InstanceID>0</InstanceID><VideoUrl>http://a/v.mp4</VideoUrl><VideoTitle>film</VideoTitle><ResumePoint>90</ResumePoint></SetVideoURI>"
        )
        for ((result, body) in sent) {
            assertEquals(0, result)
            assertEquals("$app@$SERVICE" to body, nextFor(deviceReceived))
        }
    }

    @Test
    fun `6 log switch stops and restarts smackLog`() {
        // With logging off nothing may appear under EntityBareJid; once on, single() demands
        // exactly one entry, the recipient jid.
        device.setLogEnabled(false)
        device.sendRemote(app, "quiet")
        assertTrue(ShadowLog.getLogsForTag("EntityBareJid").isEmpty())
        device.setLogEnabled(true)
        device.sendRemote(app, "loud")
        assertEquals("$app@$SERVICE", ShadowLog.getLogsForTag("EntityBareJid").single().msg)
    }

    @Test
    fun `7 disconnect`() {
        // After disconnect, sends must return -1.
        manager.disconnect()
        assertFalse(manager.isConnected())
        assertEquals(-1, manager.sendRemote(deviceUser, "after disconnect"))
    }
}
