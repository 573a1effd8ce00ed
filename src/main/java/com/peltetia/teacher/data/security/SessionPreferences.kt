/*
 * Keeps the teacher's login session, profile fields and server base URL in one private
 * SharedPreferences file, reached through a lazily created shared instance. Building an instance
 * first runs a one-time migration that copies an older session from a plain fallback file or an
 * EncryptedSharedPreferences file, but only when the current file has no usable cookie value. The
 * save methods split a raw cookie into name, value and header, and write with commit while holding
 * the instance lock. The getters read the file directly, and isLoggedIn combines the stored flag
 * with the stored credentials.
 */
package com.peltetia.teacher.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionPreferences private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Runs inside the private constructor, which both constructors go through, so an instance sees
     * migrated data as soon as it exists.
     */
    init {
        migrateLegacySessionIfNeeded()
    }

    // Public construction also registers this object as the shared instance if none exists yet.
    constructor(context: Context, dummy: Boolean = false) : this(context) {
        synchronized(SessionPreferences::class.java) {
            if (instance == null) {
                instance = this
            }
        }
    }

    /**
     * Tries the plain fallback file first and the encrypted file only if the fallback yields
     * nothing. Each source sits in its own try block, so a failure in one does not stop the other
     * from being checked.
     */
    private fun migrateLegacySessionIfNeeded() {
        // A non-blank cookie value already in the current file means a session exists, and
        // migrating would overwrite it.
        if (prefs.contains(KEY_SESSION_COOKIE_VALUE) && !prefs.getString(KEY_SESSION_COOKIE_VALUE, null).isNullOrBlank()) {
            return
        }

        try {
            val fallbackPrefs = appContext.getSharedPreferences(LEGACY_FALLBACK_PREFS, Context.MODE_PRIVATE)
            // The split value key is checked first, then the whole-header key, so a file that only
            // ever stored the header still counts as a session.
            val legacyValue = fallbackPrefs.getString(KEY_SESSION_COOKIE_VALUE, null) ?: fallbackPrefs.getString(KEY_SESSION_COOKIE, null)
            if (!legacyValue.isNullOrBlank()) {
                Log.i(TAG, "Migrating session from legacy fallback preferences...")
                // Returning here means the encrypted file is not opened at all once the fallback
                // has supplied the session.
                copyPrefs(fallbackPrefs, prefs)
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Legacy fallback migration check failed: ${e.message}")
        }

        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val encryptedPrefs = EncryptedSharedPreferences.create(
                appContext,
                LEGACY_ENCRYPTED_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            val legacyValue = encryptedPrefs.getString(KEY_SESSION_COOKIE_VALUE, null) ?: encryptedPrefs.getString(KEY_SESSION_COOKIE, null)
            if (!legacyValue.isNullOrBlank()) {
                Log.i(TAG, "Migrating session from legacy EncryptedSharedPreferences...")
                copyPrefs(encryptedPrefs, prefs)
            }
        } catch (e: Exception) {
            // Any exception, such as an unreadable keystore entry, is only logged, so construction
            // still completes with whatever the current file holds.
            Log.w(TAG, "Legacy encrypted preferences not readable or uninitialized: ${e.message}")
        }
    }

    /**
     * Copies every entry whose value is a String, Boolean, Int, Long or Float, overwriting the
     * same keys in dst. Entries of any other type, such as string sets, are skipped.
     */
    private fun copyPrefs(src: SharedPreferences, dst: SharedPreferences) {
        val editor = dst.edit()
        src.all.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
            }
        }
        // commit writes before returning, so migration is finished when construction completes. The
        // legacy store is then emptied, so a later logout is not undone by migrating it again.
        if (editor.commit()) src.edit().clear().commit()
    }

    /**
     * Keeps only the text before the first semicolon, then splits it at the first equals sign. For
     * example, "S=ab==; Path=/" gives name "S", value "ab==" and header "S=ab==". A bare "abc"
     * gives name "abc" and an empty value.
     */
    private fun parseCookieTokens(rawCookie: String): Triple<String, String, String> {
        val firstPart = rawCookie.split(";").firstOrNull()?.trim() ?: rawCookie.trim()
        val split = firstPart.split("=", limit = 2)
        val name = if (split.isNotEmpty()) split[0].trim() else "RENAISSANCE_SESSION"
        val value = if (split.size > 1) split[1].trim() else ""
        val header = "$name=$value"
        return Triple(name, value, header)
    }

    @Synchronized
    fun saveSession(cookie: String, name: String, teacherId: String?, email: String, department: String?, refreshToken: String? = null) {
        val (cookieName, cookieValue, cookieHeader) = parseCookieTokens(cookie)

        // putString with a null value removes the key, so a null teacherId or department erases a
        // previously stored one.
        prefs.edit()
            .putString(KEY_SESSION_COOKIE, cookieHeader)
            .putString(KEY_SESSION_COOKIE_NAME, cookieName)
            .putString(KEY_SESSION_COOKIE_VALUE, cookieValue)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_TEACHER_NAME, name)
            .putString(KEY_TEACHER_ID, teacherId)
            .putString(KEY_TEACHER_EMAIL, email)
            .putString(KEY_DEPARTMENT, department)
            .apply {
                // This apply is Kotlin's scope function on the editor, not Editor.apply, so the
                // write still goes through the commit below. A null or blank refreshToken leaves
                // any stored token unchanged.
                if (!refreshToken.isNullOrBlank()) {
                    putString(KEY_REFRESH_TOKEN, refreshToken)
                }
            }
            .commit()

        // Logs only the cookie value length and whether a refresh token is present, never the
        // secrets themselves.
        Log.i(TAG, "[Session Saved] Cookie: $cookieName (len=${cookieValue.length}), HasRefresh: ${!refreshToken.isNullOrBlank()}, Teacher: $name ($email)")
    }

    @Synchronized
    fun saveRefreshToken(token: String) {
        // Does not touch the login flag, so a stored token alone does not make isLoggedIn true.
        prefs.edit()
            .putString(KEY_REFRESH_TOKEN, token)
            .commit()
        Log.i(TAG, "[Refresh Token Saved] len=${token.length}")
    }

    fun getRefreshToken(): String? {
        return prefs.getString(KEY_REFRESH_TOKEN, null)
    }

    @Synchronized
    fun saveSessionCookie(rawCookie: String, name: String? = null, value: String? = null) {
        // The explicit name and value are used only when both are given; otherwise rawCookie is
        // parsed.
        val (cookieName, cookieValue, cookieHeader) = if (name != null && value != null) {
            Triple(name, value, "$name=$value")
        } else {
            parseCookieTokens(rawCookie)
        }

        // Leaves the profile fields and the refresh token as they are.
        prefs.edit()
            .putString(KEY_SESSION_COOKIE, cookieHeader)
            .putString(KEY_SESSION_COOKIE_NAME, cookieName)
            .putString(KEY_SESSION_COOKIE_VALUE, cookieValue)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .commit()

        Log.i(TAG, "[Session Cookie Saved] Cookie: $cookieName (len=${cookieValue.length})")
    }

    @Synchronized
    fun updateTeacherProfile(
        name: String,
        teacherId: String?,
        email: String,
        department: String?
    ) {
        prefs.edit()
            .putString(KEY_TEACHER_NAME, name)
            .putString(KEY_TEACHER_ID, teacherId)
            .putString(KEY_TEACHER_EMAIL, email)
            .putString(KEY_DEPARTMENT, department)
            .commit()
    }

    fun getSessionCookie(): String? {
        return prefs.getString(KEY_SESSION_COOKIE, null)
    }

    fun getSessionCookieName(): String {
        return prefs.getString(KEY_SESSION_COOKIE_NAME, "RENAISSANCE_SESSION") ?: "RENAISSANCE_SESSION"
    }

    fun getSessionCookieValue(): String? {
        return prefs.getString(KEY_SESSION_COOKIE_VALUE, null)
    }

    /**
     * Rebuilt from the stored name and value rather than from the stored header, and null whenever
     * the value key is missing.
     */
    fun getSessionCookieHeader(): String? {
        val value = getSessionCookieValue() ?: return null
        return "${getSessionCookieName()}=$value"
    }

    /**
     * Both conditions must hold. A true flag with an empty cookie value (as after saving "abc")
     * and no refresh token gives false. A cleared session gives false because its flag is false.
     */
    fun isLoggedIn(): Boolean {
        val loggedInFlag = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val hasSessionCookie = !getSessionCookieValue().isNullOrBlank()
        val hasRefreshToken = !getRefreshToken().isNullOrBlank()
        return loggedInFlag && (hasSessionCookie || hasRefreshToken)
    }

    fun getTeacherName(): String {
        return prefs.getString(KEY_TEACHER_NAME, "Faculty") ?: "Faculty"
    }

    fun getTeacherId(): String? {
        return prefs.getString(KEY_TEACHER_ID, null)
    }

    fun getTeacherEmail(): String? {
        return prefs.getString(KEY_TEACHER_EMAIL, null)
    }

    fun getDepartment(): String {
        return prefs.getString(KEY_DEPARTMENT, "Department") ?: "Department"
    }

    fun getBaseUrl(): String {
        return prefs.getString(KEY_CUSTOM_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
    }

    @Synchronized
    fun setBaseUrl(url: String) {
        val cleanedUrl = if (!url.endsWith("/")) "$url/" else url
        prefs.edit()
            .putString(KEY_CUSTOM_BASE_URL, cleanedUrl)
            .commit()
    }

    @Synchronized
    fun clearSession() {
        // The login flag is written as false rather than removed. The base URL key is kept, so a
        // custom server survives logout.
        prefs.edit()
            .remove(KEY_SESSION_COOKIE)
            .remove(KEY_SESSION_COOKIE_NAME)
            .remove(KEY_SESSION_COOKIE_VALUE)
            .remove(KEY_REFRESH_TOKEN)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .remove(KEY_TEACHER_NAME)
            .remove(KEY_TEACHER_ID)
            .remove(KEY_TEACHER_EMAIL)
            .remove(KEY_DEPARTMENT)
            .commit()
        Log.i(TAG, "[Session Cleared] User logged out.")
    }

    companion object {
        private const val TAG = "SessionPreferences"
        private const val PREFS_NAME = "renaissance_teacher_session"
        private const val LEGACY_FALLBACK_PREFS = "renaissance_secure_prefs_fallback"
        private const val LEGACY_ENCRYPTED_PREFS = "renaissance_secure_prefs"

        private const val KEY_SESSION_COOKIE = "session_cookie"
        private const val KEY_SESSION_COOKIE_NAME = "session_cookie_name"
        private const val KEY_SESSION_COOKIE_VALUE = "session_cookie_value"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_TEACHER_NAME = "teacher_name"
        private const val KEY_TEACHER_ID = "teacher_id"
        private const val KEY_TEACHER_EMAIL = "teacher_email"
        private const val KEY_DEPARTMENT = "teacher_department"
        private const val KEY_CUSTOM_BASE_URL = "custom_base_url"

        const val DEFAULT_BASE_URL = "https://api.example/"

        /**
         * Volatile so a thread that reads it outside the lock sees an instance that is fully
         * constructed.
         */
        @Volatile
        private var instance: SessionPreferences? = null

        @JvmStatic
        fun getInstance(context: Context): SessionPreferences {
            // Checks the field again inside the lock so two threads racing here build only one
            // instance. The one-argument call resolves to the private constructor, which is why
            // the field is assigned here.
            return instance ?: synchronized(this) {
                instance ?: SessionPreferences(context).also { instance = it }
            }
        }
    }
}
