package com.valtavo.esgard.util

import android.util.Log
import java.io.File
import java.util.zip.ZipFile

object ZipUtil {
    /** Extracts every entry of [zipFile] under [destDirectory]; false when it cannot be read or written. */
    fun unzipToFolder(zipFile: File, destDirectory: String): Boolean = try {
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val out = File(destDirectory, entry.name)
                if (entry.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            }
        }
        true
    } catch (e: Exception) {
        Log.e("ZipUtil", "Error unzipping ${zipFile.name}", e)
        false
    }
}
