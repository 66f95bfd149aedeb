/*
 * Adapts a Kotlin lambda to the LiveData Observer interface, forwarding each changed value.
 */
package com.valtavo.esgard.ui.fragments

import androidx.lifecycle.Observer

private class ObserverAdapter<T>(private val onChanged: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = onChanged.invoke(value)
}
