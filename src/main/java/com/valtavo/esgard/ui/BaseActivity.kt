package com.valtavo.esgard.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.valtavo.esgard.util.MyContextWrapper
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.utils.LocaleHandler
import java.util.Locale

/**
 * Applies the stored language (LocaleHandler.KEY) to the activity's context; none stored keeps the
 * device language.
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val lang = try { FileManager.getString(LocaleHandler.KEY, "") } catch (e: Exception) { "" }
        super.attachBaseContext(if (lang.isEmpty()) newBase else MyContextWrapper.wrap(newBase, Locale(lang)))
    }
}
