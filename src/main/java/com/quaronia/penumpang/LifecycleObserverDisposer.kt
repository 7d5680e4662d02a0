/*
 * Wraps a lifecycle observer as a DisposableEffect result, so disposing the effect removes the
 * observer from owner's lifecycle.
 */
package com.quaronia.penumpang

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult { override fun dispose() = owner.lifecycle.removeObserver(observer) }
