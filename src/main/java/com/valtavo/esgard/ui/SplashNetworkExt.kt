/*
 * Runs the splash screen's startup network sequence and stores what the server returns. A token is
 * fetched off the main thread and its "e" field is saved first, because buildRequest sends it as
 * the "serial" header. Then an initial "data" request picks update, maintenance or normal start,
 * and a main "import" request returns config and settings, which are written to FileManager before
 * prepareForAd runs. Both requests go through tryRequestRecursively, which tries each base URL in
 * turn. The isProcessingRequest flag blocks a second sequence and is cleared on the error paths
 * that show the retry button.
 */
package com.valtavo.esgard.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.gson.Gson
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.model.ApiResponse
import com.valtavo.esgard.model.ConfigResponse
import com.valtavo.esgard.model.Settings
import com.valtavo.esgard.model.UpdateData
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.util.FirebaseToken
import com.valtavo.esgard.utils.FileManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

fun SplashActivity.fetchFirebaseTokenAndRunRequests() {
    // getAndSet returns the old value, so a second call made while a sequence is running returns
    // here and nothing is started twice.
    if (isProcessingRequest.getAndSet(true)) return
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val encoded = FirebaseToken.cAh(this@fetchFirebaseTokenAndRunRequests)
            // The token call's result is parsed as a JSON object, and only its "e" field is used;
            // a missing field throws and leads to the retry path.
            val tokenJson = JSONObject(encoded)
            // The value is stored before runRequests so every request built afterwards already
            // carries it in the "serial" header.
            withContext(Dispatchers.Main) {
                FileManager.set("e", tokenJson.getString("e"))
                runRequests()
            }
        } catch (e: Exception) {
            Log.e("splash", "Error fetching Firebase token", e)
            withContext(Dispatchers.Main) {
                isProcessingRequest.set(false)
                showRetryButton()
            }
        }
    }
}

fun SplashActivity.runRequests() {
    try {
        // The catch below only covers errors thrown while the request is being set up; failures
        // inside the asynchronous callbacks are handled in tryRequestRecursively.
        makeInitialGetRequest(urls, this) { result ->
            binding.progressBar.progress = 5
            handleInitialResponse(result)
        }
    } catch (e: Exception) {
        Log.e("splash", "Error running requests", e)
        isProcessingRequest.set(false)
        showRetryButton()
    }
}

fun SplashActivity.handleInitialResponse(initialData: String?) {
    try {
        // null means every URL failed and there was no internet, which shows the retry button. An
        // empty body skips the update check and goes straight to the main request, and any other
        // text is parsed as UpdateData.
        when {
            initialData == null -> showRetryButton()
            initialData.isEmpty() -> runMainRequest()
            else -> processUpdateData(initialData)
        }
    } catch (e: Exception) {
        Log.e("splash", "Error handling initial response", e)
        isProcessingRequest.set(false)
        showRetryButton()
    }
}

fun SplashActivity.processUpdateData(initialData: String) {
    try {
        val gson = Gson()
        val updateData = gson.fromJson(initialData, UpdateData::class.java)
        // Only the exact strings "hasUpdate" and "maintenance" change the flow; any other type, or
        // a body that fails to parse, continues with the main request.
        when {
            updateData.type == "hasUpdate" -> handleUpdate(updateData)
            updateData.type == "maintenance" -> showMaintenanceDialog()
            else -> runMainRequest()
        }
    } catch (e: com.google.gson.JsonSyntaxException) {
        Log.e("splash", "JSON parsing error in processUpdateData", e)
        runMainRequest()
    } catch (e: Exception) {
        Log.e("splash", "Error processing update data", e)
        runMainRequest()
    }
}

fun SplashActivity.handleUpdate(updateData: UpdateData) {
    try {
        // This is the same number sent as App-Version-Code. For example, version 20260711 shows
        // the dialog, while 20260710 or lower goes on to the main request.
        if (updateData.version > 20260710) {
            showUpdateDialog(updateData)
        } else {
            runMainRequest()
        }
    } catch (e: Exception) {
        Log.e("splash", "Error handling update", e)
        runMainRequest()
    }
}

fun SplashActivity.showUpdateDialog(updateData: UpdateData) {
    lifecycleScope.launch {
        // The dialog is shown once, when the activity is resumed. The finishing and destroyed
        // checks keep it from attaching to a dying window.
        withResumed {
            if (!isFinishing && !isDestroyed) {
                try {
                    CustomDialogHelper.customDialog(
                        getString(R.string.update_title),
                        getString(R.string.update_desc) + updateData.message,
                        getString(R.string.update_button),
                        getString(R.string.update_later),
                        { _, _ ->
                            try {
                                // finish() below runs whether or not the store link could be
                                // opened, so a bad appUrl still closes the splash.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateData.appUrl)))
                            } catch (e: Exception) {
                                Log.e("splash", "Error opening update URL", e)
                            }
                            finish()
                        },
                        { _, dialog ->
                            dialog.dismiss()
                            // Choosing the later option resumes the normal flow exactly as if no
                            // update had been offered.
                            runMainRequest()
                        },
                        this@showUpdateDialog,
                        updateData.optionalUpdate
                    )
                } catch (e: Exception) {
                    Log.e("splash", "Error showing update dialog", e)
                    runMainRequest()
                }
            }
        }
    }
}

fun SplashActivity.showMaintenanceDialog() {
    // Progress 3 marks the maintenance state. The dialog's only action finishes the activity, so
    // the sequence stops here.
    binding.progressBar.progress = 3
    lifecycleScope.launch {
        withResumed {
            if (!isFinishing && !isDestroyed) {
                try {
                    // The second button text is empty and its handler does nothing, and false is
                    // passed where showUpdateDialog passes optionalUpdate.
                    CustomDialogHelper.customDialog(
                        getString(R.string.maintenance_title),
                        getString(R.string.maintenance),
                        getString(R.string.ok),
                        "",
                        { _, _ -> finish() },
                        { _, _ -> },
                        this@showMaintenanceDialog,
                        false
                    )
                } catch (e: Exception) {
                    Log.e("splash", "Error showing maintenance dialog", e)
                    finish()
                }
            }
        }
    }
}

fun SplashActivity.runMainRequest() {
    try {
        // Progress 6 is set once the main request returns, whatever its result.
        makeGetRequest(urls, this) { result ->
            binding.progressBar.progress = 6
            handleMainResponse(result)
        }
    } catch (e: Exception) {
        Log.e("splash", "Error running main request", e)
        isProcessingRequest.set(false)
        showRetryButton()
    }
}

fun SplashActivity.handleMainResponse(responseData: String?) {
    try {
        // A null result means all URLs failed without maintenance being shown, so the user is
        // offered a retry.
        if (responseData != null) {
            processConfigResponse(responseData)
        } else {
            showRetryButton()
        }
    } catch (e: Exception) {
        Log.e("splash", "Error handling main response", e)
        isProcessingRequest.set(false)
        showRetryButton()
    }
}

fun SplashActivity.processConfigResponse(responseData: String) {
    try {
        val gson = Gson()
        // The same JSON text is parsed into two models: ConfigResponse supplies the config lists
        // and ApiResponse supplies the message, referral data and settings.
        val jsonResponse = gson.fromJson(responseData, ConfigResponse::class.java)
        val apiResponse = gson.fromJson(responseData, ApiResponse::class.java)

        FileManager.set("configs", jsonResponse.config)
        FileManager.set("customConfigs", jsonResponse.customConfig)
        FileManager.set("adsNormalConfig", jsonResponse.adsNormalConfig)
        FileManager.set("adsCustomConfig", jsonResponse.adsCustomConfig)

        FileManager.set("message", apiResponse.personalMessage)
        // Missing referral fields are stored as 0, with the Long keys written as 0L so the stored
        // type matches that of a present value.
        FileManager.set("referralId", apiResponse.referralId ?: 0L)
        FileManager.set("referrer", apiResponse.referrer ?: 0L)
        FileManager.set("totalReferrals", apiResponse.totalReferrals ?: 0)
        FileManager.set("activeReferrals", apiResponse.activeReferrals ?: 0)

        // init catches its own exceptions, so prepareForAd still runs even if storing a setting
        // fails.
        init(apiResponse.settings)
        prepareForAd()
    } catch (e: com.google.gson.JsonSyntaxException) {
        isProcessingRequest.set(false)
        showRetryButton()
    } catch (e: Exception) {
        isProcessingRequest.set(false)
        showRetryButton()
    }
}

fun SplashActivity.makeInitialGetRequest(
    urls: List<String>,
    context: Context,
    callback: (String?) -> Unit
) {
    updateUIForRequestStart()
    val client = createHttpClient()
    // Passing true makes each attempt send Type "data" and allows first-run UUID creation;
    // makeGetRequest passes false and sends "import".
    tryRequestRecursively(client, urls, 0, true, callback)
}

fun SplashActivity.makeGetRequest(
    urls: List<String>,
    context: Context,
    callback: (String?) -> Unit
) {
    updateUIForRequestStart()
    val client = createHttpClient()
    tryRequestRecursively(client, urls, 0, false, callback)
}

fun SplashActivity.createHttpClient(): OkHttpClient {
    // The stored "timeout" value comes from init on an earlier successful run; until one exists,
    // REQUEST_TIMEOUT is used. The same value in milliseconds sets the connect, read and
    // whole-call limits.
    return OkHttpClient.Builder()
        .connectTimeout(FileManager.getLong("timeout", SplashActivity.REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
        .readTimeout(FileManager.getLong("timeout", SplashActivity.REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
        .callTimeout(FileManager.getLong("timeout", SplashActivity.REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
        .build()
}

fun SplashActivity.checkInternetAndServer(callback: (Boolean) -> Unit) {
    // This probe has its own client with a fixed 3-second call limit, so the check does not depend
    // on the stored server timeout.
    OkHttpClient.Builder()
        .callTimeout(3, TimeUnit.SECONDS)
        .build()
        .newCall(
            Request.Builder()
                .url("https://www.google.com/generate_204")
                .get()
                .build()
        )
        .enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false)
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                        // Only a 204 status counts as working internet; any other code or a
                        // network failure reports false.
                        callback(response.code == 204)
                }
            }
        })
}

// Tries each URL in order; once all have failed, shows maintenance if the internet works, otherwise reports null
fun SplashActivity.tryRequestRecursively(
    client: OkHttpClient,
    urls: List<String>,
    index: Int,
    isInitial: Boolean,
    callback: (String?) -> Unit
) {
    // Once the index passes the end of the list, every URL has failed. For example, with two URLs,
    // a timeout on the first and a 500 on the second lead here with index 2.
    if (index >= urls.size) {
        // VpnService.prepare returns an Intent when the app still needs VPN consent, and in that
        // case the retry button is shown without probing the internet.
        if (VpnService.prepare(this) != null) {
            showRetryButton()
        } else {
            checkInternetAndServer { hasInternet ->
                if (hasInternet) {
                    // If the internet works but no server answered, the event is logged and the
                    // maintenance dialog ends the sequence; without internet, the callback
                    // receives null.
                    AngApplication.analytics.logEvent("api_dead",null)
                    showMaintenanceDialog()
                } else {
                    callback(null)
                }
            }
        }
        return
    }

    try {
        // A new UUID is made and stored only on the initial request during a first run, and
        // FIRSTRUN is cleared so later runs read the stored "uuid" instead.
        val uuid = if (isInitial && isFirstRun) {
            AngApplication.analytics.logEvent("first_run",null)
            FileManager.set("FIRSTRUN", false)
            UUID.randomUUID().toString().also {
                FileManager.set("uuid", it)
            }
        } else {
            FileManager.getString("uuid")
        }

        // The URL is stored before each attempt, so after a success this key holds the URL that
        // answered.
        FileManager.set("meme_url", urls[index])

        val request = buildRequest(urls[index], uuid, if (isInitial) "data" else "import")
        // OkHttp runs these callbacks on its own worker threads, and each failure path moves on by
        // calling this method again with index + 1.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("splash", "Request failed for URL ${urls[index]}: ${e.message}")
                tryRequestRecursively(client, urls, index + 1, isInitial, callback)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (response.isSuccessful) {
                            // Any 2xx response ends the search, even one with an empty or missing
                            // body, which is passed on as an empty string or null.
                            callback(response.body?.string())
                        } else {
                            Log.w("splash", "Request failed with status: ${response.code} ")
                            tryRequestRecursively(client, urls, index + 1, isInitial, callback)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("splash", "Error processing response", e)
                    tryRequestRecursively(client, urls, index + 1, isInitial, callback)
                }
            }
        })
    } catch (e: Exception) {
        // Errors thrown before the call is queued, such as an invalid URL rejected by
        // Request.Builder, also move on to the next URL.
        tryRequestRecursively(client, urls, index + 1, isInitial, callback)
    }
}

fun SplashActivity.buildRequest(url: String, uuid: String, type: String): Request {
    return Request.Builder()
        .url("$url/sub")
        .addHeader("Connection", "close")
        .addHeader("User-agent", "esgard/5.1")
        .addHeader("Package-Name", packageName)
        .addHeader("Device-ID", uuid)
        .addHeader("Finger-Print", getAppSignature(this).take(10))
        .addHeader("Signal-Id", "null")
        .addHeader("Android-Api", Build.VERSION.SDK_INT.toString())
        .addHeader(
            "android",
            android.provider.Settings.Secure.getString(
                contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
        )
        .addHeader("Mobile", Build.MODEL)
        .addHeader("Type", type)
        .addHeader("App-Version", "5.1")
        .addHeader("App-Version-Code", "20260710")
        .addHeader("serial", FileManager.getString("e"))
        .build()
}

/**
 * Copies each server setting into FileManager under fixed keys that other code reads later; a key
 * renamed here stops the old key from being updated.
 */
fun SplashActivity.init(settings: Settings) {
    try {
        FileManager.set("timer", settings.timer)
        FileManager.set("tunnelTimer", settings.tunnelTimer)
        FileManager.set("initialTimer", settings.initialTimer)
        FileManager.set("splashToken", settings.splashToken)
        FileManager.set("bcToken", settings.bcToken)
        FileManager.set("acToken", settings.acToken)
        FileManager.set("rewardToken", settings.rewardToken)
        FileManager.set("banner", settings.banner)
        FileManager.set("connectType", settings.connectType)
        FileManager.set("maxPing", settings.maxPing)
        FileManager.set("preferredPing", settings.preferredPing)
        FileManager.set("config", settings.appConfig)
        FileManager.set("firstAdTimeout", settings.firstAdTimeout)
        FileManager.set("secondAdTimeout", settings.secondAdTimeout)
        FileManager.set("thirdAdTimeout", settings.thirdAdTimeout)
        FileManager.set("timeForActivateAds", settings.timeForActivateAds)
        FileManager.set("isCheckConfigs", settings.isCheckConfigs)
        FileManager.set("channel", settings.channel)
        FileManager.set("dialogUrl", settings.dialogUrl)
        FileManager.set("email", settings.email)
        FileManager.set("server_type", settings.defaultServerType)
        FileManager.set("splash_server_type", settings.defaultSplashServerType)
        FileManager.set("isSplashAd", settings.isSplashAd)
        FileManager.set("isBcAd", settings.isBcAd)
        FileManager.set("isAcAd", settings.isAcAd)
        FileManager.set("isRewardedAd", settings.isRewardedAd)
        FileManager.set("showAdsCooldown", settings.showAdsCooldown)
        FileManager.set("banners", settings.banners)
        FileManager.set("isChangeServer", settings.isChangeServer)
        FileManager.set("isReferralActive", settings.isReferralActive)
        FileManager.set("referralLimitBc", settings.referralLimitBc)
        FileManager.set("referralLimitSp", settings.referralLimitSp)
        FileManager.set("adConfig", settings.adConfig)
        FileManager.set("directApps", settings.directApps)
        FileManager.set("globalSettings", settings.globalSettings)
        FileManager.set("connectMessage", settings.connectMessage)
        FileManager.set("referralMessage", settings.referralMessage)
        FileManager.set("topCountries", settings.topCountries)
        FileManager.set("isShitCountryActive", settings.isShitCountryActive)
        FileManager.set("ipApi", settings.ipApi)
        FileManager.set("isHideTimer", settings.isHideTimer)
        FileManager.set("isTestConfigActive", settings.isTestConfigActive)
        FileManager.set("testConfigNumber", settings.testConfigNumber)
        FileManager.set("testConfigNumberSplash", settings.testConfigNumberSplash)
        FileManager.set("testConfigDuration", settings.testConfigDuration)
        FileManager.set("testConfigWaitForNext", settings.testConfigWaitForNext)
        FileManager.set("testConfigTimeout", settings.testConfigTimeout)
        // This flag is reset to false on every successful config load, unlike the other keys,
        // which are copied from the server.
        FileManager.set("isSecondAdLoaded", false)
        // The value stored here sets createHttpClient's timeouts on the next request sequence, not
        // the current one.
        FileManager.set("timeout" , settings.timeout)
        FileManager.set("testThreads", settings.testThreads)
        FileManager.set("isShowLoadingServers", settings.isShowLoadingServers)
        FileManager.set("policyUrl", settings.policyUrl)
        FileManager.set("connectTimeout", settings.connectTimeout)
        FileManager.set("connectSplashTimeout", settings.connectSplashTimeout)
        FileManager.set("isUnlimited", settings.isUnlimited)
        FileManager.set("timezone", settings.timezone)
        FileManager.set("isConfigDeadOptional", settings.isConfigDeadOptional)
    } catch (e: Exception) {
        Log.e("splash", "Error initializing settings", e)
    }
}
