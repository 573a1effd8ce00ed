package com.peltetia.teacher.ui.screens.timetable
