package com.quarimex.tech.centralpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String LINK = "com.quarimex.tech.centralpay.action.LINK_CT_DRIVER";
  static final String PAY = "com.quarimex.tech.centralpay.action.PAY_CT_DRIVER_DAILY_FEE";
  static final String DRIVERS = "com.quarimex.tech.ctdrivers";

  static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static BinaryMessenger dart(MainActivity activity) {
    return activity.getFlutterEngine().getDartExecutor().getDartMessenger();
  }

  static Intent request(String action, String nonce, String requestingPackage) {
    return new Intent(action).putExtra("requestNonce", nonce).putExtra("requestingPackage", requestingPackage);
  }

  static void installDrivers() {
    PackageInfo info = new PackageInfo();
    info.packageName = DRIVERS;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** Registers a Dart-side handler on a channel and collects the calls it receives. */
  static List<Object> listen(BinaryMessenger dart, String channel, String method) {
    List<Object> received = new ArrayList<>();
    new MethodChannel(dart, channel).setMethodCallHandler((call, result) -> {
      if (call.method.equals(method)) received.add(call.arguments);
      result.success(null);
    });
    return received;
  }

  @Test
  public void launcherStartRegistersTheFourChannels() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    BinaryMessenger dart = dart(launch(launcher));

    Reply video = Reply.call(dart, "centralpay/video_link", "consumePendingVideoLink", null);
    assertTrue(video.answered);
    assertNull(video.value);
    assertTrue(Reply.call(dart, "centralpay/driver_link", "consumePendingLinkRequest", null).answered);
    assertTrue(Reply.call(dart, "centralpay/driver_payment", "consumePendingPaymentRequest", null).answered);
    assertTrue(Reply.call(dart, "centralpay/device_security", "unknownMethod", null).notImplemented);
  }

  @Test
  public void driverLinkRequestIsConsumedAndCompletedToTheCompanionApp() {
    installDrivers();
    MainActivity activity = launch(request(LINK, "n-1", DRIVERS));
    BinaryMessenger dart = dart(activity);
    assertEquals(Map.of("requestNonce", "n-1"),
        Reply.call(dart, "centralpay/driver_link", "consumePendingLinkRequest", null).value);

    Reply done = Reply.call(dart, "centralpay/driver_link", "completeDriverLink",
        Map.of("requestNonce", "n-1", "assertion", "signed-assertion"));
    assertTrue(done.answered);
    assertNull(done.errorCode);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.quarimex.tech.ctdrivers.action.CENTRALPAY_LINK_RESULT", sent.getAction());
    assertEquals("com.quarimex.tech.ctdrivers.MainActivity", sent.getComponent().getClassName());
    assertEquals("n-1", sent.getStringExtra("requestNonce"));
    assertEquals("signed-assertion", sent.getStringExtra("assertion"));
  }

  @Test
  public void driverLinkRulesAndErrors() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, request(LINK, "n-2", DRIVERS)).setup();
    MainActivity activity = controller.get();
    BinaryMessenger dart = dart(activity);
    assertEquals("DRIVER_LINK_REQUEST_MISMATCH", Reply.call(dart, "centralpay/driver_link",
        "completeDriverLink", Map.of("requestNonce", "other")).errorCode);
    assertEquals("CT_DRIVERS_NOT_INSTALLED", Reply.call(dart, "centralpay/driver_link",
        "completeDriverLink", Map.of("requestNonce", "n-2")).errorCode);

    // While running: a revocation request reaches Dart, its device name cut to 80 characters.
    List<Object> received = listen(dart, "centralpay/driver_link", "driverLinkRequested");
    controller.newIntent(request(LINK, "n-3", DRIVERS)
        .putExtra("purpose", "driver_device_revocation").putExtra("targetDeviceName", "x".repeat(100)));
    assertEquals(Map.of("requestNonce", "n-3", "purpose", "driver_device_revocation",
        "targetDeviceName", "x".repeat(80)), received.get(0));
    // Another package or a blank nonce is ignored.
    controller.newIntent(request(LINK, "n-4", "com.example.other"));
    controller.newIntent(request(LINK, "  ", DRIVERS));
    assertEquals(1, received.size());

    // Without an assertion the error defaults go to the companion app.
    installDrivers();
    Reply.call(dart, "centralpay/driver_link", "completeDriverLink", Map.of("requestNonce", "n-3"));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("CENTRALPAY_LINK_CANCELLED", sent.getStringExtra("errorCode"));
    assertFalse(sent.hasExtra("assertion"));
  }

  @Test
  public void driverPaymentRequestIsConsumedAndCompletedToTheCompanionApp() {
    installDrivers();
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    MainActivity activity = controller.get();
    List<Object> received = listen(dart(activity), "centralpay/driver_payment", "driverPaymentRequested");
    controller.newIntent(request(PAY, "p-1", DRIVERS).putExtra("orderId", "o-9")
        .putExtra("intentToken", "tok").putExtra("merchantId", "m-1").putExtra("amountXof", "500"));
    Map<String, Object> expected = Map.of("requestNonce", "p-1", "orderId", "o-9",
        "intentToken", "tok", "merchantId", "m-1", "amountXof", "500");
    assertEquals(expected, received.get(0));
    assertFalse(activity.getIntent().hasExtra("intentToken"));
    assertEquals(expected, Reply.call(dart(activity), "centralpay/driver_payment",
        "consumePendingPaymentRequest", null).value);

    Reply done = Reply.call(dart(activity), "centralpay/driver_payment", "completeDriverPayment",
        Map.of("requestNonce", "p-1", "orderId", "o-9"));
    assertNull(done.errorCode);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.quarimex.tech.ctdrivers.action.CENTRALPAY_PAYMENT_RESULT", sent.getAction());
    assertEquals("CANCELLED", sent.getStringExtra("status"));
    assertEquals("o-9", sent.getStringExtra("orderId"));
    // The request is spent.
    assertEquals("DRIVER_PAYMENT_REQUEST_MISMATCH", Reply.call(dart(activity),
        "centralpay/driver_payment", "completeDriverPayment", Map.of("requestNonce", "p-1")).errorCode);
  }

  @Test
  public void videoLinksReachDartAndOthersAreIgnored() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/v/ABCDEFGHJK"))).setup();
    BinaryMessenger dart = dart(controller.get());
    // Not acknowledged by Dart at launch: returned once.
    assertEquals("ABCDEFGHJK", Reply.call(dart, "centralpay/video_link", "consumePendingVideoLink", null).value);
    assertNull(Reply.call(dart, "centralpay/video_link", "consumePendingVideoLink", null).value);

    List<Object> received = listen(dart, "centralpay/video_link", "videoLinkReceived");
    for (String link : new String[] {"centralpay://v/ZYXWVUTS98", "https://links.example/v/ABCDEFGHJI",
        "https://other.example/v/ABCDEFGHJK", "centralpay://v/ABCDEFGHJKL", "https://links.example/v/ABCDEFGHJ"}) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
    assertEquals(List.of("ZYXWVUTS98"), received);
    // Acknowledged by Dart: nothing left to consume.
    assertNull(Reply.call(dart, "centralpay/video_link", "consumePendingVideoLink", null).value);
  }

  @Test
  public void sensitiveScreenProtectionSetsFlagSecureAndSwallowsObscuredTouches() {
    MainActivity activity = launch(new Intent());
    List<MotionEvent> reached = new ArrayList<>();
    View content = new View(activity);
    content.setOnTouchListener((view, event) -> reached.add(event));
    activity.setContentView(content);
    shadowOf(Looper.getMainLooper()).idle();
    BinaryMessenger dart = dart(activity);
    Reply on = Reply.call(dart, "centralpay/device_security", "setSensitiveScreenProtection", Map.of("enabled", true));
    assertEquals(Map.of("enabled", true, "screenshotProtection", "SUPPORTED",
        "tapjackingProtection", "OBSCURED_TOUCHES_FILTERED"), on.value);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertTrue(activity.dispatchTouchEvent(obscuredTouch()));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Une autre application"));
    activity.dispatchTouchEvent(obscuredTouch());
    assertEquals(1, ShadowToast.shownToastCount());
    assertTrue(reached.isEmpty());

    Reply.call(dart, "centralpay/device_security", "setSensitiveScreenProtection", Map.of("enabled", false));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    activity.dispatchTouchEvent(obscuredTouch());
    assertEquals(1, reached.size());
  }

  @Test
  public void openSecuritySettingsStartsBiometricEnrollment() {
    MainActivity activity = launch(new Intent());
    assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, Reply.call(dart(activity),
        "centralpay/device_security", "openSecuritySettings", null).value);
    assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(activity).getNextStartedActivity().getAction());
  }

  static MotionEvent obscuredTouch() {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = 100;
    coords.y = 300;
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
        new MotionEvent.PointerProperties[] {properties},
        new MotionEvent.PointerCoords[] {coords},
        0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
  }
}
