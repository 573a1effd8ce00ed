/*
 * Routes the app's API calls through one shared OkHttp client and a Retrofit instance. It keeps
 * the server session cookie in SessionPreferences in step with an in-memory per-host cookie store.
 * Requests pass through the interceptors in the order they are registered: cookie header
 * injection, a GET retry, per-path timeouts, audit logging, then the logging interceptor. After
 * those, OkHttp's own layers apply the cookie jar and, on a 401, the authenticator. The
 * authenticator renews the session with a separate synchronous refresh call. A shared lock and a
 * renewal timestamp let concurrent 401s reuse a single renewal. The service accessors build
 * proxies from the current Retrofit, which updateBaseUrl replaces.
 */
package com.peltetia.teacher.data.api

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peltetia.teacher.data.security.SessionPreferences
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every session read and write here goes through sessionPrefs, while the cookie store, lock and
 * renewal timestamp belong to this instance. Two clients over the same preferences therefore share
 * persisted cookies and tokens, but not in-memory state.
 */
class ApiClient(
    private val context: Context,
    val sessionPrefs: SessionPreferences = SessionPreferences.getInstance(context)
) {

    // ─── Session Renewal Management ───────────────────────────────────────────
    // Track the last time we successfully renewed the session via refresh token.
    @Volatile private var lastRenewalTimestamp: Long = 0L
    /**
     * Monitor used by both the authenticator and silentRenewSession. lastRenewalTimestamp is only
     * set while this lock is held, and is reset only by clearSessionCookies. That lets a late 401
     * detect that another thread already renewed after its request was sent.
     */
    private val sessionRenewalLock = Any()

    // ─── Explicit Thread-Safe Cookie Jar ─────────────────────────────────────
    // In-memory cookies per host, kept in sync with the persisted session cookie.
    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

    /**
     * OkHttp calls this jar for every request and response. It keeps cookies per host, and the
     * persisted session cookie in preferences wins over whatever the memory store holds.
     */
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // With an empty list there is nothing to merge or persist, so the host's stored list
            // stays untouched.
            if (cookies.isEmpty()) return
            
            // Copies the host's list so the stored entry is replaced as a whole at the end rather
            // than changed in place while other threads read it.
            val currentCookies = cookieStore[url.host]?.toMutableList() ?: mutableListOf()
            
            for (newCookie in cookies) {
                // Merging is by name only: a new cookie removes any stored cookie with the same
                // name regardless of path or domain. For example, stored [a=1, JSESSIONID=x] plus
                // incoming JSESSIONID=y gives [a=1, JSESSIONID=y].
                currentCookies.removeAll { it.name == newCookie.name }
                currentCookies.add(newCookie)
                
                // Only these two names are persisted, as a "name=value" header string plus
                // separate name and value. This is the state the interceptor, the authenticator
                // and loadForRequest later read back.
                if (newCookie.name == "RENAISSANCE_SESSION" || newCookie.name == "JSESSIONID") {
                    val cookieStr = "${newCookie.name}=${newCookie.value}"
                    sessionPrefs.saveSessionCookie(cookieStr, newCookie.name, newCookie.value)
                    Log.i("AttendanceNetworkDiag", "[CookieJar] Saved session cookie: ${newCookie.name} for ${url.host}")
                }
            }
            
            // Written once per response after all incoming cookies are merged.
            cookieStore[url.host] = currentCookies
        }

        // The persisted cookie decides what is sent. The stored list is returned as is only when
        // it already holds a cookie with the persisted name and the same non-blank value.
        // Otherwise the list is rebuilt from preferences.
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val savedCookieValue = sessionPrefs.getSessionCookieValue()
            val savedCookieName = sessionPrefs.getSessionCookieName()
            
            val currentCookies = cookieStore[url.host]
            val matchingCookie = currentCookies?.find { it.name == savedCookieName }
            
            // Example: prefs hold JSESSIONID=new and the store has [a=1, JSESSIONID=old]. The
            // values differ, so this test fails and the host's list is rebuilt below.
            if (currentCookies != null && matchingCookie != null && matchingCookie.value == savedCookieValue) {
                if (!savedCookieValue.isNullOrBlank()) {
                    return currentCookies
                }
            }
            
            // The rebuilt list contains only the session cookie, so other cookies stored for this
            // host are dropped from then on. For HTTPS URLs the cookie is marked secure, and it is
            // always marked httpOnly.
            if (!savedCookieValue.isNullOrBlank()) {
                try {
                    val cb = Cookie.Builder()
                        .name(savedCookieName)
                        .value(savedCookieValue)
                        .hostOnlyDomain(url.host)
                        .path("/")
                    
                    if (url.isHttps) {
                        cb.secure()
                    }
                    cb.httpOnly()
                    val reconstructed = cb.build()
                    val list = listOf(reconstructed)
                    // Overwrites the store so the next call for this host takes the fast path
                    // above.
                    cookieStore[url.host] = list
                    Log.i("AttendanceNetworkDiag", "[CookieJar] Restored/refreshed cookie: ${reconstructed.name} for ${url.host}")
                    return list
                } catch (err: Exception) {
                    Log.e("AttendanceNetworkDiag", "[CookieJar] Error restoring cookie: ${err.message}")
                }
            }
            
            // Reached when preferences hold no session value, or when rebuilding failed: whatever
            // is stored for the host is sent, or nothing.
            return currentCookies ?: emptyList()
        }
    }

    // ─── Interceptors ─────────────────────────────────────────────────────────

    // Adds the persisted session cookie header, replacing any stale session cookie in the request.
    private val authCookieInterceptor = Interceptor { chain ->
        val original = chain.request()
        // First interceptor in the chain, so it sees the request as the caller built it, before
        // any retry or timeout handling.
        val rawCookieHeader = sessionPrefs.getSessionCookieHeader()
        
        if (!rawCookieHeader.isNullOrBlank()) {
            val existingHeader = original.header("Cookie")
            // With no Cookie header on the request, the persisted header is simply set.
            if (existingHeader.isNullOrBlank()) {
                val requestWithCookie = original.newBuilder()
                    .header("Cookie", rawCookieHeader)
                    .build()
                chain.proceed(requestWithCookie)
            } else if (!existingHeader.contains(rawCookieHeader)) {
                // Drops any session cookie already in the header and appends the persisted one.
                // For example, "a=1; JSESSIONID=old" with persisted "JSESSIONID=new" becomes "a=1;
                // JSESSIONID=new". A header that already contains the persisted text is passed on
                // untouched.
                val cookies = existingHeader.split("; ").filter { 
                    !it.startsWith("RENAISSANCE_SESSION=") && !it.startsWith("JSESSIONID=") 
                }
                val cleanedHeader = cookies.joinToString("; ")
                val newHeader = if (cleanedHeader.isNotBlank()) {
                    "$cleanedHeader; $rawCookieHeader"
                } else {
                    rawCookieHeader
                }
                val requestWithCookie = original.newBuilder()
                    .header("Cookie", newHeader)
                    .build()
                chain.proceed(requestWithCookie)
            } else {
                // The request already carries the current session cookie.
                chain.proceed(original)
            }
        } else {
            chain.proceed(original)
        }
    }

    // Retries GET requests once on HTTP 503 or transient connection failures.
    private val transientRetryInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Only GET gets a second attempt (maxRetries 1). Other methods get 0, so they pass through
        // the loop once and any 503 or exception reaches the caller unchanged.
        val isGet = request.method.equals("GET", ignoreCase = true)
        val maxRetries = if (isGet) 1 else 0
        var attempt = 0
        var lastException: IOException? = null

        // With maxRetries 1, the body runs for attempt 0 and at most attempt 1, so a GET is sent
        // at most twice. Each chain.proceed goes through the timeout and audit interceptors again,
        // so every attempt is timed and logged separately.
        while (attempt <= maxRetries) {
            try {
                val response = chain.proceed(request)
                // A 503 on the first GET attempt is closed before retrying, so its connection can
                // be reused. A 503 on the second attempt is returned to the caller.
                if (response.code == 503 && maxRetries > 0 && attempt < maxRetries) {
                    response.close()
                    attempt++
                    Log.w("AttendanceNetworkDiag", "[Transient Retry] HTTP 503 for ${request.url.encodedPath}. Retrying in 1000ms (Attempt $attempt/$maxRetries)")
                    try {
                        // Blocks the calling thread for one second. Interceptors run on the thread
                        // executing the call, so this delays that call only.
                        Thread.sleep(1000L)
                        continue
                    } catch (ie: InterruptedException) {
                        // Restores the interrupt flag before converting the interruption into an
                        // IOException that OkHttp can propagate.
                        Thread.currentThread().interrupt()
                        throw InterruptedIOException("Retry after HTTP 503 interrupted")
                    }
                }
                return@Interceptor response
            } catch (ex: IOException) {
                lastException = ex
                // Only timeouts, refused connections and DNS failures count as transient; any
                // other IOException is rethrown at once.
                val isTransient = ex is SocketTimeoutException ||
                                  ex is ConnectException ||
                                  ex is UnknownHostException
                if (isTransient && maxRetries > 0 && attempt < maxRetries) {
                    attempt++
                    Log.w("AttendanceNetworkDiag", "[Transient Retry] ${ex.javaClass.simpleName} for ${request.url.encodedPath}. Retrying in 1000ms (Attempt $attempt/$maxRetries)")
                    try {
                        Thread.sleep(1000L)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        // An interrupted wait abandons the retry and surfaces the original network
                        // error rather than the interruption.
                        throw ex
                    }
                } else {
                    throw ex
                }
            }
        }
        throw lastException ?: IOException("Request failed after $maxRetries retries")
    }

    // Logs method, path, status, duration and item count of every call.
    private val auditDiagnosticInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Duration covers everything below this interceptor: the logging interceptor, the network,
        // and any authenticator renewal and re-send.
        val startTime = System.currentTimeMillis()
        val path = request.url.encodedPath
        val method = request.method
        val facultyId = sessionPrefs.getTeacherId() ?: "anonymous"
        
        try {
            val response = chain.proceed(request)
            val durationMs = System.currentTimeMillis() - startTime
            val statusCode = response.code
            
            var itemCount: Int? = null
            try {
                // peekBody copies at most 64 KiB without consuming the body, so Retrofit can still
                // read it. A longer body is cut off, normally fails to parse, and is logged
                // without a count.
                val peekBody = response.peekBody(65536).string()
                val jsonElement = JsonParser.parseString(peekBody)
                // Item count rules: an object whose "data" is an array gives that array's size. A
                // present non-null non-array "data" gives 1, and a missing or null "data" gives 0.
                // A top-level array gives its size. Any other JSON leaves the count null.
                if (jsonElement.isJsonObject) {
                    val obj = jsonElement.asJsonObject
                    val dataElem = obj.get("data")
                    if (dataElem != null && !dataElem.isJsonNull) {
                        if (dataElem.isJsonArray) {
                            itemCount = dataElem.asJsonArray.size()
                        } else {
                            itemCount = 1
                        }
                    } else {
                        itemCount = 0
                    }
                } else if (jsonElement.isJsonArray) {
                    itemCount = jsonElement.asJsonArray.size()
                }
            } catch (e: Exception) {
                // Not parsable or not JSON; ignore
            }

            // The count is appended only when one was derived, e.g. "| Items: 12".
            val countStr = if (itemCount != null) " | Items: $itemCount" else ""
            Log.i("AttendanceNetworkDiag", "[API Audit] $method $path -> HTTP $statusCode (${durationMs}ms) | Faculty: $facultyId$countStr")
            return@Interceptor response
        } catch (ex: IOException) {
            val durationMs = System.currentTimeMillis() - startTime
            Log.e("AttendanceNetworkDiag", "[API Audit Failure] $method $path FAILED after ${durationMs}ms | Faculty: $facultyId | ${ex.javaClass.simpleName}: ${ex.message}")
            throw ex
        }
    }

    // Per-endpoint timeouts: longest for app downloads, longer for slow endpoints.
    private val endpointTimeoutInterceptor = Interceptor { chain ->
        val request = chain.request()
        val path = request.url.encodedPath
        // Download is checked first because its path also matches "api/public/app". For example,
        // /api/public/app/download/x gets 45 s connect and 120 s read, while
        // /api/public/app/latest gets 35 s each.
        val isDownload = path.contains("api/public/app/download")
        val isLong = path.contains("api/auth") ||
                     path.contains("health") ||
                     path.contains("api/reports") ||
                     path.contains("api/sessions/active") ||
                     path.contains("api/public/app") ||
                     path.contains("api/teacher") ||
                     path.contains("api/timetable")
        
        // Only connect and read timeouts change per call; the write timeout stays at the client's
        // 25 s.
        if (isDownload) {
            chain.withConnectTimeout(45, TimeUnit.SECONDS)
                 .withReadTimeout(120, TimeUnit.SECONDS)
                 .proceed(request)
        } else if (isLong) {
            chain.withConnectTimeout(35, TimeUnit.SECONDS)
                 .withReadTimeout(35, TimeUnit.SECONDS)
                 .proceed(request)
        } else {
            // Any path not matched above, e.g. /api/students, gets 20 s, shorter than the client
            // default of 25 s.
            chain.withConnectTimeout(20, TimeUnit.SECONDS)
                 .withReadTimeout(20, TimeUnit.SECONDS)
                 .proceed(request)
        }
    }

    // Authenticator reactively handles 401 Unauthorized errors (Silent Renewal with Compare-and-Renew)
    private val sessionAuthenticator = Authenticator { _, response ->
        // 1. Anti-recursion guard: maximum 3 retries per request
        if (responseCount(response) >= 3) {
            Log.w("AttendanceNetworkDiag", "[Authenticator] Max retry limit reached for ${response.request.url.encodedPath}. Giving up.")
            return@Authenticator null
        }

        // 2. Skip intercepting if request was for authentication or public endpoints
        val path = response.request.url.encodedPath
        // Login, refresh and public endpoints never trigger renewal, so their 401s go straight to
        // the caller and the refresh endpoint cannot recurse into itself.
        if (path.contains("api/auth/login") || 
            path.contains("api/auth/refresh") || 
            path.contains("api/public/")) {
            return@Authenticator null
        }

        // Captured before waiting on the lock, so a renewal finished by another thread while this
        // one waited is still seen as newer than the failed request.
        val requestSentAt = response.sentRequestAtMillis

        // 3. Synchronized section to avoid concurrent renewal storms (Request Storms)
        synchronized(sessionRenewalLock) {
            // Holding the lock serialises renewals. Threads that queue behind a renewal then take
            // one of the two compare branches below instead of calling the refresh endpoint again.
            val refreshToken = sessionPrefs.getRefreshToken()
            if (refreshToken.isNullOrBlank()) {
                Log.w("AttendanceNetworkDiag", "[Authenticator] No refresh token available in preferences. Cannot renew session.")
                return@Authenticator null
            }

            // The header persisted now, compared with the header the failed request actually
            // carried.
            val currentCookieOnPrefsHeader = sessionPrefs.getSessionCookieHeader()
            val failedCookieHeader = response.request.header("Cookie")
            val host = response.request.url.host

            // Compare-and-Renew check 1: Has another thread already renewed after this request was sent?
            if (lastRenewalTimestamp > requestSentAt) {
                // Check if we can successfully retry with the freshly renewed cookie
                if (!currentCookieOnPrefsHeader.isNullOrBlank()) {
                    Log.i("AttendanceNetworkDiag", "[Authenticator] Session already renewed by another thread at $lastRenewalTimestamp > $requestSentAt. Retrying with latest cookie.")
                    // Rebuilds the cookie jar entry from preferences, so cookies the jar supplies
                    // for the re-sent request agree with the header set here.
                    syncCookieStoreFromPrefs(host) // keep cookie store consistent
                    return@Authenticator response.request.newBuilder()
                        .header("Cookie", currentCookieOnPrefsHeader)
                        .build()
                }
            }

            // Compare-and-Renew check 2: Is preferences cookie header different from the failed cookie header?
            // In that case, the session has been renewed by another thread, so we just retry!
            if (!currentCookieOnPrefsHeader.isNullOrBlank() && currentCookieOnPrefsHeader != failedCookieHeader) {
                // A failed request that carried no Cookie header skips this branch. It falls
                // through to a real refresh even when preferences hold a different cookie.
                if (!failedCookieHeader.isNullOrBlank()) {
                    Log.i("AttendanceNetworkDiag", "[Authenticator] Session already renewed (cookie mismatch). Retrying with fresh cookie.")
                    syncCookieStoreFromPrefs(host)
                    return@Authenticator response.request.newBuilder()
                        .header("Cookie", currentCookieOnPrefsHeader)
                        .build()
                }
            }

            // Otherwise, trigger the silent refresh synchronously!
            Log.i("AttendanceNetworkDiag", "[Authenticator] Triggering synchronized silent renewal via /api/auth/refresh...")
            // Runs while holding the lock and on the thread of the failed call, so that call waits
            // for the refresh round trip.
            val success = performSynchronousTokenRefresh(refreshToken)
            if (success) {
                // Set only after success, so a failed refresh never makes later 401s skip their
                // own renewal.
                lastRenewalTimestamp = System.currentTimeMillis()
                syncCookieStoreFromPrefs(host)
                
                // Fetch the newly renewed cookie value and return authenticated request
                val newCookieHeader = sessionPrefs.getSessionCookieHeader()
                Log.i("AttendanceNetworkDiag", "[Authenticator] Silent renewal SUCCEEDED. Retrying original request: $path")
                
                // Re-sends the same request; when preferences hold no cookie header after renewal,
                // it goes without an explicit Cookie header.
                val requestBuilder = response.request.newBuilder()
                if (!newCookieHeader.isNullOrBlank()) {
                    requestBuilder.header("Cookie", newCookieHeader)
                }
                return@Authenticator requestBuilder.build()
            } else {
                Log.w("AttendanceNetworkDiag", "[Authenticator] Silent renewal failed. Returning null.")
                return@Authenticator null
            }
        }
    }

    /**
     * At level NONE this interceptor logs nothing.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Interceptor registration order is the call order described above. The 25 s connect and read
     * values are defaults that the timeout interceptor overrides on every call.
     * retryOnConnectionFailure lets OkHttp retry some connection failures itself, beneath these
     * interceptors.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .authenticator(sessionAuthenticator) // Register Authenticator
        .addInterceptor(authCookieInterceptor)
        .addInterceptor(transientRetryInterceptor)
        .addInterceptor(endpointTimeoutInterceptor)
        .addInterceptor(auditDiagnosticInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Must stay below okHttpClient: property initialisers run in declaration order, and
     * buildRetrofit reads that client.
     */
    private var retrofit: Retrofit = buildRetrofit(sessionPrefs.getBaseUrl())

    // Synchronizes executable CookieJar cookieStore with persisted string details.
    fun syncCookieStoreFromPrefs(host: String? = null) {
        val activeHost = host ?: run {
            try {
                val baseUrl = sessionPrefs.getBaseUrl()
                val strippedUrl = baseUrl.replace("https://", "").replace("http://", "")
                val parsedHost = strippedUrl.split("/").firstOrNull() ?: return
                parsedHost.split(":").firstOrNull()
            } catch (e: Exception) {
                null
            } ?: return
        }
        
        val sessionCookieName = sessionPrefs.getSessionCookieName()
        val sessionCookieValue = sessionPrefs.getSessionCookieValue()
        
        // With a persisted value the host's in-memory list becomes just that one cookie. Without
        // one the host's entry is removed, so the jar stops sending a stale session cookie.
        if (!sessionCookieValue.isNullOrBlank()) {
            try {
                val isHttps = sessionPrefs.getBaseUrl().startsWith("https")
                val cb = Cookie.Builder()
                    .name(sessionCookieName)
                    .value(sessionCookieValue)
                    .hostOnlyDomain(activeHost)
                    .path("/")
                if (isHttps) cb.secure()
                cb.httpOnly()
                
                val reconstructed = cb.build()
                // The secure flag follows the base URL's scheme, not the scheme of the request
                // that triggered the sync.
                cookieStore[activeHost] = listOf(reconstructed)
                Log.i("AttendanceNetworkDiag", "[CookieJar] Synchronized cookieStore with persistent cookie: ${reconstructed.name} for $activeHost")
            } catch (e: Exception) {
                Log.e("AttendanceNetworkDiag", "[CookieJar] Error syncing cookieStore: ${e.message}")
            }
        } else {
            cookieStore.remove(activeHost)
        }
    }

    // Helper function to count current responses chain length (to prevent recursion loops)
    private fun responseCount(response: Response): Int {
        // Counts this response plus every earlier one in its chain, redirects included. An
        // original 401 counts 1 and the first re-send's 401 counts 2. A third 401 counts 3, and
        // the authenticator's limit check then returns null, so at most two re-sends happen.
        var result = 1
        var r = response.priorResponse
        while (r != null) {
            result++
            r = r.priorResponse
        }
        return result
    }

    // Synchronous HTTP call to /api/auth/refresh; stores the renewed session cookie, refresh token and profile.
    fun performSynchronousTokenRefresh(token: String): Boolean {
        try {
            // The refresh always goes to the current base URL, whatever host the failed request
            // used.
            val baseUrl = sessionPrefs.getBaseUrl().trimEnd('/')
            val refreshUrl = "$baseUrl/api/auth/refresh"
            
            val jsonMediaType = "application/json; charset=utf-8".toMediaType()
            // The refresh token is sent twice, in the JSON body and in the X-Refresh-Token header.
            // deviceInfo falls back to "Device" when Build.MODEL is null.
            val jsonBodyObj = JsonObject().apply {
                addProperty("refreshToken", token)
                addProperty("deviceInfo", "Android Teacher App ${Build.MODEL ?: "Device"}")
            }
            val jsonBodyStr = jsonBodyObj.toString()

            val request = Request.Builder()
                .url(refreshUrl)
                .post(jsonBodyStr.toRequestBody(jsonMediaType))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Refresh-Token", token)
                .build()

            // A bare client with none of this class's interceptors, cookie jar or authenticator. A
            // 401 from the refresh endpoint therefore cannot re-enter the renewal logic, and the
            // response's cookies are parsed by hand below.
            val syncClient = OkHttpClient.Builder()
                .connectTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val response = syncClient.newCall(request).execute()
            val responseCode = response.code
            // Read before the status check so failure bodies can be logged; a missing body becomes
            // an empty string.
            val responseBodyText = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // Save the refreshed session cookie
                val cookies = response.headers("Set-Cookie")
                var refreshedHost: String? = null
                for (cookieStr in cookies) {
                    if (cookieStr.contains("RENAISSANCE_SESSION") || cookieStr.contains("JSESSIONID")) {
                        // Only the first Set-Cookie header mentioning either session name is used,
                        // and only its part before the first ";". It is split at the first "=", so
                        // "JSESSIONID=abc; Path=/; HttpOnly" is stored as name JSESSIONID, value
                        // abc.
                        val cookieHeaderPart = cookieStr.split(";").firstOrNull()?.trim() ?: cookieStr.trim()
                        val parts = cookieHeaderPart.split("=", limit = 2)
                        val cName = parts.getOrNull(0)?.trim() ?: "RENAISSANCE_SESSION"
                        val cValue = parts.getOrNull(1)?.trim() ?: ""
                        
                        sessionPrefs.saveSessionCookie(cookieHeaderPart, cName, cValue)
                        Log.i("AttendanceNetworkDiag", "[Authenticator] Saved new session cookie: $cName")
                        // Later Set-Cookie headers are ignored once a session cookie is saved.
                        break
                    }
                }
                
                try {
                    val parsedUrl = refreshUrl.toHttpUrlOrNull()
                    refreshedHost = parsedUrl?.host
                } catch (e: Exception) {}

                // Rebuilds the in-memory store for the refresh host from what was just persisted.
                if (refreshedHost != null) {
                    syncCookieStoreFromPrefs(refreshedHost)
                }

                // Refresh Token Rotation (RTR)
                try {
                    // Body parsing errors are only logged. The method still returns true, because
                    // success here means a 2xx refresh response.
                    val rootObj = JsonParser.parseString(responseBodyText).asJsonObject
                    if (rootObj.has("data") && !rootObj.get("data").isJsonNull) {
                        val dataObj = rootObj.getAsJsonObject("data")
                        
                        // Update Rotated Refresh Token
                        if (dataObj.has("refreshToken") && !dataObj.get("refreshToken").isJsonNull) {
                            // A non-blank rotated refresh token replaces the stored one, and later
                            // renewals send it.
                            val newRefreshToken = dataObj.get("refreshToken").asString
                            if (!newRefreshToken.isNullOrBlank()) {
                                sessionPrefs.saveRefreshToken(newRefreshToken)
                                Log.i("AttendanceNetworkDiag", "[Authenticator] Saved rotated refresh token.")
                            }
                        }
                        
                        // Update Teacher details if provided
                        if (dataObj.has("teacher") && !dataObj.get("teacher").isJsonNull) {
                            val tJson = dataObj.getAsJsonObject("teacher")
                            // Each profile field present and non-null in the response replaces the
                            // stored value; a missing or null field keeps the stored one, and a
                            // missing email falls back to "" when nothing is stored.
                            val tName = if (tJson.has("name") && !tJson.get("name").isJsonNull) tJson.get("name").asString else sessionPrefs.getTeacherName()
                            val tId = if (tJson.has("id") && !tJson.get("id").isJsonNull) tJson.get("id").asString else sessionPrefs.getTeacherId()
                            val tEmail = if (tJson.has("email") && !tJson.get("email").isJsonNull) tJson.get("email").asString else sessionPrefs.getTeacherEmail() ?: ""
                            // The department is taken from "departmentName" first, then
                            // "department", then the stored value.
                            val tDept = if (tJson.has("departmentName") && !tJson.get("departmentName").isJsonNull) tJson.get("departmentName").asString 
                                        else if (tJson.has("department") && !tJson.get("department").isJsonNull) tJson.get("department").asString
                                        else sessionPrefs.getDepartment()
                            
                            sessionPrefs.updateTeacherProfile(tName, tId, tEmail, tDept)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("AttendanceNetworkDiag", "[Authenticator] Error parsing refresh response body: ${e.message}")
                }

                // Returned only after a 2xx response, whether or not a cookie or rotated token was
                // found.
                return true
            } else {
                Log.w("AttendanceNetworkDiag", "[Authenticator] Refresh endpoint returned HTTP $responseCode: $responseBodyText")
                // On 403 or 401, the refresh token is definitely dead. Revoke.
                if (responseCode == 401 || responseCode == 403) {
                    // Only clear if the token hasn't been updated/rotated by another thread in the meantime!
                    // If sessionPrefs.getRefreshToken() != token, another thread already rotated and saved a new valid token!
                    if (sessionPrefs.getRefreshToken() == token) {
                        // Clearing happens only if the stored token is still the one that was just
                        // rejected. If another thread rotated it in the meantime, the newer
                        // credentials are kept.
                        Log.e("AttendanceNetworkDiag", "[Authenticator] Refresh token is genuinely invalid or revoked. Clearing credentials.")
                        cookieStore.clear()
                        sessionPrefs.clearSession()
                    } else {
                        Log.w("AttendanceNetworkDiag", "[Authenticator] Refresh token was already rotated by another thread. Not clearing credentials.")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AttendanceNetworkDiag", "[Authenticator] Network exception during refresh: ${e.message}")
        }
        // Reached on any non-2xx response and on any exception, including network failures before
        // a response arrives.
        return false
    }

    // Silent renewal on the IO dispatcher.
    // Uses synchronized renewal lock to prevent concurrent renewal storms.
    suspend fun silentRenewSession(): Boolean = withContext(Dispatchers.IO) {
        // Runs the blocking refresh on the IO dispatcher under the same lock as the authenticator,
        // so a proactive renewal and a 401-driven one never overlap. It returns false with no
        // network call only when no refresh token is stored.
        synchronized(sessionRenewalLock) {
            val refreshToken = sessionPrefs.getRefreshToken() ?: return@synchronized false
            val success = performSynchronousTokenRefresh(refreshToken)
            if (success) {
                lastRenewalTimestamp = System.currentTimeMillis()
            }
            success
        }
    }

    // ─── Retrofit Setup ───────────────────────────────────────────────────────
    private fun buildRetrofit(baseUrl: String): Retrofit {
        val finalUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(finalUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun updateBaseUrl(newUrl: String) {
        // The new URL is persisted first, so the refresh call and host parsing, which read
        // preferences, use it. The OkHttp client, its cookie store and its interceptors are reused
        // by the rebuilt Retrofit.
        sessionPrefs.setBaseUrl(newUrl)
        retrofit = buildRetrofit(newUrl)
    }

    fun clearSessionCookies() {
        cookieStore.clear()
        sessionPrefs.clearSession()
        // Resetting the timestamp stops a renewal from the cleared session from letting later 401s
        // reuse its cookie.
        lastRenewalTimestamp = 0L
        Log.i("AttendanceNetworkDiag", "[ApiClient] Session cookies and preferences cleared.")
    }

    fun restoreSession() {
        try {
            // Derives the host the same way as syncCookieStoreFromPrefs, then reloads the
            // persisted session cookie into the in-memory store, for example after the process
            // restarts. Parse failures leave the store unchanged.
            val baseUrl = sessionPrefs.getBaseUrl()
            val activeHost = baseUrl.replace("https://", "").replace("http://", "")
                .split("/").firstOrNull()?.split(":")?.firstOrNull()
            if (activeHost != null) {
                syncCookieStoreFromPrefs(activeHost)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ─── API Accessors ────────────────────────────────────────────────────────
    val authApi: AuthApi get() = retrofit.create(AuthApi::class.java)
    /**
     * Like every accessor in this group, each read creates a new proxy from whichever Retrofit is
     * current. Callers that keep an earlier proxy keep the base URL it was built with.
     */
    val teacherApi: TeacherApi get() = retrofit.create(TeacherApi::class.java)
    val sessionApi: SessionApi get() = retrofit.create(SessionApi::class.java)
    val timetableApi: TimetableApi get() = retrofit.create(TimetableApi::class.java)
    val appVersionApi: AppVersionApi get() = retrofit.create(AppVersionApi::class.java)
    val reportApi: ReportApi get() = retrofit.create(ReportApi::class.java)
}
