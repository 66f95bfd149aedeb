package com.valtavo.esgard.util

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.dto.ServerAffiliationInfo
import com.valtavo.esgard.dto.ServerConfig
import java.util.UUID

/**
 * The server list: guids in stored order in the "MAIN" store, each server's config (JSON) in
 * "SERVER_CONFIG" and its last delay test in "SERVER_AFF", both keyed by guid.
 */
object MmkvManager {
    private const val KEY_SERVER_LIST = "ANG_CONFIGS"
    private val gson = Gson()
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE)

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_SERVER_LIST)
        return if (json.isNullOrBlank()) mutableListOf() else gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        val json = serverStorage.decodeString(guid)
        return if (json.isNullOrBlank()) null else gson.fromJson(json, ServerConfig::class.java)
    }

    /** Stores config under guid; a blank guid makes a new one, appended to the list. Returns the guid. */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, gson.toJson(config))
        val list = decodeServerList()
        if (!list.contains(key)) {
            list.add(key)
            mainStorage.encode(KEY_SERVER_LIST, gson.toJson(list))
        }
        return key
    }

    @Synchronized
    fun removeAllServer() {
        mainStorage.removeValueForKey(KEY_SERVER_LIST)
        serverStorage.clearAll()
        serverAffStorage.clearAll()
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        val json = serverAffStorage.decodeString(guid)
        return if (json.isNullOrBlank()) null else gson.fromJson(json, ServerAffiliationInfo::class.java)
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        serverAffStorage.encode(guid, gson.toJson(ServerAffiliationInfo(testResult)))
    }

    fun clearAllTestDelayResults() {
        serverAffStorage.clearAll()
    }
}
