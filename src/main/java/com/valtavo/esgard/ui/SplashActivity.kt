/*
 * Runs the launch screen. onCreate either opens a "url" extra in a viewer and closes the task, or
 * starts a main-thread coroutine. That coroutine initializes services and storage, applies a saved
 * timezone, builds the UI and then checks VPN consent. Consent moves through a dialog and an
 * activity-result launcher; once granted, control passes to fetchFirebaseTokenAndRunRequests, and
 * failures show a retry button that re-enters checkVpnPermission. The companion flags adClicked
 * and isNeedToStop are shared with isActivityDestroyed across methods, and onStop, onBackPressed
 * and onDestroy tear down timers, the receiver and the VPN.
 */
package com.valtavo.esgard.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.databinding.ActivitySplashBinding
import com.valtavo.esgard.receiver.NetworkChangeReceiver
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.util.getter
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.viewmodel.MainViewModel
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity(), OnLocaleChangedListener {

    internal lateinit var binding: ActivitySplashBinding
    internal var mInterstitialAd: InterstitialAd? = null
    /**
     * Both timers are cancelled and then nulled in onDestroy.
     */
    internal var ad1Timer: CountDownTimer? = null
    internal var ad2Timer: CountDownTimer? = null
    internal var handler: Handler? = null

    internal var ad1Status = 0
    internal var ad2Status = 0
    internal var networkReceiver: NetworkChangeReceiver? = null

    // Coroutine job for app initialization
    internal var initializationJob: Job? = null

    // Thread safety flags
    internal var isProcessingRequest = AtomicBoolean(false)
    /**
     * While true, onStop neither stops the VPN nor finishes the task.
     */
    internal var shouldKeepVpnAlive = false
    internal var isAdShowing = false

    internal val mainViewModel: MainViewModel by viewModels()
    /**
     * Read from the stored FIRSTRUN key in initializeApp, defaulting to true when the key is
     * absent.
     */
    internal var isFirstRun = true

    internal var pingListArray: MutableList<Int> = ArrayList()

    /**
     * Opened lazily on first access as a multi-process store with ID "MAIN".
     */
    internal val mainStorage: MMKV by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Each entry is produced by getter.v2ray from two string arguments when the activity instance
     * is constructed; all three share the same second argument.
     */
    internal val urls = listOf(
        getter.v2ray(
            "7h1NgXsR2ZXyQPFAdXGKTsgYGWUxVl+KKojs6y5xn7eaE5XKM+hToyeAeHd9A4dX",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        ),
        getter.v2ray(
            "7h1NgXsR2ZXyQPFAdXGKTscTdpcP0yCQ0Kfy76N5782xfJJHLA0AnODfly6OW9zv",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        ),
        getter.v2ray(
            "7h1NgXsR2ZXyQPFAdXGKTnL/bTgs//c4YijwHE7UHFLNgR6iu8ElW7ZtOwCLNChQ",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        )
    )

    /**
     * binding is only assigned inside the launched coroutine, so anything touching binding must
     * run after setupUI has been reached.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val bundle = intent.extras
            if (bundle != null) {
                val url = bundle.getString("url")
                // A non-empty "url" extra opens an ACTION_VIEW intent and closes the whole task
                // before any initialization; if startActivity throws, the error is printed and
                // normal startup continues.
                if (!url.isNullOrEmpty()) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                        finish()
                        finishAffinity()
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // lifecycleScope runs on Dispatchers.Main.immediate, so everything up to delay(500)
            // runs synchronously inside onCreate, including receiver registration, before onResume
            // is called.
            initializationJob = lifecycleScope.launch {
                initializeApp()

                mainViewModel.startListenBroadcast()

                val timezone = FileManager.getString("timezone", "")
                // The empty-string default means no timezone override is stored, so the JVM
                // default is left untouched.
                if (timezone != "") {
                    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(timezone))
                }

                setupUI()


                AngApplication.analytics.logEvent("activity_splash", null)

                delay(500)

                handler = Handler(Looper.getMainLooper())
                // Stored in the companion, so the value read from "connectSplashTimeout" (default
                // 15) applies to every instance.
                MAX_HANDLER_COUNTER = FileManager.getInt("connectSplashTimeout", 15)
                checkVpnPermission()
            }

        } catch (e: Exception) {
            // This catch only covers synchronous failures in onCreate, including the part of the
            // coroutine that runs before its first suspension; exceptions after delay(500) are not
            // caught here.
            Log.e(TAG, "Error during initialization", e)
            proceedToMainActivitySafely()
        }
    }

    /**
     * Rethrows after logging so the caller sees the failure rather than continuing
     * half-initialized.
     */
    internal fun initializeApp() {
        try {
            isFirstRun = FileManager.getBoolean("FIRSTRUN", true)

            networkReceiver = NetworkChangeReceiver()
            val filter = android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            // Because this runs before onResume, networkReceiver is already non-null there, which
            // prevents a second registration.
            registerReceiver(networkReceiver, filter)

            // The returned consent intent is ignored here; checkVpnPermission later acts on it.
            VpnService.prepare(this)
            Utils.stopVService(this)
            MmkvManager.init(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error in initializeApp", e)
            throw e
        }
    }

    internal fun setupUI() {
        try {
            binding = ActivitySplashBinding.inflate(layoutInflater)
            setContentView(binding.root)

            setupWindowInsets()
            setupClickListeners()
            // Appends a fixed " 5.1" to the localized label.
            binding.appVersion.text = getString(R.string.app_version) + " 5.1"
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up UI", e)
            throw e
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun setupWindowInsets() {
        try {
            // Pads the root view by the system bar insets and returns the insets unconsumed, so
            // child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up window insets", e)
        }
    }

    internal fun setupClickListeners() {
        binding.tryagainBtn.setOnClickListener {
            // Ignores taps while a request is marked in progress.
            if (isProcessingRequest.get()) return@setOnClickListener

            binding.failedFetch.text = getString(R.string.getting_data)
            binding.tryagainBtn.visibility = View.INVISIBLE
            binding.tryagainBtn.isEnabled = false

            // Hides and disables the button first, so a double tap cannot schedule two permission
            // checks.
            Handler(Looper.getMainLooper()).postDelayed({
                checkVpnPermission()
            }, 500)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            VpnService.prepare(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onResume", e)
        }

        // Re-registers only when onPause has cleared the field, keeping at most one registration
        // live.
        if (networkReceiver == null) {
            networkReceiver = NetworkChangeReceiver()
            val filter = android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkReceiver, filter)
        }
    }

    override fun onPause() {
        networkReceiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Ignore if receiver was not registered
            }
            networkReceiver = null
        }
        super.onPause()
    }

    override fun onBeforeLocaleChanged() {

    }

    override fun onAfterLocaleChanged() {

    }

    internal fun checkVpnPermission() {
        try {
            // prepare returns null once the user has already granted VPN consent, which lets the
            // flow skip the dialog.
            val vpnIntent = VpnService.prepare(this)
            if (vpnIntent != null) {
                showVpnPermissionDialog()
            } else {
                fetchFirebaseTokenAndRunRequests()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN permission", e)
            showRetryButton()
        }
    }

    internal var isActivityDestroyed = false

    @SuppressLint("UseKtx")
    companion object {
        const val TAG = "splash"
        const val REQUEST_TIMEOUT = 10000L
        const val HANDLER_DELAY_MS = 1000L


        @Volatile
        var adClicked = false

        // Connection state management
        @Volatile
        var isNeedToStop = false

        internal var MAX_HANDLER_COUNTER = 15
    }

    /**
     * True once the activity is torn down or a stop was requested; long-running work can poll it.
     */
    internal fun shouldInterrupt(): Boolean = isActivityDestroyed || isNeedToStop
    internal fun showVpnPermissionDialog() {
        // launchWhenResumed defers the dialog until the activity is resumed, so it is never shown
        // while paused.
        lifecycleScope.launchWhenResumed {
            if (!isFinishing && !isDestroyed) {
                val title = getString(R.string.vpn_title)
                val message = getString(R.string.vpn_desc)
                val positiveText = getString(R.string.vpn_allow)
                val negativeText = getString(R.string.exit)

                CustomDialogHelper.customDialog(title, message, positiveText, negativeText,
                    { _, dialog ->
                        requestVpnPermission()
                        dialog.dismiss()
                    },
                    { _, _ -> finish() }, this@SplashActivity, true)
            }
        }
    }

    // VPN permission launcher
    internal val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            // Reset flags before retry
            isProcessingRequest.set(false)

            Handler(Looper.getMainLooper()).postDelayed({
                fetchFirebaseTokenAndRunRequests()
            }, 500)
        } else {
            showVpnPermissionDialog()
        }
    }

    /**
     * Shares its name with the launcher property; the call to launch inside this method resolves
     * to the property.
     */
    internal fun requestVpnPermission() {
        try {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                requestVpnPermission.launch(intent)
            } else {
                fetchFirebaseTokenAndRunRequests()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting VPN permission", e)
            showRetryButton()
        }
    }

    internal fun updateUIForRequestStart() {
        runOnUiThread {
            binding.tryagainBtn.visibility = View.INVISIBLE
            binding.tryagainBtn.isEnabled = false
            // Resets the bar to the same starting value of 3 used by the other UI reset methods.
            binding.progressBar.progress = 3
        }
    }

    internal fun updateUIForAdStart() {
        runOnUiThread {
            binding.progressBar.visibility = View.VISIBLE
            binding.progressBar.progress = 3
        }
    }

    /**
     * Clears both flags so the next tap on the retry button passes the isProcessingRequest guard.
     */
    internal fun showRetryButton() {
        runOnUiThread {
            isNeedToStop = false
            isProcessingRequest.set(false)
            binding.tryagainBtn.visibility = View.VISIBLE
            binding.tryagainBtn.isEnabled = true
            binding.progressBar.progress = 3
            binding.failedFetch.text = getString(R.string.failed_to_get_data)
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    internal fun getAppSignature(context: Context): String {
        var signatureHex = "null"
        try {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signature = info.signatures?.firstOrNull()

            if (signature != null) {
                val md = MessageDigest.getInstance("SHA")
                val digest = md.digest(signature.toByteArray())
                signatureHex = bytesToHex(digest)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting app signature", e)
        }

        return signatureHex
    }

    internal fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Formatter treats a negative Byte as unsigned for %X, so a byte of -1 becomes "FF"
            // rather than a longer string.
            sb.append(String.format("%02X", b))
        }
        return sb.toString()
    }

    // Progress update method
    internal fun updateProgress(progress: Int) {
        // Posts to the UI thread, so it can be called from background work.
        runOnUiThread {
            try {
                binding.progressBar.progress = progress
            } catch (e: Exception) {
                Log.e(TAG, "Error updating progress", e)
            }
        }
    }

    /**
     * If no ad is involved and keep-alive is off, a finishing activity is only marked destroyed;
     * otherwise, unless the stop comes from a configuration change such as rotation, leaving the
     * screen stops the VPN and closes the whole task.
     */
    override fun onStop() {
        super.onStop()
        if (!adClicked && !isAdShowing && !shouldKeepVpnAlive) {
            if (isFinishing) {
                isActivityDestroyed = true
            } else if (!isChangingConfigurations) {
                stopVPN(this)
                finishAffinity()
            }
        }
    }

    override fun onDestroy() {
        // Set first so work that polls shouldInterrupt stops before resources are released.
        isActivityDestroyed = true

        isProcessingRequest.set(false)

        // Cancel all timers for complete cleanup
        ad1Timer?.cancel()
        ad2Timer?.cancel()

        // Cancel coroutine jobs for proper cleanup
        initializationJob?.cancel()

        ad1Timer = null
        ad2Timer = null
        handler = null

        try {
            // onPause has normally unregistered and nulled the receiver already, so this usually
            // does nothing.
            networkReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering receiver", e)
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Marks the activity destroyed before stopping the VPN, so pending work sees
        // shouldInterrupt as true.
        isActivityDestroyed = true
        stopVPN(this)
        finishAffinity()
    }
}
