/*
 * Tests the hub HTTP API directly, then the three server roles end to end. In hub, the app serves
 * and shows received orders. In remote, it polls and uploads to another hub with Basic auth. In
 * local, nothing is sent. Every NanoHTTPD started here goes into servers and is stopped after each
 * test. Orders enter through a Robolectric-built listener service.
 */
package com.sollavan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sollavan.app.domain.Platform
import com.sollavan.app.hub.HubInbox
import com.sollavan.app.hub.HubServer
import com.sollavan.app.service.OrderNotificationListenerService
import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class HubTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val servers = mutableListOf<NanoHTTPD>()
    /**
     * The service is built but never bound, and onNotificationPosted is called on it directly.
     */
    private val service = Robolectric.buildService(OrderNotificationListenerService::class.java).create().get()

    @After fun retire() {
        servers.forEach { it.stop() }
        retireApp()
    }

    private fun http(method: String, url: String, body: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection throws when inputStream is read for codes of 400 and above, so those
        // codes read errorStream.
        return code to (if (code < 400) c.inputStream else c.errorStream).reader().readText()
    }

    private fun order(id: String, score: Int, device: String = "d1", name: String = "司机A") =
        """{"id":"$id","deviceId":"$device","deviceName":"$name","startName":"中关村","endName":"西二旗","matchScore":$score}"""

    /** A hub with [inbox] on a free loopback port that notes each request's method and Authorization. */
    private fun recordingHub(inbox: HubInbox, seen: MutableList<String>): String {
        // This HubServer is never started, so port 0 is never bound. It only answers the sessions
        // the wrapper below passes on.
        val hub = HubServer(inbox, 0)
        val port = freePort()
        servers += object : NanoHTTPD("127.0.0.1", port) {
            override fun serve(session: IHTTPSession): Response {
                // NanoHTTPD stores header names in lower case. seen is locked because server
                // threads add to it while the test reads it.
                synchronized(seen) { seen += "${session.method} ${session.headers["authorization"]}" }
                return hub.serve(session)
            }
        }.apply { start() }
        return "http://127.0.0.1:$port"
    }

    private fun post(id: Int) =
        service.onNotificationPosted(notification(Platform.DIDA.pkg, id, "新订单", "起点：望京 终点：国贸 ￥30"))

    @Test
    fun hubApi() {
        val port = freePort()
        val base = "http://127.0.0.1:$port/api"
        servers += HubServer(HubInbox(), port).apply { start() }
        assertEquals(200 to """{"ok":true,"dup":false}""", http("POST", "$base/orders", order("a", 90)))
        // Posting the same id again is reported as a duplicate.
        assertEquals(200 to """{"ok":true,"dup":true}""", http("POST", "$base/orders", order("a", 90)))
        // The pauses give later orders a later hubReceivedAt, which the ordering and the since
        // filter below depend on.
        Thread.sleep(5)
        assertEquals(200, http("POST", "$base/orders", """{"orders":[${order("b", 50)},${order("d", 10)}]}""").first)
        Thread.sleep(5)
        http("POST", "$base/orders", order("c", 90))
        assertEquals(400, http("POST", "$base/orders", "").first)
        assertEquals(400, http("POST", "$base/orders", "{oops").first)

        fun orders(query: String) = JSONObject(http("GET", "$base/orders$query").second).getJSONArray("orders")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Orders come by score, high first, with ties newest first. c and a both have 90 and c
        // arrived later, then b has 50 and d has 10.
        assertEquals(listOf("c", "a", "b", "d"), orders("").map { it.getString("id") })
        // minScore=50 leaves c, a and b, and limit=2 keeps the first two.
        assertEquals(listOf("c", "a"), orders("?minScore=50&limit=2").map { it.getString("id") })
        val newest = orders("")[0].getLong("hubReceivedAt")
        // since is inclusive, because the newest timestamp itself still returns c.
        assertEquals(listOf("c"), orders("?since=$newest").map { it.getString("id") })

        http("POST", "$base/devices/heartbeat", """{"deviceId":"d2"}""")
        val devices = JSONObject(http("GET", "$base/devices").second).getJSONArray("devices")
        // Devices come from posted orders (d1) and from heartbeats (d2).
        assertEquals(setOf("d1", "d2"), (0 until devices.length()).map { devices.getJSONObject(it).getString("deviceId") }.toSet())
        assertEquals(404, http("GET", "$base/nothing").first)
    }

    @Test
    fun hubRoleUploadsToItsOwnHubAndDashboardShowsIt() {
        val port = freePort()
        // The 国贸 keyword lets the DIDA order score 85: route 50, price 25 and unknown pickup 10,
        // as the card line below shows.
        setPrefs { copy(serverRole = "hub", hubPort = port, serverToken = "tok", deviceName = "司机A", routeKeywords = listOf("国贸")) }
        // with a token set, the hub refuses a request without it, and its own upload carries it
        rule.waitFor { runCatching { http("GET", "http://127.0.0.1:$port/api/devices").first == 401 }.getOrDefault(false) }
        post(1)
        rule.waitFor { app().hubInbox.state.value.isNotEmpty() }
        rule.onNodeWithText("启动管理中心").performClick()
        rule.onNodeWithText("• 司机A").assertExists()
        rule.onNodeWithText("望京 → 国贸").assertExists()
        rule.onNodeWithText("顺路度 85 分 · 关键词 · 来自 司机A").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("实时订单（1）").assertExists()
    }

    @Test
    fun remoteRolePollsAndUploadsWithBasicAuth() {
        val inbox = HubInbox()
        val seen = mutableListOf<String>()
        val url = recordingHub(inbox, seen)
        http("POST", "$url/api/orders", order("r1", 80, device = "d9", name = "司机B"))
        synchronized(seen) { seen.clear() }
        setPrefs { copy(serverRole = "remote", serverUrl = url, serverToken = "tok", deviceName = "司机A", routeKeywords = listOf("国贸")) }
        rule.onNodeWithText("启动管理中心").performClick()
        rule.waitFor { rule.onAllNodesWithText("• 司机B").fetchSemanticsNodes().isNotEmpty() }
        // a change to other prefs hands the role the same url and token again: the polled list stays
        app().remoteSource.start(url, "tok", app().appScope)
        assertEquals(1, app().remoteSource.state.value.size)
        post(1)
        rule.waitFor { rule.onAllNodesWithText("望京 → 国贸").fetchSemanticsNodes().isNotEmpty() }
        // The remote hub now holds 司机B's r1 and this phone's upload.
        assertEquals(2, inbox.state.value.size)
        // best score first: this phone's 85 above 司机B's 80
        assertEquals(listOf("望京 → 国贸", "中关村 → 西二旗"),
            rule.onAllNodesWithText(" → ", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text })
        // The Basic auth user is the fixed name sollavan, with the token as password. Both the
        // poll GET and the upload POST must carry it.
        val auth = "Basic " + Base64.getEncoder().encodeToString("sollavan:tok".toByteArray())
        assertEquals(setOf("GET $auth", "POST $auth"), synchronized(seen) { seen.toSet() })
    }

    @Test
    fun localRoleUploadsNothing() {
        val seen = mutableListOf<String>()
        val url = recordingHub(HubInbox(), seen)
        // The role stays local. hubPort and serverUrl both point at the recording server, so any
        // request the app sent there would land in seen.
        setPrefs { copy(hubPort = url.substringAfterLast(':').toInt(), serverUrl = url, routeKeywords = listOf("国贸")) }
        post(1)
        rule.waitFor { app().orderRepo.orders.value.isNotEmpty() }
        // The pause gives any stray upload time to arrive before seen is checked empty.
        Thread.sleep(500)
        assertTrue(synchronized(seen) { seen.isEmpty() })
        rule.onNodeWithText("启动管理中心").assertDoesNotExist()
    }
}
