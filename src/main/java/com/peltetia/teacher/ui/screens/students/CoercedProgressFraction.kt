package com.peltetia.teacher.ui.screens.students

// Turns a percentage into a progress fraction clamped to 0..1.
internal class CoercedProgressFraction(private val pct: Double) : Function0<Float> {
    /**
     * Example: 87.5 gives 0.875; 120 gives 1, negatives give 0.
     */
    override fun invoke(): Float = (pct / 100.0).toFloat().coerceIn(0f, 1f)
}
