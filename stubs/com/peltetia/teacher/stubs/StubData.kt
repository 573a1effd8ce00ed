// Stand-in for the college's attendance server (not part of the app): the seed data it loads from stub-data.json.
package com.peltetia.teacher.stubs

import com.google.gson.Gson
import java.io.File

class StubTeacher(
    val id: String, val username: String, val password: String, val name: String, val email: String,
    val employeeId: String, val phone: String, val departmentId: String, val department: String, val departmentCode: String
)
class StubPoint(val latitude: Double, val longitude: Double)
class StubClass(val id: String, val name: String, val semester: Int, val section: String, val academicYear: String, val mentor: String?)
class StubSubject(val id: String, val code: String, val name: String, val semester: Int, val credits: Int)
class StubStudent(val id: String, val usn: String, val name: String, val email: String, val classId: String)
class StubSlot(
    val day: String, val period: Int, val start: String, val end: String,
    val classId: String, val subjectId: String, val room: String
)
class StubSeedSession(
    val id: String, val code: String, val classId: String, val subjectId: String,
    val start: String, val minutes: Int, val present: List<String>
)
class StubData(
    val teacher: StubTeacher, val campus: StubPoint, val classes: List<StubClass>, val subjects: List<StubSubject>,
    val students: List<StubStudent>, val timetable: List<StubSlot>, val sessions: List<StubSeedSession>
) {
    companion object {
        fun load(file: File): StubData = file.reader().use { Gson().fromJson(it, StubData::class.java) }
    }
}
