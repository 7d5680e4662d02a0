/*
 * Holds composable lambdas as fields of a single object, so every caller gets the same lambda
 * instance rather than building a new one wherever it is used.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The object has no mutable state; each member is a read-only val that is created once when the
 * object initializes.
 */
internal object ActivitySingletons {
    // Back arrow glyph centered in a box
    internal val backArrow: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "←",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
        }
    }

    /**
     * The LazyItemScope receiver means these label lambdas can only be invoked inside lazy list
     * item content.
     */
    internal val activeLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("SEDANG BERLANGSUNG")
    }

    internal val historyLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("RIWAYAT")
    }

    /**
     * Adds fixed empty space after the last list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
