package com.quarimex.tech.centralpay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import io.flutter.plugin.common.BinaryMessenger;
import java.security.Security;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.AndroidKeyStoreProvider;
import stubs.ShadowCryptoBiometricPrompt;

/**
 * Example: the host's part only. The device gets its keystore and the companion app, Android
 * launches MainActivity with the companion's link request, and the Dart side is played through
 * the channels. Run: mvn -q test -Dtest=PaymentAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCryptoBiometricPrompt.class)
public class PaymentAppExample {
  @Test
  public void run() {
    Security.addProvider(new AndroidKeyStoreProvider());
    PackageInfo companion = new PackageInfo();
    companion.packageName = "com.quarimex.tech.ctdrivers";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);

    Intent link = new Intent("com.quarimex.tech.centralpay.action.LINK_CT_DRIVER")
        .putExtra("requestNonce", "nonce-42")
        .putExtra("requestingPackage", "com.quarimex.tech.ctdrivers");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();

    print("consumePendingLinkRequest", Reply.call(dart, "centralpay/driver_link", "consumePendingLinkRequest", null));
    print("completeDriverLink", Reply.call(dart, "centralpay/driver_link", "completeDriverLink",
        Map.of("requestNonce", "nonce-42", "assertion", "signed-link-assertion")));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    System.out.println("sent to the companion app: " + sent + " " + sent.getExtras());

    String security = "centralpay/device_security";
    print("discoverCapabilities", Reply.call(dart, security, "discoverCapabilities", null));
    print("enrollDeviceKey", Reply.call(dart, security, "enrollDeviceKey",
        Map.of("deviceId", "example-phone", "userAuthMode", "none")));
    print("signPayload", Reply.call(dart, security, "signPayload", Map.of(
        "alias", "centralpay_device_key_example-phone", "payload", "pay 500 XOF", "requireBiometric", false)));
    print("deleteDeviceKey", Reply.call(dart, security, "deleteDeviceKey",
        Map.of("alias", "centralpay_device_key_example-phone")));
  }

  private static void print(String method, Reply reply) {
    System.out.println(method + " -> " + reply);
  }
}
