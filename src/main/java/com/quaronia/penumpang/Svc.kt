package com.quaronia.penumpang

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Callers may omit badge and enabled: no badge, enabled by default.
 */
internal data class Svc(val kind: String, val icon: ImageVector, val label: String, val badge: String? = null, val enabled: Boolean = true)
