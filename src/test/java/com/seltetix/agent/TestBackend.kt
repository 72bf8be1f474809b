package com.seltetix.agent

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The tests' backend: one MockWebServer for the whole run that answers from the routes a test
 * sets ("METHOD path" without the leading slash). ApiClient reads agent.baseUrl once, so every
 * test touches this object before the app starts; a base URL given on the command line wins.
 */
object TestBackend {
    /**
     * Started once in init; its dispatcher answers every request, so tests never enqueue
     * responses.
     */
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is recorded, even one that gets the 404 below, so tests can assert
                // that a call was or was not made.
                requests += request
                // Same key shape as requestsTo, e.g. GET /api/auth/me becomes "GET api/auth/me".
                // The encoded path is used, so %2F stays as written and the query string is not
                // part of the key.
                val route = "${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/")}"
                return routes[route]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Each Robolectric sandbox has its own copy of this object and of ApiClient: each points
        // the property at its own server, unless the command line gave one.
        if (System.getProperty("agent.baseUrl") == null || System.getProperty("agent.testBackend") != null) {
            System.setProperty("agent.baseUrl", server.url("/").toString())
            System.setProperty("agent.testBackend", "true")
        }
    }

    fun reset() {
        routes.clear()
        requests.clear()
    }

    fun on(route: String, answer: (RecordedRequest) -> MockResponse) {
        routes[route] = answer
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /**
     * data goes in unchanged, so it must already be JSON; the default gives data null.
     */
    fun ok(data: String = "null"): MockResponse = json("""{"success":true,"message":"","data":$data}""")

    fun refused(message: String = ""): MockResponse = json("""{"success":false,"message":"$message","data":null}""")

    fun requestsTo(route: String): List<RecordedRequest> =
        requests.filter { "${it.method} ${it.requestUrl!!.encodedPath.removePrefix("/")}" == route }
}
