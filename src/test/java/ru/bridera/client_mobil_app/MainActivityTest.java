/*
 * Robolectric tests check that MainActivity shows its React root and how it asks for the
 * notification permission. Each test builds fresh activities with launch, reads the newest
 * permission request from the activity's shadow with lastRequest, and sends results back with
 * answer, which uses the same result dispatch Android does. Rationale flags, granted permissions
 * and the notification switch belong to the shared application, so they carry over from one launch
 * to the next within a test.
 */
package ru.bridera.client_mobil_app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;
import com.facebook.react.ReactRootView;
import com.facebook.soloader.SoLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @BeforeClass
  public static void loadNoNativeLibraries() {
    // Hermes and the bridge are native Android libraries that no JVM here can load.
    SoLoader.setInTestMode();
  }

  @Test
  public void launchShowsTheMainComponent() {
    // setup has already run setContentView, so the React root is the first child of the content
    // frame.
    ViewGroup content = launch().get().findViewById(android.R.id.content);
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    assertEquals("AvtovokzalFCM5", root.getJSModuleName());
  }

  @Test
  public void launchAsksForNotificationsOnAndroid13AndLaterWhenNotGranted() {
    // Nothing is granted yet, so a launch on the runner's SDK, which this test takes to be 33 or
    // later, must ask with code 101.
    PermissionsRequest request = lastRequest(launch());
    assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
    assertEquals(101, request.requestCode);

    // Before Android 13, androidx counts POST_NOTIFICATIONS as granted while notifications are on.
    NotificationManager notifications =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // With notifications off, that check reports denied, so a missing request at SDK 32 can only
    // come from the version check.
    shadowOf(notifications).setNotificationsEnabled(false);
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is patched by reflection and restored in finally so that later launches see the real
    // level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      assertNull(lastRequest(launch()));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    assertNull(lastRequest(launch()));
  }

  @Test
  public void deniedAfterAnEarlierDenialAsksOnceMore() {
    // A rationale to show means the user has denied once before, which is the one case where a
    // denial gets a retry.
    showRationale(true);
    ActivityController<MainActivity> denied = launch();
    PermissionsRequest first = lastRequest(denied);
    answer(denied, 101, PERMISSION_DENIED);
    PermissionsRequest retry = lastRequest(denied);
    assertNotSame(first, retry);
    assertEquals(101, retry.requestCode);
    // A second denial must not start a third request, so the retry stays the last one.
    answer(denied, 101, PERMISSION_DENIED);
    assertSame(retry, lastRequest(denied));

    ActivityController<MainActivity> interrupted = launch();
    first = lastRequest(interrupted);
    // A result with no entries is an interrupted request, and it also gets a new request.
    answer(interrupted, 101);
    assertNotSame(first, lastRequest(interrupted));

    ActivityController<MainActivity> granted = launch();
    first = lastRequest(granted);
    answer(granted, 101, PERMISSION_GRANTED);
    assertSame(first, lastRequest(granted));

    showRationale(false);
    ActivityController<MainActivity> firstDenial = launch();
    first = lastRequest(firstDenial);
    answer(firstDenial, 101, PERMISSION_DENIED);
    assertSame(first, lastRequest(firstDenial));
  }

  @Test
  public void otherPermissionResultsReachReactActivity() {
    ActivityController<MainActivity> controller = launch();
    // Answering the launch's own notification request first leaves code 7 as the only result for
    // the listener.
    answer(controller, 101, PERMISSION_GRANTED);
    List<Integer> heard = new ArrayList<>();
    controller.get().requestPermissions(new String[] {CAMERA}, 7, (code, names, results) -> {
      heard.add(code);
      return true;
    });
    answer(controller, 7, PERMISSION_GRANTED);
    // ReactActivity runs a stored permission callback on its next resume, so this pause and resume
    // is what delivers code 7.
    controller.pause().resume();
    assertEquals(List.of(7), heard);
  }

  private static ActivityController<MainActivity> launch() {
    // setup runs create, start, postCreate, resume and visible, so the launch request has already
    // been made.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static PermissionsRequest lastRequest(ActivityController<MainActivity> controller) {
    // Returns null when nothing was asked, and each request is a new object, which the same and
    // not-same checks rely on.
    return shadowOf(controller.get()).getLastRequestedPermission();
  }

  private static void showRationale(boolean show) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, show);
  }

  /** Delivers a permission result as Android does; no results at all is an interrupted request. */
  private static void answer(ActivityController<MainActivity> controller, int code, int... results) {
    String[] names = new String[results.length];
    // There is one name per result, so an empty results array also sends an empty names array, and
    // code 101 maps to POST_NOTIFICATIONS while any other code maps to CAMERA.
    Arrays.fill(names, code == 101 ? POST_NOTIFICATIONS : CAMERA);
    Intent data = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // This who prefix makes Activity route the result to onRequestPermissionsResult instead of
    // onActivityResult.
    shadowOf(controller.get())
        .internalCallDispatchActivityResult(
            "@android:requestPermissions:", code, Activity.RESULT_OK, data);
  }
}
