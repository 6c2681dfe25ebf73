package ru.bridera.client_mobil_app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  private var canAskPushPermAgain: Boolean = false
  private val PERMISSION_REQUEST_CODE = 101

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "AvtovokzalFCM5"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    getNotificationPermission()
    // Passing null instead of savedInstanceState means the activity never restores saved state
    // after being recreated.
    super.onCreate(null)
  }

  private fun getNotificationPermission() {
    try {
      // request for notification permission
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          // A rationale is shown only after an earlier denial, so the flag allows one extra
          // request if this one is denied too.
          if (shouldShowRequestPermissionRationale(POST_NOTIFICATIONS))
            canAskPushPermAgain = true
          requestPushPermission()
        }
      }
    } catch (e: Exception) { }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    try {
      if (requestCode == PERMISSION_REQUEST_CODE) {
        // An empty result means the request was interrupted, so it counts as a denial.
        if(grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          if (canAskPushPermAgain) {
            requestPushPermission()
            // Cleared after the retry so a further denial does not ask again.
            canAskPushPermAgain = false
          }
        }
      }
    } catch (e: Exception) { }
    // Always called, even for other request codes.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  private fun requestPushPermission() {
    requestPermissions(arrayOf(POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
  }
}
