/*
 * Builds a context whose resources resolve against one given locale, and makes that locale the
 * process-wide default as a side effect.
 */
package com.valtavo.esgard.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

open class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            val config: Configuration = context.resources.configuration
            config.setLocale(newLocale)
            val localeList = LocaleList(newLocale)
            // Changing the default affects every later default-locale lookup in the process, not
            // only the returned context.
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            val ctx = context.createConfigurationContext(config)
            return ContextWrapper(ctx)
        }
    }
}
