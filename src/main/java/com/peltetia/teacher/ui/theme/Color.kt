/*
 * Holds the app's fixed colour tokens as Compose Color values in 0xAARRGGBB form, grouped for the
 * dark scheme, the light scheme, shared accents and text; the theme's dark and light colour
 * schemes take their roles from these constants.
 */
package com.peltetia.teacher.ui.theme

import androidx.compose.ui.graphics.Color

// ──────── Dark Theme (Primary) ────────
val PrimaryIndigo       = Color(0xFF4F46E5)
/**
 * Primary and secondary tokens, with their containers, are shared by the dark and light schemes.
 */
val PrimaryIndigoContainer = Color(0xFF312E81)
val PrimaryIndigoLight  = Color(0xFFC7D2FE)
val SecondaryViolet     = Color(0xFF7C3AED)
val SecondaryVioletContainer = Color(0xFF4C1D95)

val DarkBackground      = Color(0xFF0B0F19)
val DarkSurface         = Color(0xFF111827)
val DarkSurfaceCard     = Color(0xFF1E293B)
val DarkBorder          = Color(0xFF334155)

// ──────── Light Theme ────────
val LightBackground     = Color(0xFFF8FAFC)
val LightSurface        = Color(0xFFFFFFFF)
val LightSurfaceCard    = Color(0xFFF1F5F9)
val LightBorder         = Color(0xFFE2E8F0)

// ──────── Shared Accent Tokens ────────
val AccentGreen         = Color(0xFF10B981)
val AccentRed           = Color(0xFFEF4444)
val AccentAmber         = Color(0xFFF59E0B)
val AccentCyan          = Color(0xFF06B6D4)
val AccentTeal          = Color(0xFF14B8A6)

// ──────── Text ────────
val TextPrimaryDark     = Color(0xFFF8FAFC)
val TextSecondaryDark   = Color(0xFF94A3B8)
val TextMutedDark       = Color(0xFF64748B)
/**
 * Light-scheme text on background and surface; the light scheme keeps TextPrimaryDark for text on
 * primary and secondary, since those colours are the same in both schemes.
 */
val TextPrimaryLight    = Color(0xFF0F172A)
val TextSecondaryLight  = Color(0xFF475569)
