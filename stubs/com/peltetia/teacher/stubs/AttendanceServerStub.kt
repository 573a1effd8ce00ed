// Stand-in for the college's attendance server (not part of the app): a loopback HTTP server speaking the app's API.
package com.peltetia.teacher.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.AppVersionInfo
import com.peltetia.teacher.data.model.AttendanceRecordItem
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.CreateSessionRequest
import com.peltetia.teacher.data.model.DateWiseRecordItem
import com.peltetia.teacher.data.model.LoginResponse
import com.peltetia.teacher.data.model.RefreshTokenResponse
import com.peltetia.teacher.data.model.StudentClassDetail
import com.peltetia.teacher.data.model.StudentHistoryRecordItem
import com.peltetia.teacher.data.model.StudentItem
import com.peltetia.teacher.data.model.StudentProfileItem
import com.peltetia.teacher.data.model.SubjectAttendanceItem
import com.peltetia.teacher.data.model.SubjectItem
import com.peltetia.teacher.data.model.TeacherLoginData
import com.peltetia.teacher.data.model.TeacherProfile
import com.peltetia.teacher.data.model.TimetableItem
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AttendanceServerStub(dataFile: File = File("stubs/stub-data.json")) {
    private class Record(val id: String, val student: StubStudent, val at: LocalDateTime, val distance: Double, val rssi: Int?)
    private class Session(
        val id: String, val code: String, val classId: String, val subjectId: String, val latitude: Double, val longitude: Double,
        val ble: Boolean, val beacon: String?, val rssi: Int, val start: LocalDateTime, var end: LocalDateTime, var status: String
    ) {
        val records = LinkedHashMap<String, Record>()
    }

    private val data = StubData.load(dataFile)
    private val teacher = data.teacher
    private val classes = data.classes.associateBy { it.id }
    private val subjects = data.subjects.associateBy { it.id }
    private val students = data.students.associateBy { it.id }
    private val sessions = LinkedHashMap<String, Session>()
    private val cookies = HashSet<String>()
    private val refreshTokens = HashSet<String>()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val timetable = data.timetable.mapIndexed { i, t ->
        val c = classes.getValue(t.classId)
        val s = subjects.getValue(t.subjectId)
        TimetableItem(
            "TT-${i + 1}", c.id, c.name, c.section, c.semester, s.id, s.name, s.code, teacher.id, teacher.name, t.day,
            DayOfWeek.valueOf(t.day).getDisplayName(TextStyle.FULL, Locale.ENGLISH), t.period, t.start, t.end,
            roomNumber = t.room, status = ACTIVE
        )
    }

    val server = MockWebServer()
    @Volatile var versionCode = 9
    @Volatile var versionName = "1.4.0"
    @Volatile var minVersionCode = 5
    @Volatile var releaseNotes: String? = "Bluetooth-verified attendance and faster report exports."
    @Volatile var publishedAt: String = ISO.format(now())
    @Volatile var apk: ByteArray = defaultApk()

    init {
        for (seed in data.sessions) {
            val start = LocalDateTime.parse(seed.start)
            val s = Session(
                seed.id, seed.code, seed.classId, seed.subjectId, data.campus.latitude, data.campus.longitude,
                false, null, DEFAULT_RSSI, start, start.plusMinutes(seed.minutes.toLong()), COMPLETED
            )
            seed.present.forEachIndexed { i, usn -> mark(s, studentByUsn(usn), start.plusMinutes(1L + i), 4.0 + 3 * i) }
            sessions[s.id] = s
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { handle(request) }
        }
    }

    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    fun markPresent(sessionId: String, usn: String, distanceMeters: Double = 8.0): Boolean = synchronized(lock) {
        expireOverdue()
        val s = requireNotNull(sessions[sessionId]) { "Unknown session $sessionId" }
        val student = studentByUsn(usn)
        require(student.classId == s.classId) { "$usn is not enrolled in ${s.classId}" }
        check(s.status == ACTIVE) { "Session $sessionId is not active" }
        if (student.id in s.records) false else true.also { mark(s, student, now(), distanceMeters) }
    }

    fun expireSessionCookies() = synchronized(lock) { cookies.clear() }

    fun isRefreshTokenLive(token: String): Boolean = synchronized(lock) { token in refreshTokens }

    fun setAppVersion(code: Int, name: String) {
        versionCode = code
        versionName = name
    }

    private fun handle(r: RecordedRequest): MockResponse = try {
        route(r)
    } catch (e: Exception) {
        fail(400, e.message ?: "Bad request")
    }

    private fun route(r: RecordedRequest): MockResponse {
        expireOverdue()
        val url = r.requestUrl!!
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        var id = ""
        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.split("/")
            if (r.method != method || parts.size != seg.size) return false
            parts.forEachIndexed { i, p -> if (p == "{id}") id = seg[i] else if (p != seg[i]) return false }
            return true
        }
        when {
            at("GET", "api/public/app/version") -> return json(
                AppVersionInfo(
                    versionCode, versionName, minVersionCode, "/api/public/app/download", releaseNotes,
                    MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
                    apk.size.toLong(), publishedAt
                )
            )
            at("GET", "api/public/app/download") -> return MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setHeader("Content-Disposition", "attachment; filename=\"renaissance-teacher.apk\"")
                .setBody(Buffer().write(apk))
            at("POST", "api/auth/login") -> return login(r.jsonBody())
            at("POST", "api/auth/refresh") -> return refresh(r.jsonBody()?.str("refreshToken") ?: r.getHeader("X-Refresh-Token"))
            at("POST", "api/auth/logout") -> {
                r.jsonBody()?.str("refreshToken")?.let { refreshTokens -= it }
                r.sessionCookie()?.let { cookies -= it }
                return ok(null, "Logged out successfully")
            }
            at("GET", "api/auth/status") -> return if (r.authenticated()) json(loginResponse("Authenticated", null))
            else json(LoginResponse(false, "Not authenticated", TeacherLoginData(authenticated = false)), 401)
        }
        if (!r.authenticated()) return fail(401, "Authentication required")
        return when {
            at("GET", "api/teacher/profile") -> ok(profile())
            at("GET", "api/teacher/classes") -> ok(data.classes.map {
                ClassItem(
                    it.id, teacher.departmentId, teacher.department, teacher.departmentCode, it.semester, it.section,
                    it.name, it.academicYear, data.students.count { s -> s.classId == it.id }
                )
            })
            at("GET", "api/teacher/subjects") -> ok(data.subjects.map {
                SubjectItem(it.id, it.code, it.name, teacher.departmentId, teacher.department, it.semester, it.credits)
            })
            at("GET", "api/teacher/students") -> ok(data.students.filter {
                url.q("classId").admits(it.classId) &&
                    url.q("keyword")?.let { k -> it.name.contains(k, true) || it.usn.contains(k, true) } != false
            }.map(::studentItem))
            at("POST", "api/sessions/start") -> startSession(gson.fromJson(r.body.readUtf8(), CreateSessionRequest::class.java))
            at("POST", "api/sessions/{id}/end") -> sessions[id]?.let { s ->
                if (s.status == ACTIVE) {
                    s.status = COMPLETED
                    s.end = now()
                }
                ok(item(s), "Attendance session ended")
            } ?: notFound("Session")
            at("GET", "api/sessions/my-sessions") -> ok(sessions.values.sortedByDescending { it.start }.map(::item))
            at("GET", "api/sessions/active") ->
                ok(sessions.values.filter { it.status == ACTIVE }.sortedByDescending { it.start }.map(::item))
            at("GET", "api/sessions/{id}") -> sessions[id]?.let { ok(item(it)) } ?: notFound("Session")
            at("GET", "api/attendance/session/{id}/records") ->
                sessions[id]?.let { s -> ok(s.records.values.map { record(s, it) }) } ?: notFound("Session")
            at("GET", "api/timetable/my-schedule") -> ok(timetable)
            at("GET", "api/reports/attendance-summary") -> ok(summary(url))
            at("GET", "api/reports/student-profile/{id}") -> students[id]?.let { ok(studentProfile(it, url)) } ?: notFound("Student")
            at("GET", "api/reports/datewise") -> ok(dateWise(url))
            at("GET", "api/reports/export/summary-csv") -> csv(
                "attendance-summary.csv",
                "USN,Student Name,Department,Semester,Section,Subject,Total Classes,Attended,Absent,Percentage",
                summary(url).map {
                    listOf(it.usn, it.studentName, it.department, it.semester, it.section, it.subject,
                        it.totalClasses, it.attended, it.absent, it.percentage)
                }
            )
            at("GET", "api/reports/export/datewise-csv") -> csv(
                "attendance-datewise.csv",
                "Date,Session Code,USN,Student Name,Class,Section,Subject Code,Subject Name,Status,Marked Time,Distance (m)",
                dateWise(url).map {
                    listOf(it.date, it.sessionCode, it.usn, it.studentName, it.className, it.section, it.subjectCode,
                        it.subjectName, it.status, it.markedTime, it.distanceFromTeacher)
                }
            )
            at("GET", "api/reports/export/student-csv/{id}") -> students[id]?.let { st ->
                csv(
                    "attendance-${st.usn}.csv",
                    "Date,Time,Session Code,Subject Code,Subject Name,Status,Marked Time,Distance (m)",
                    studentProfile(st, url).attendanceHistory.map {
                        listOf(it.sessionDate, it.sessionTime, it.sessionCode, it.subjectCode, it.subjectName,
                            it.status, it.markedTime, it.distanceFromTeacher)
                    }
                )
            } ?: notFound("Student")
            else -> fail(404, "No endpoint ${r.method} ${url.encodedPath}")
        }
    }

    private fun login(body: JsonObject?): MockResponse {
        val username = body?.str("username")
        val password = body?.str("password")
        if (username != teacher.username || password != teacher.password) {
            return json(LoginResponse(false, "Invalid username or password"), 401)
        }
        return json(loginResponse("Login successful", issueRefreshToken())).withNewCookie()
    }

    private fun refresh(token: String?): MockResponse {
        if (token == null || !refreshTokens.remove(token)) return fail(401, "Refresh token is invalid or revoked")
        return ok(RefreshTokenResponse(issueRefreshToken(), profile(), REFRESH_TTL), "Session refreshed").withNewCookie()
    }

    private fun loginResponse(message: String, refreshToken: String?) = LoginResponse(
        true, message, TeacherLoginData(message, profile(), true, refreshToken, SESSION_TIMEOUT),
        teacher.username, "TEACHER", teacher.name, teacher.id, teacher.department, refreshToken, SESSION_TIMEOUT
    )

    private fun startSession(req: CreateSessionRequest): MockResponse {
        val c = classes[req.classId]
        val subject = subjects[req.subjectId]
        if (c == null || subject == null) return fail(400, "Unknown class or subject")
        val start = now()
        val ble = req.enableBluetoothVerification
        val s = Session(
            UUID.randomUUID().toString(), newCode(), c.id, subject.id, req.latitude, req.longitude,
            ble, if (ble) UUID.randomUUID().toString() else null, req.bleRssiThreshold.takeIf { it < 0 } ?: DEFAULT_RSSI,
            start, start.plusMinutes((req.durationMinutes.takeIf { it > 0 } ?: 15).toLong()), ACTIVE
        )
        sessions[s.id] = s
        return ok(item(s), "Attendance session started")
    }

    private fun summary(url: HttpUrl): List<AttendanceSummaryItem> {
        val held = sessionsFor(url)
        val subject = url.q("subjectId")?.let { subjects[it] }
        val taught = subject?.let { sj -> data.timetable.filter { it.subjectId == sj.id }.map { it.classId } + held.map { it.classId } }
        return data.students.filter { url.q("classId").admits(it.classId) && taught?.contains(it.classId) != false }.map { st ->
            val c = classes.getValue(st.classId)
            val mine = held.filter { it.classId == st.classId }
            val present = mine.count { st.id in it.records }.toLong()
            AttendanceSummaryItem(
                st.id, st.usn, st.name, teacher.department, c.semester, c.section, subject?.name,
                mine.size.toLong(), present, mine.size - present, percent(present, mine.size)
            )
        }
    }

    private fun studentProfile(st: StubStudent, url: HttpUrl): StudentProfileItem {
        val c = classes.getValue(st.classId)
        val held = sessionsFor(url).filter { it.classId == st.classId }
        val present = held.count { st.id in it.records }.toLong()
        val subject = url.q("subjectId")?.let { subjects[it] }
        return StudentProfileItem(
            st.id, st.usn, st.name, email = st.email, department = teacher.department, semester = c.semester,
            section = c.section, totalConducted = held.size.toLong(), totalPresent = present,
            totalAbsent = held.size - present, overallPercentage = percent(present, held.size),
            attendanceHistory = held.map { s ->
                val r = s.records[st.id]
                val x = subjects.getValue(s.subjectId)
                StudentHistoryRecordItem(
                    s.id, s.code, x.code, x.name, DATE.format(s.start), HM.format(s.start),
                    status(r), r?.at?.let(HMS::format), r?.distance?.let(::meters)
                )
            },
            subjectWiseAttendance = held.groupBy { it.subjectId }.map { (id, list) ->
                val x = subjects.getValue(id)
                val p = list.count { st.id in it.records }.toLong()
                SubjectAttendanceItem(id, x.code, x.name, list.size.toLong(), p, list.size - p, percent(p, list.size))
            },
            filteredSubjectId = subject?.id, filteredSubjectName = subject?.name, filteredSubjectCode = subject?.code,
            filteredClass = url.q("classId")?.let { classes[it] }?.let { StudentClassDetail(it.name, it.semester, it.mentor) },
            classDetails = listOf(StudentClassDetail(c.name, c.semester, c.mentor))
        )
    }

    private fun dateWise(url: HttpUrl): List<DateWiseRecordItem> = sessionsFor(url).flatMap { s ->
        val c = classes.getValue(s.classId)
        val x = subjects.getValue(s.subjectId)
        data.students.filter { it.classId == s.classId }.map { st ->
            val r = s.records[st.id]
            DateWiseRecordItem(
                DATE.format(s.start), s.id, s.code, st.id, st.name, st.usn, st.usn, c.name, c.section, x.code, x.name,
                status(r), r?.at?.let(HMS::format), r?.distance?.let(::meters)
            )
        }
    }

    private fun sessionsFor(url: HttpUrl): List<Session> {
        val from = url.q("startDate")?.let { LocalDate.parse(it) }
        val to = url.q("endDate")?.let { LocalDate.parse(it) }
        return sessions.values.filter {
            val day = it.start.toLocalDate()
            url.q("classId").admits(it.classId) && url.q("subjectId").admits(it.subjectId) &&
                (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
        }.sortedByDescending { it.start }
    }

    private fun item(s: Session): AttendanceSessionItem {
        val c = classes.getValue(s.classId)
        val x = subjects.getValue(s.subjectId)
        return AttendanceSessionItem(
            s.id, s.code, teacher.id, teacher.name, c.id, c.name, teacher.department, c.semester, c.section,
            x.id, x.name, x.code, s.latitude, s.longitude, GEOFENCE, s.ble, s.beacon, s.rssi,
            ISO.format(s.start), ISO.format(s.end), s.status, s.records.size.toLong(),
            data.students.count { it.classId == c.id }.toLong(), "/attend/${s.code}"
        )
    }

    private fun record(s: Session, r: Record) = AttendanceRecordItem(
        r.id, r.student.name, r.student.usn, PRESENT, s.latitude + r.distance / 111_320.0, s.longitude,
        r.distance, s.ble, r.rssi, ISO.format(r.at)
    )

    private fun studentItem(st: StubStudent): StudentItem {
        val c = classes.getValue(st.classId)
        return StudentItem(
            st.id, st.usn, st.name, st.email, teacher.departmentId, teacher.departmentCode, teacher.department,
            c.id, c.name, c.semester, c.section, ACTIVE
        )
    }

    private fun profile() = TeacherProfile(
        teacher.id, teacher.name, teacher.email, teacher.employeeId, teacher.department,
        teacher.department, teacher.departmentCode, teacher.phone
    )

    private fun mark(s: Session, st: StubStudent, at: LocalDateTime, distance: Double) {
        s.records[st.id] = Record(UUID.randomUUID().toString(), st, at, distance, if (s.ble) s.rssi + 15 else null)
    }

    private fun expireOverdue() {
        val t = now()
        sessions.values.filter { it.status == ACTIVE && !it.end.isAfter(t) }.forEach { it.status = COMPLETED }
    }

    private fun studentByUsn(usn: String) = requireNotNull(data.students.firstOrNull { it.usn == usn }) { "Unknown student $usn" }
    private fun newCode(): String = generateSequence { (1..6).map { CODE_CHARS.random() }.joinToString("") }
        .first { code -> sessions.values.none { it.code == code } }
    private fun issueRefreshToken() = token().also { refreshTokens += it }
    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    private fun MockResponse.withNewCookie() = setHeader("Set-Cookie", "$COOKIE=${token().also { cookies += it }}; Path=/; HttpOnly")
    private fun RecordedRequest.sessionCookie() = getHeader("Cookie")?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
    private fun RecordedRequest.authenticated() = sessionCookie()?.let { it in cookies } == true
    private fun RecordedRequest.jsonBody() = runCatching { JsonParser.parseString(body.readUtf8()).asJsonObject }.getOrNull()
    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun HttpUrl.q(name: String) = queryParameter(name)?.takeIf { it.isNotBlank() }
    private fun String?.admits(value: String) = this == null || this == value
    private fun status(r: Record?) = if (r != null) PRESENT else "ABSENT"
    private fun meters(d: Double) = String.format(Locale.ROOT, "%.1f", d)
    private fun percent(present: Long, total: Int) = if (total == 0) 0.0 else Math.round(present * 10_000.0 / total) / 100.0
    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=UTF-8").setBody(gson.toJson(body))
    private fun ok(data: Any?, message: String = "Success") = json(ApiResponse(true, message, data))
    private fun fail(code: Int, message: String) = json(ApiResponse(false, message, null), code)
    private fun notFound(what: String) = fail(404, "$what not found")
    private fun csv(fileName: String, header: String, rows: List<List<Any?>>) = MockResponse()
        .setHeader("Content-Type", "text/csv; charset=UTF-8")
        .setHeader("Content-Disposition", "attachment; filename=\"$fileName\"")
        .setBody((listOf(header) + rows.map { row -> row.joinToString(",") { cell(it) } }).joinToString("\n", postfix = "\n"))
    private fun cell(v: Any?): String {
        val s = v?.toString() ?: ""
        return if (s.any { it in ",\"\n" }) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    private companion object {
        const val COOKIE = "RENAISSANCE_SESSION"
        const val ACTIVE = "ACTIVE"
        const val COMPLETED = "COMPLETED"
        const val PRESENT = "PRESENT"
        const val SESSION_TIMEOUT = 1800L
        const val REFRESH_TTL = 604_800L
        const val DEFAULT_RSSI = -75
        const val GEOFENCE = 40.0
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        val DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
        val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val HMS: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

        fun now(): LocalDateTime = LocalDateTime.now().withNano(0)

        fun defaultApk(): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"com.peltetia.teacher\" android:versionCode=\"9\"/>".toByteArray())
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write(Random(20240601).nextBytes(1_200_000))
            }
        }.toByteArray()
    }
}
