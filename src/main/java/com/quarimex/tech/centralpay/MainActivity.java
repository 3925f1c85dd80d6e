/*
 * Hosts the Flutter UI and connects four method channels to Android platform features: keystore
 * device keys with biometric or screen-lock gated ECDSA signing, capability discovery,
 * screen-capture and obscured-touch protection, and settings navigation. Explicit link and payment
 * request intents from CT_DRIVERS_PACKAGE, and deep links carrying a ten-character video code, are
 * parked in pending fields. Each is pushed to Dart once its channel exists, so it does not matter
 * whether the intent arrives before or after engine configuration. Dart finishes a link or payment
 * by echoing the stored nonce; a result intent is then started at CT_DRIVERS_ACTIVITY and the
 * pending request is cleared. Signing that needs user authentication keeps the channel result in
 * pendingBiometricResult until the prompt callback answers it, which allows only one such prompt
 * at a time.
 */
package com.quarimex.tech.centralpay;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends the fragment-based Flutter activity because the BiometricPrompt built in signPayload
 * takes this activity as its FragmentActivity host.
 */
public class MainActivity extends FlutterFragmentActivity {
  /**
   * Calls on this channel are routed by handleDeviceSecurityCall; nothing is ever pushed from the
   * native side on it.
   */
  private static final String CHANNEL = "centralpay/device_security";
  private static final String DRIVER_LINK_CHANNEL = "centralpay/driver_link";
  /**
   * Request actions are compared against incoming intent actions. The result actions below are set
   * on outgoing intents that are explicitly addressed to CT_DRIVERS_PACKAGE and
   * CT_DRIVERS_ACTIVITY.
   */
  private static final String DRIVER_LINK_REQUEST_ACTION =
      "com.quarimex.tech.centralpay.action.LINK_CT_DRIVER";
  private static final String DRIVER_LINK_RESULT_ACTION =
      "com.quarimex.tech.ctdrivers.action.CENTRALPAY_LINK_RESULT";
  private static final String DRIVER_PAYMENT_CHANNEL = "centralpay/driver_payment";
  private static final String DRIVER_PAYMENT_REQUEST_ACTION =
      "com.quarimex.tech.centralpay.action.PAY_CT_DRIVER_DAILY_FEE";
  private static final String DRIVER_PAYMENT_RESULT_ACTION =
      "com.quarimex.tech.ctdrivers.action.CENTRALPAY_PAYMENT_RESULT";
  private static final String VIDEO_LINK_CHANNEL = "centralpay/video_link";
  private static final String CT_DRIVERS_PACKAGE = "com.quarimex.tech.ctdrivers";
  private static final String CT_DRIVERS_ACTIVITY = "com.quarimex.tech.ctdrivers.MainActivity";
  /**
   * Compared against the host after it has been lowercased, so this constant must stay lowercase
   * or no https link will ever match.
   */
  private static final String VIDEO_LINK_HOST = "links.example";
  private static final Pattern VIDEO_LINK_HTTPS_PATH =
      Pattern.compile("^/v/([A-HJ-NP-Z2-9]{10})/?$");
  /**
   * In the custom-scheme form "v" sits in the host position, so the path holds only the code.
   */
  private static final Pattern VIDEO_LINK_SCHEME_PATH =
      Pattern.compile("^/([A-HJ-NP-Z2-9]{10})/?$");
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  /**
   * Enrolled keys default to this prefix. Aliases with TEMP_ALIAS_PREFIX exist only while
   * discoverCapabilities probes the keystore, and the probe deletes them in its finally block.
   */
  private static final String DEFAULT_ALIAS_PREFIX = "centralpay_device_key_";
  private static final String TEMP_ALIAS_PREFIX = "centralpay_temp_capability_probe_";
  /**
   * Values accepted in the userAuthMode argument; any other string falls through every check and
   * behaves like AUTH_MODE_NONE in generateKeyPair.
   */
  private static final String AUTH_MODE_NONE = "none";
  private static final String AUTH_MODE_BIOMETRIC = "biometric";
  private static final String AUTH_MODE_DEVICE_CREDENTIAL = "device_credential";

  /**
   * Channel result of a signing call that is waiting on BiometricPrompt. While it is non-null a
   * prompt is in flight, so signPayload rejects further prompted calls. Both prompt callbacks take
   * and clear it before answering.
   */
  private MethodChannel.Result pendingBiometricResult;
  private MethodChannel driverLinkChannel;
  private MethodChannel driverPaymentChannel;
  private MethodChannel videoLinkChannel;
  /**
   * Null when nothing is pending. The capture methods set these; completeDriverLink and
   * completeDriverPayment clear them just before starting the result intent, and only when the
   * nonce matched.
   */
  private Map<String, Object> pendingDriverLinkRequest;
  private Map<String, Object> pendingDriverPaymentRequest;
  /**
   * Cleared when Dart acknowledges videoLinkReceived with success for the same code, or when Dart
   * pulls it through consumePendingVideoLink.
   */
  private String pendingVideoLink;
  /**
   * Read on every touch in dispatchTouchEvent; written only inside the UI-thread runnable of
   * setSensitiveScreenProtection.
   */
  private boolean sensitiveScreenProtectionEnabled = false;
  /**
   * Wall-clock time of the last obscured-touch toast, used to throttle the notice to one per 4000
   * ms.
   */
  private long lastObscuredTouchNoticeAt = 0L;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only on first creation: a re-created instance would otherwise capture the same launching
    // intent again and re-raise a request that may already have been handled.
    if (savedInstanceState == null) captureDriverLinkRequest(getIntent());
    if (savedInstanceState == null) captureDriverPaymentRequest(getIntent());
    if (savedInstanceState == null) captureVideoLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that getIntent returns the newest one. Each capture checks its
    // own action, so at most one of the three calls below acts on a given intent.
    setIntent(intent);
    captureDriverLinkRequest(intent);
    captureDriverPaymentRequest(intent);
    captureVideoLink(intent);
  }

  private void captureVideoLink(Intent intent) {
    // Only VIEW intents are considered; link and payment requests use their own actions and are
    // ignored here.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    if (uri == null) return;
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
    String path = uri.getPath() == null ? "" : uri.getPath();
    Matcher matcher = null;
    if ("https".equals(scheme) && VIDEO_LINK_HOST.equals(host)) {
      matcher = VIDEO_LINK_HTTPS_PATH.matcher(path);
    } else if ("centralpay".equals(scheme) && "v".equals(host)) {
      matcher = VIDEO_LINK_SCHEME_PATH.matcher(path);
    }
    // Any other scheme or host combination leaves the matcher null, so the link is dropped
    // silently and any earlier pending code is kept.
    if (matcher == null || !matcher.matches()) return;
    pendingVideoLink = matcher.group(1);
    // Tries to push at once; if configureFlutterEngine has not run yet the code waits in
    // pendingVideoLink and is pushed from there.
    emitVideoLink();
  }

  private void emitVideoLink() {
    if (videoLinkChannel == null || pendingVideoLink == null) return;
    // Copied into a local so that the push and its acknowledgement both refer to the code actually
    // sent, even if a newer link replaces the field meanwhile.
    String code = pendingVideoLink;
    runOnUiThread(
        () ->
            videoLinkChannel.invokeMethod(
                "videoLinkReceived",
                code,
                new MethodChannel.Result() {
                  @Override
                  public void success(Object result) {
                    // Clears only if no newer code has arrived since this push. An error or
                    // notImplemented reply leaves the code pending so Dart can still pull it.
                    if (code.equals(pendingVideoLink)) pendingVideoLink = null;
                  }

                  @Override
                  public void error(String errorCode, String errorMessage, Object errorDetails) {}

                  @Override
                  public void notImplemented() {}
                }));
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // The handler is kept only by the channel registration, since no method is ever invoked toward
    // Dart on this channel.
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
        .setMethodCallHandler(this::handleDeviceSecurityCall);
    // Each channel is created before its emit call, so a request captured from the launching
    // intent, before the engine existed, is flushed right after setup.
    driverLinkChannel =
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), DRIVER_LINK_CHANNEL);
    driverLinkChannel.setMethodCallHandler(
        (call, result) -> {
          if ("consumePendingLinkRequest".equals(call.method)) {
            // Returns the pending map, or null, without clearing it; clearing happens only in
            // completeDriverLink after the nonce matched.
            result.success(pendingDriverLinkRequest);
            return;
          }
          if ("completeDriverLink".equals(call.method)) {
            completeDriverLink(call, result);
            return;
          }
          result.notImplemented();
        });
    emitDriverLinkRequest();
    driverPaymentChannel =
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(), DRIVER_PAYMENT_CHANNEL);
    driverPaymentChannel.setMethodCallHandler(
        (call, result) -> {
          if ("consumePendingPaymentRequest".equals(call.method)) {
            // Same pull contract as the link channel: the request stays pending until
            // completeDriverPayment accepts its nonce.
            result.success(pendingDriverPaymentRequest);
            return;
          }
          if ("completeDriverPayment".equals(call.method)) {
            completeDriverPayment(call, result);
            return;
          }
          result.notImplemented();
        });
    emitDriverPaymentRequest();
    videoLinkChannel =
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(), VIDEO_LINK_CHANNEL);
    videoLinkChannel.setMethodCallHandler(
        (call, result) -> {
          // Pull-and-clear, so a code handed out here is not handed out again by a later pull; a
          // videoLinkReceived acknowledgement then finds the field already empty.
          if ("consumePendingVideoLink".equals(call.method)) {
            String code = pendingVideoLink;
            pendingVideoLink = null;
            result.success(code);
          } else {
            result.notImplemented();
          }
        });
    emitVideoLink();
  }

  /**
   * A request is accepted only with a non-empty nonce and a requestingPackage extra equal to
   * CT_DRIVERS_PACKAGE. Anything else is ignored and leaves any earlier pending request in place.
   */
  private void captureDriverPaymentRequest(Intent intent) {
    if (intent == null || !DRIVER_PAYMENT_REQUEST_ACTION.equals(intent.getAction())) return;
    String requestNonce = safeExtra(intent, "requestNonce");
    String requestingPackage = safeExtra(intent, "requestingPackage");
    if (requestNonce.isEmpty() || !CT_DRIVERS_PACKAGE.equals(requestingPackage)) return;
    // Insertion order is kept for the map sent to Dart. Every value is a trimmed string, and a
    // missing extra becomes "".
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("requestNonce", requestNonce);
    request.put("orderId", safeExtra(intent, "orderId"));
    request.put("intentToken", safeExtra(intent, "intentToken"));
    request.put("merchantId", safeExtra(intent, "merchantId"));
    // The amount is forwarded as text and never parsed here, so Dart sees exactly what the sender
    // put in the extra.
    request.put("amountXof", safeExtra(intent, "amountXof"));
    // Runs after the token has been copied into the request map, so the token no longer remains in
    // the intent that getIntent returns.
    intent.removeExtra("intentToken");
    // A newer valid request replaces an older pending one, and completion must then present the
    // newer nonce.
    pendingDriverPaymentRequest = request;
    emitDriverPaymentRequest();
  }

  private void emitDriverPaymentRequest() {
    if (driverPaymentChannel == null || pendingDriverPaymentRequest == null) return;
    // Takes the map reference now, so the UI-thread push sends this request even if the field is
    // replaced or cleared before it runs.
    Map<String, Object> request = pendingDriverPaymentRequest;
    runOnUiThread(
        () -> driverPaymentChannel.invokeMethod("driverPaymentRequested", request));
  }

  private void completeDriverPayment(MethodCall call, MethodChannel.Result result) {
    try {
      String nonce = argString(call, "requestNonce", "");
      // With nothing pending the expected value is "", and since an empty nonce is refused, every
      // call fails. If "n1" is pending and Dart sends "n2", the result is
      // DRIVER_PAYMENT_REQUEST_MISMATCH and "n1" stays pending.
      String expected =
          pendingDriverPaymentRequest == null
              ? ""
              : String.valueOf(pendingDriverPaymentRequest.get("requestNonce"));
      if (nonce.isEmpty() || !nonce.equals(expected)) {
        result.error(
            "DRIVER_PAYMENT_REQUEST_MISMATCH",
            "La demande de paiement n’est plus valide.",
            null);
        return;
      }
      // Throws NameNotFoundException when the target package is absent, which reaches
      // CT_DRIVERS_NOT_INSTALLED before any state has changed.
      getPackageManager().getPackageInfo(CT_DRIVERS_PACKAGE, 0);
      Intent output = new Intent(DRIVER_PAYMENT_RESULT_ACTION);
      output.setComponent(new ComponentName(CT_DRIVERS_PACKAGE, CT_DRIVERS_ACTIVITY));
      output.putExtra("requestNonce", nonce);
      output.putExtra("orderId", argString(call, "orderId", ""));
      // A call without a status reports CANCELLED to the target app.
      output.putExtra("status", argString(call, "status", "CANCELLED"));
      output.putExtra("errorCode", argString(call, "errorCode", ""));
      output.putExtra("errorMessage", argString(call, "errorMessage", ""));
      // Asks the system to bring an existing instance of the target activity forward and deliver
      // through onNewIntent, rather than stacking a new copy when it is already on top.
      output.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // Cleared before startActivity. If the start throws, Dart gets
      // DRIVER_PAYMENT_DELIVERY_FAILED, and a retry with the same nonce then meets the mismatch
      // branch.
      pendingDriverPaymentRequest = null;
      startActivity(output);
      result.success(null);
    } catch (PackageManager.NameNotFoundException error) {
      result.error(
          "CT_DRIVERS_NOT_INSTALLED",
          "CT Drivers n’est pas installé sur ce téléphone.",
          null);
    } catch (Exception error) {
      // Details carry only the exception's simple class name, not its message.
      result.error(
          "DRIVER_PAYMENT_DELIVERY_FAILED",
          "Le résultat ne peut pas être remis à CT Drivers.",
          error.getClass().getSimpleName());
    }
  }

  /**
   * Uses the same acceptance rule as payment requests: a non-empty nonce and a requestingPackage
   * extra equal to CT_DRIVERS_PACKAGE.
   */
  private void captureDriverLinkRequest(Intent intent) {
    if (intent == null || !DRIVER_LINK_REQUEST_ACTION.equals(intent.getAction())) return;
    String nonce = safeExtra(intent, "requestNonce");
    String requestingPackage = safeExtra(intent, "requestingPackage");
    if (nonce.isEmpty() || !CT_DRIVERS_PACKAGE.equals(requestingPackage)) return;
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("requestNonce", nonce);
    // Only the revocation purpose adds fields; any other purpose sends the nonce alone. The target
    // name is cut to 80 characters, so a 100-character name arrives as its first 80.
    if ("driver_device_revocation".equals(safeExtra(intent, "purpose"))) {
      request.put("purpose", "driver_device_revocation");
      String targetDeviceName = safeExtra(intent, "targetDeviceName");
      request.put(
          "targetDeviceName",
          targetDeviceName.length() > 80 ? targetDeviceName.substring(0, 80) : targetDeviceName);
    }
    pendingDriverLinkRequest = request;
    emitDriverLinkRequest();
  }

  private void emitDriverLinkRequest() {
    if (driverLinkChannel == null || pendingDriverLinkRequest == null) return;
    // The lambda reads the field when it runs on the UI thread, not when it is queued.
    runOnUiThread(
        () -> driverLinkChannel.invokeMethod("driverLinkRequested", pendingDriverLinkRequest));
  }

  private void completeDriverLink(MethodCall call, MethodChannel.Result result) {
    try {
      String nonce = argString(call, "requestNonce", "");
      String expected =
          pendingDriverLinkRequest == null
              ? ""
              : String.valueOf(pendingDriverLinkRequest.get("requestNonce"));
      // Same nonce rule as completeDriverPayment: an empty value, or no pending request, always
      // yields DRIVER_LINK_REQUEST_MISMATCH.
      if (nonce.isEmpty() || !nonce.equals(expected)) {
        result.error(
            "DRIVER_LINK_REQUEST_MISMATCH", "La demande de liaison n’est plus valide.", null);
        return;
      }
      getPackageManager().getPackageInfo(CT_DRIVERS_PACKAGE, 0);
      Intent output = new Intent(DRIVER_LINK_RESULT_ACTION);
      output.setComponent(new ComponentName(CT_DRIVERS_PACKAGE, CT_DRIVERS_ACTIVITY));
      output.putExtra("requestNonce", nonce);
      // A non-empty assertion is sent alone as the success signal. Otherwise errorCode and
      // errorMessage are sent, defaulting to a cancellation, so the target app never receives both
      // an assertion and an error.
      String assertion = argString(call, "assertion", "");
      if (!assertion.isEmpty()) {
        output.putExtra("assertion", assertion);
      } else {
        output.putExtra(
            "errorCode", argString(call, "errorCode", "CENTRALPAY_LINK_CANCELLED"));
        output.putExtra(
            "errorMessage",
            argString(call, "errorMessage", "La liaison CentralPay a été annulée."));
      }
      output.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      pendingDriverLinkRequest = null;
      startActivity(output);
      result.success(null);
    } catch (PackageManager.NameNotFoundException error) {
      result.error(
          "CT_DRIVERS_NOT_INSTALLED",
          "CT Drivers n’est pas installé sur ce téléphone.",
          null);
    } catch (Exception error) {
      result.error(
          "DRIVER_LINK_DELIVERY_FAILED",
          "La liaison ne peut pas être remise à CT Drivers.",
          error.getClass().getSimpleName());
    }
  }

  /**
   * Missing extras become "" and present ones are trimmed, so callers can test emptiness without
   * null checks.
   */
  private String safeExtra(Intent intent, String name) {
    String value = intent.getStringExtra(name);
    return value == null ? "" : value.trim();
  }

  @Override
  public boolean dispatchTouchEvent(android.view.MotionEvent event) {
    // While protection is on, any event that the system marks as passing through a window drawn
    // over this one is consumed, returning true, and never reaches Flutter.
    if (sensitiveScreenProtectionEnabled
        && event != null
        && (event.getFlags() & android.view.MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
      // Only the first event of a gesture triggers the notice, so a swipe does not toast once per
      // move event.
      if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
        explainObscuredTouch();
      }
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  private void explainObscuredTouch() {
    long now = System.currentTimeMillis();
    // For example, a notice at 10000 ms suppresses further notices until 14000 ms; touches in
    // between are still swallowed.
    if (now - lastObscuredTouchNoticeAt < 4000L) return;
    lastObscuredTouchNoticeAt = now;
    Toast.makeText(
            this,
            "Une autre application s'affiche par-dessus CentralPay. "
                + "Fermez sa bulle ou sa fenêtre flottante, puis touchez à nouveau.",
            Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Maps synchronous exceptions to channel errors. KeyPermanentlyInvalidatedException is caught
   * before InvalidKeyException because it is a subclass. Failures inside the prompt callback are
   * answered there, not here.
   */
  private void handleDeviceSecurityCall(MethodCall call, MethodChannel.Result result) {
    try {
      switch (call.method) {
        case "discoverCapabilities":
          result.success(discoverCapabilities());
          break;
        case "enrollDeviceKey":
          enrollDeviceKey(call, result);
          break;
        case "signPayload":
          signPayload(call, result);
          break;
        case "deleteDeviceKey":
          deleteDeviceKey(call, result);
          break;
        case "setSensitiveScreenProtection":
          setSensitiveScreenProtection(call, result);
          break;
        case "openSecuritySettings":
          result.success(openSecuritySettings());
          break;
        default:
          result.notImplemented();
          break;
      }
    } catch (KeyPermanentlyInvalidatedException error) {
      fail(result, "KEY_INVALIDATED", "Device key invalidated by platform security change.", details(error));
    } catch (InvalidKeyException error) {
      fail(result, "SECURE_KEY_NOT_AVAILABLE", "Device key cannot be used for signing.", details(error));
    } catch (Exception error) {
      fail(result, "MOBILE_DEVICE_SECURITY_ERROR", "Device security operation failed.", details(error));
    }
  }

  /**
   * Every entry is built through capability() and therefore carries status, available, reason and
   * a timestamp. The keystore probes actually generate and delete temporary keys, so each call
   * performs real keystore work.
   */
  private Map<String, Object> discoverCapabilities() {
    Map<String, Object> capabilities = new LinkedHashMap<>();
    PackageManager pm = getPackageManager();
    boolean keyStoreAvailable = isAndroidKeyStoreAvailable();
    // The plain probe reveals the default storage level. The StrongBox probe runs only when the
    // device declares the feature and the keystore loaded.
    KeyProtectionProbe keyProtection =
        keyStoreAvailable ? probeKeyProtection(false) : KeyProtectionProbe.unknown("keystore_unavailable");
    KeyProtectionProbe strongBoxProtection =
        hasStrongBoxFeature(pm) && keyStoreAvailable
            ? probeKeyProtection(true)
            : KeyProtectionProbe.unsupported("strongbox_feature_absent");
    int strongBiometricStatus = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    int biometricStatus = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    int deviceCredentialStatus = canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    boolean frontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

    // Counts as hardware-backed if either probe produced a secure-hardware key.
    boolean hardwareBacked = keyProtection.hardwareBacked || strongBoxProtection.strongBoxBacked;
    Map<String, Object> biometric = biometricCapability(strongBiometricStatus);
    Map<String, Object> playIntegrity = packageCapability("com.google.android.gms", "google_play_services");
    capabilities.put("version", "centralpay.mobile-device-capabilities.v1");
    capabilities.put("platform", "android");
    capabilities.put("osVersion", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
    capabilities.put("appVersion", appVersionName());
    capabilities.put("appBuild", String.valueOf(appVersionCode()));
    capabilities.put("deviceKeyAvailable", capability(keyStoreAvailable ? "SUPPORTED" : "UNSUPPORTED", keyStoreAvailable ? "android_keystore_available" : "android_keystore_unavailable"));
    // The reason comes from the plain probe even when only the StrongBox probe succeeded.
    capabilities.put("hardwareBackedKeyAvailable", capability(hardwareBacked ? "SUPPORTED" : "UNSUPPORTED", hardwareBacked ? keyProtection.storageClass : keyProtection.reason));
    capabilities.put("strongBoxAvailable", capability(strongBoxProtection.status, strongBoxProtection.reason));
    capabilities.put("secureEnclaveAvailable", capability("UNSUPPORTED", "android_platform"));
    // Reports strong-biometric status when it is SUCCESS, and weak status otherwise. If strong
    // gives NONE_ENROLLED but weak gives SUCCESS, this entry shows SUPPORTED while biometricStrong
    // shows NOT_ENROLLED.
    capabilities.put("biometricAvailable", biometricCapability(strongBiometricStatus == BiometricManager.BIOMETRIC_SUCCESS ? strongBiometricStatus : biometricStatus));
    capabilities.put("biometricType", biometricType(pm));
    capabilities.put("biometricStrong", biometric);
    capabilities.put("biometricEnrollmentState", biometricCapability(strongBiometricStatus));
    capabilities.put("deviceCredentialFallbackAvailable", biometricCapability(deviceCredentialStatus));
    boolean deviceSecure = isDeviceSecure();
    capabilities.put("deviceSecure", capability(deviceSecure ? "SUPPORTED" : "NOT_ENROLLED", deviceSecure ? "screen_lock_set" : "screen_lock_absent"));
    capabilities.put("frontCameraAvailable", capability(frontCamera ? "SUPPORTED" : "UNSUPPORTED", frontCamera ? "front_camera_present" : "front_camera_absent"));
    capabilities.put("cameraPermissionState", cameraPermissionCapability(frontCamera));
    capabilities.put("playIntegrityAvailable", playIntegrity);
    capabilities.put("appAttestAvailable", capability("UNSUPPORTED", "android_platform"));
    capabilities.put("deviceCheckAvailable", capability("UNSUPPORTED", "android_platform"));
    // Derived only from whether the Google Play services package is installed, which the reason
    // string marks as a hint.
    capabilities.put("attestationSupported", capability(Boolean.TRUE.equals(playIntegrity.get("available")) ? "SUPPORTED" : "UNSUPPORTED", "play_integrity_declared_hint"));
    // Supported only when the keystore loads and strong biometrics can authenticate. Otherwise the
    // entry copies the strong-biometric status and reason, for example NOT_ENROLLED and
    // biometric_not_enrolled.
    boolean deviceKeyBiometricGatingSupported =
        keyStoreAvailable
            && "SUPPORTED".equals(biometric.get("status"));
    capabilities.put(
        "deviceKeyBiometricGatingSupported",
        capability(
            deviceKeyBiometricGatingSupported ? "SUPPORTED" : String.valueOf(biometric.get("status")),
            deviceKeyBiometricGatingSupported
                ? "keystore_biometric_strong_supported"
                : String.valueOf(biometric.get("reason"))));
    capabilities.put("keyProtection", keyProtection.toMap(false));
    capabilities.put("screenSecurity", capability("SUPPORTED", "flag_secure_and_obscured_touch_filter_available"));
    return capabilities;
  }

  /**
   * Validates in a fixed order before any key exists: attestation arguments, screen-lock mode,
   * alias and id defaults, keystore availability, then strong-biometric readiness. Only after all
   * pass does it touch the stored alias and generate the key.
   */
  private void enrollDeviceKey(MethodCall call, MethodChannel.Result result) throws Exception {
    String deviceId = argString(call, "deviceId", "");
    String alias = argString(call, "alias", "");
    String keyId = argString(call, "keyId", "");
    // An explicit userAuthMode wins. Without it, the requireBiometric boolean, true by default,
    // picks biometric or none.
    String userAuthMode = argString(
        call,
        "userAuthMode",
        argBool(call, "requireBiometric", true)
            ? AUTH_MODE_BIOMETRIC
            : AUTH_MODE_NONE);
    boolean requireBiometric = AUTH_MODE_BIOMETRIC.equals(userAuthMode);
    boolean preferStrongBox = argBool(call, "preferStrongBox", true);
    boolean requireStrongBox = argBool(call, "requireStrongBox", false);
    boolean invalidateOnBiometricChange = argBool(call, "invalidateOnBiometricEnrollmentChange", true);
    boolean allowReplacement = argBool(call, "allowReplacement", false);
    byte[] attestationChallenge = argBytes(call, "attestationChallenge");
    // Presence of the argument is enough to request attestation. A null or undecodable value then
    // gives argBytes null and is refused, as is any length other than 32 bytes or a request that
    // also allows replacement.
    boolean requestAttestation = call.hasArgument("attestationChallenge");
    if (requestAttestation
        && (attestationChallenge == null
            || attestationChallenge.length != 32
            || allowReplacement)) {
      fail(
          result,
          "DEVICE_ATTESTATION_CHALLENGE_INVALID",
          "A fresh server challenge and a new device key are required.",
          null);
      return;
    }
    // Screen-lock-only keys need API 30, where setUserAuthenticationParameters exists, and a
    // secure lock screen.
    if (AUTH_MODE_DEVICE_CREDENTIAL.equals(userAuthMode)
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isDeviceSecure())) {
      fail(
          result,
          "DEVICE_CREDENTIAL_NOT_AVAILABLE",
          "Screen lock protected keys are not available on this device.",
          null);
      return;
    }
    // The default alias is derived from the sanitized deviceId, or from a random UUID when none is
    // given. For example, deviceId "a b/c" gives "centralpay_device_key_a_b_c".
    if (alias.isEmpty()) {
      alias = DEFAULT_ALIAS_PREFIX + safeAliasPart(deviceId.isEmpty() ? UUID.randomUUID().toString() : deviceId);
    }
    if (keyId.isEmpty()) {
      // The generated id is "cpk_" followed by the 32 hex digits of a UUID with its dashes
      // removed.
      keyId = "cpk_" + UUID.randomUUID().toString().replace("-", "");
    }
    if (!isAndroidKeyStoreAvailable()) {
      fail(result, "SECURE_KEY_NOT_AVAILABLE", "Android Keystore is not available.", null);
      return;
    }
    // Checked before the keystore is touched, so no key is created when no strong biometric could
    // ever unlock it.
    if (requireBiometric) {
      int availability = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
      if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
        fail(
            result,
            capabilityErrorForBiometricResult(availability),
            "Strong biometric authentication is not available.",
            biometricCapability(availability));
        return;
      }
    }

    KeyStore keyStore = loadKeyStore();
    // An existing alias is refused unless replacement is allowed. Replacement deletes the old
    // entry first, so a failed generation afterwards leaves no key under the alias.
    if (keyStore.containsAlias(alias)) {
      if (!allowReplacement) {
        fail(result, "DEVICE_KEY_ALREADY_EXISTS", "Device key already exists for this alias.", null);
        return;
      }
      keyStore.deleteEntry(alias);
    }

    KeyPair keyPair;
    try {
      keyPair = generateKeyPair(
          alias,
          userAuthMode,
          preferStrongBox,
          requireStrongBox,
          invalidateOnBiometricChange,
          attestationChallenge);
    } catch (StrongBoxUnavailableException error) {
      // Without a hard StrongBox requirement, generation is retried once on the default keystore
      // with all other settings unchanged.
      if (requireStrongBox) {
        throw error;
      }
      keyPair = generateKeyPair(
          alias,
          userAuthMode,
          false,
          false,
          invalidateOnBiometricChange,
          attestationChallenge);
    }
    String publicKeyPem = publicKeyToPem(keyPair.getPublic());
    // The key's real properties are read back after generation, since the requested settings and
    // what the platform granted can differ.
    KeyProtectionProbe protection = inspectKey(alias);
    List<String> attestationCertificates = null;
    if (requestAttestation) {
      // Biometric mode needs biometric-only gating with no credential fallback. Screen-lock mode
      // needs authenticatorClass DEVICE_CREDENTIAL. Mode none needs no user authentication at all.
      boolean protectionMatchesRequest =
          AUTH_MODE_BIOMETRIC.equals(userAuthMode)
              ? protection.biometricGated
                  && !protection.deviceCredentialFallbackAllowed
              : AUTH_MODE_DEVICE_CREDENTIAL.equals(userAuthMode)
                  ? "DEVICE_CREDENTIAL".equals(protection.authenticatorClass)
                  : !protection.userAuthenticationRequired;
      boolean hardwareBacked =
          protection.hardwareBacked
              && protectionMatchesRequest;
      // The newly generated key is deleted before failing, so no key that did not meet the
      // attestation request remains under the alias.
      if (!hardwareBacked) {
        keyStore.deleteEntry(alias);
        fail(
            result,
            "DEVICE_HARDWARE_ATTESTATION_UNAVAILABLE",
            "A hardware-backed signing key is required.",
            null);
        return;
      }
      try {
        // On failure the key is also deleted; the rethrown InvalidKeyException reaches the handler
        // as SECURE_KEY_NOT_AVAILABLE.
        attestationCertificates = keyAttestationCertificates(alias, keyPair.getPublic());
      } catch (Exception error) {
        keyStore.deleteEntry(alias);
        throw error;
      }
    }

    Map<String, Object> response = new LinkedHashMap<>();
    response.put("keyAlias", alias);
    response.put("keyId", keyId);
    response.put("publicKey", publicKeyPem);
    response.put("keyAlgorithm", "ES256");
    response.put("signatureAlgorithm", "ES256");
    response.put("signatureEncoding", "DER");
    response.put("created", true);
    response.put("keyProtection", protection.toMap(false));
    // Echoes the StrongBox preference, while strongBoxBacked reports what was actually obtained
    // after any fallback.
    response.put("strongBoxRequested", preferStrongBox);
    response.put("strongBoxBacked", protection.strongBoxBacked);
    if (attestationCertificates != null) {
      response.put("attestationCertificates", attestationCertificates);
    }
    result.success(response);
  }

  /**
   * Validates arguments and expiry, initializes a SHA256withECDSA signer, and then signs either
   * directly or after a prompt, depending on the key's stored protection. The prompt path answers
   * the channel asynchronously from the callback.
   */
  private void signPayload(MethodCall call, MethodChannel.Result result) throws Exception {
    String alias = argString(call, "alias", "");
    String payload = argString(call, "payload", "");
    String keyId = argString(call, "keyId", "");
    boolean requireBiometric = argBool(call, "requireBiometric", true);
    String title = argString(call, "title", "Verification CentralPay");
    String subtitle = argString(call, "subtitle", "Confirmez cette operation sensible");
    if (alias.isEmpty() || payload.isEmpty()) {
      fail(result, "DEVICE_PROOF_PAYLOAD_REQUIRED", "Key alias and payload are required.", null);
      return;
    }
    // An unparseable or absent expiry yields null and disables the expiry check. Otherwise the
    // expiry must be strictly in the future, both here and again after the prompt.
    Date expiresAt = argDate(call, "expiresAt");
    if (expiresAt != null && !expiresAt.after(new Date())) {
      fail(result, "CHALLENGE_EXPIRED", "Challenge has expired.", null);
      return;
    }

    // Null only when the alias is missing. A present entry that is not a private key would fail
    // the cast inside loadPrivateKey and reach the generic handler error.
    PrivateKey privateKey = loadPrivateKey(alias);
    if (privateKey == null) {
      fail(result, "SECURE_KEY_NOT_AVAILABLE", "Device key is not enrolled on this device.", null);
      return;
    }

    Signature signature = Signature.getInstance("SHA256withECDSA");
    // Initialized before the prompt so that this exact instance can be wrapped in the CryptoObject
    // that the prompt authorizes. An invalidated key throws here and is reported as
    // KEY_INVALIDATED.
    signature.initSign(privateKey);

    KeyProtectionProbe protection = inspectKey(alias);
    boolean credentialKey =
        "DEVICE_CREDENTIAL".equals(protection.authenticatorClass);
    // A prompt is shown only when the key itself requires authentication. A key created without
    // authentication is signed directly even if requireBiometric is true.
    if (protection.userAuthenticationRequired
        && (requireBiometric || protection.biometricGated || credentialKey)) {
      if (pendingBiometricResult != null) {
        fail(
            result,
            "DUPLICATE_STEP_UP_SUBMISSION",
            "Another biometric signing operation is already in progress.",
            null);
        return;
      }
      // Screen-lock keys are prompted with the device credential only; every other prompted key
      // uses strong biometrics.
      int authenticators =
          credentialKey
              ? BiometricManager.Authenticators.DEVICE_CREDENTIAL
              : BiometricManager.Authenticators.BIOMETRIC_STRONG;
      int availability = canAuthenticate(authenticators);
      if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
        fail(
            result,
            capabilityErrorForBiometricResult(availability),
            "Device authentication is not available.",
            biometricCapability(availability));
        return;
      }
      // Set only after the availability checks pass, so an early failure never leaves a prompt
      // marked as in flight.
      pendingBiometricResult = result;
      final String authClass =
          credentialKey ? "DEVICE_CREDENTIAL" : "BIOMETRIC_STRONG";
      BiometricPrompt.PromptInfo.Builder promptBuilder =
          new BiometricPrompt.PromptInfo.Builder()
              .setTitle(title)
              .setAllowedAuthenticators(authenticators);
      // The cancel button is added only for biometric prompts, because the prompt builder does not
      // accept a negative button when device credential is allowed.
      if (!credentialKey) {
        promptBuilder.setNegativeButtonText("Annuler");
      }
      if (!subtitle.isEmpty()) {
        promptBuilder.setSubtitle(subtitle);
      }

      BiometricPrompt prompt = new BiometricPrompt(
          this,
          ContextCompat.getMainExecutor(this),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
              // Taken and cleared before any work, so a new signing call can start even if signing
              // below throws.
              MethodChannel.Result callbackResult = pendingBiometricResult;
              pendingBiometricResult = null;
              try {
                BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
                // Uses the signer returned by the prompt, which is the instance the successful
                // authentication unlocked.
                Signature authenticatedSignature = cryptoObject == null ? null : cryptoObject.getSignature();
                if (authenticatedSignature == null) {
                  fail(callbackResult, "SECURE_KEY_NOT_AVAILABLE", "Biometric prompt did not return an authenticated signing key.", null);
                  return;
                }
                // Expiry is checked again because the user may have spent a long time on the
                // prompt.
                if (expiresAt != null && !expiresAt.after(new Date())) {
                  fail(callbackResult, "CHALLENGE_EXPIRED", "Challenge has expired.", null);
                  return;
                }
                // Passes true for biometricUsed on every non-credential key, which forces
                // BIOMETRIC_STRONG into the reported authenticatorClass.
                Map<String, Object> response = signWithInitializedSignature(alias, keyId, payload, authenticatedSignature, authClass, !credentialKey);
                callbackResult.success(response);
              } catch (KeyPermanentlyInvalidatedException error) {
                fail(callbackResult, "KEY_INVALIDATED", "Device key invalidated by platform security change.", details(error));
              } catch (Exception error) {
                fail(callbackResult, "DEVICE_SIGNATURE_FAILED", "Device signature failed.", details(error));
              }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
              // Every terminal prompt error, including user cancel, clears the pending result and
              // maps the platform code through biometricPromptErrorCode.
              MethodChannel.Result callbackResult = pendingBiometricResult;
              pendingBiometricResult = null;
              fail(callbackResult, biometricPromptErrorCode(errorCode), errString.toString(), null);
            }

            @Override
            public void onAuthenticationFailed() {
              // Let the platform prompt remain open.
            }
          });
      // Returns at once; the channel result is answered later by a callback on the main executor.
      prompt.authenticate(promptBuilder.build(), new BiometricPrompt.CryptoObject(signature));
      return;
    }

    Map<String, Object> response =
        signWithInitializedSignature(alias, keyId, payload, signature, "NONE", false);
    result.success(response);
  }

  /**
   * Signs the UTF-8 bytes of the payload; the keystore EC signer produces a DER-encoded ECDSA
   * signature, sent as unwrapped Base64. The key is inspected again so that the response describes
   * its current protection.
   */
  private Map<String, Object> signWithInitializedSignature(
      String alias, String keyId, String payload, Signature signature, String authClass, boolean biometricGated) throws Exception {
    signature.update(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    byte[] signed = signature.sign();
    KeyProtectionProbe protection = inspectKey(alias);
    Map<String, Object> keyProtection = protection.toMap(biometricGated);
    // Replaces the class that toMap computed with the class of the authenticator actually used for
    // this signature.
    keyProtection.put("authenticatorClass", authClass);

    Map<String, Object> response = new LinkedHashMap<>();
    response.put("signature", Base64.encodeToString(signed, Base64.NO_WRAP));
    response.put("signatureEncoding", "DER");
    response.put("signatureAlgorithm", "ES256");
    response.put("keyAlias", alias);
    response.put("keyId", keyId);
    response.put("localAuthClass", authClass);
    response.put("biometricGated", protection.biometricGated);
    response.put("keyStorageClass", protection.storageClass);
    response.put("hardwareBacked", protection.hardwareBacked);
    response.put("keyProtection", keyProtection);
    return response;
  }

  /**
   * Returns deleted false, not an error, when the alias does not exist, so repeated deletes
   * succeed.
   */
  private void deleteDeviceKey(MethodCall call, MethodChannel.Result result) throws Exception {
    String alias = argString(call, "alias", "");
    if (alias.isEmpty()) {
      fail(result, "DEVICE_KEY_ALIAS_REQUIRED", "Key alias is required.", null);
      return;
    }
    KeyStore keyStore = loadKeyStore();
    boolean existed = keyStore.containsAlias(alias);
    if (existed) {
      keyStore.deleteEntry(alias);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("deleted", existed);
    response.put("keyAlias", alias);
    result.success(response);
  }

  /**
   * Enabled by default when the argument is absent. Window flags are changed, and the result
   * answered, on the UI thread, and the touch filter flag is set together with FLAG_SECURE.
   */
  private void setSensitiveScreenProtection(MethodCall call, MethodChannel.Result result) {
    boolean enabled = argBool(call, "enabled", true);
    runOnUiThread(() -> {
      sensitiveScreenProtectionEnabled = enabled;
      if (enabled) {
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      Map<String, Object> response = new LinkedHashMap<>();
      response.put("enabled", enabled);
      response.put("screenshotProtection", enabled ? "SUPPORTED" : "DISABLED");
      response.put(
          "tapjackingProtection",
          enabled ? "OBSCURED_TOUCHES_FILTERED" : "DISABLED");
      result.success(response);
    });
  }

  /**
   * Creates a P-256 signing key restricted to SHA-256 with a self-signed certificate. Its validity
   * runs from one minute before now to 10 times 365 days after, which is 315,360,000,000 ms.
   */
  private KeyPair generateKeyPair(
      String alias,
      String userAuthMode,
      boolean preferStrongBox,
      boolean requireStrongBox,
      boolean invalidateOnBiometricChange,
      byte[] attestationChallenge) throws Exception {
    boolean requireBiometric = AUTH_MODE_BIOMETRIC.equals(userAuthMode);
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setCertificateSubject(new javax.security.auth.x500.X500Principal("CN=CentralPay Device Key"))
        .setCertificateSerialNumber(BigInteger.ONE)
        .setCertificateNotBefore(new Date(System.currentTimeMillis() - 60_000L))
        .setCertificateNotAfter(new Date(System.currentTimeMillis() + 10L * 365L * 24L * 60L * 60L * 1000L));

    if (requireBiometric) {
      builder.setUserAuthenticationRequired(true);
      builder.setInvalidatedByBiometricEnrollment(invalidateOnBiometricChange);
      // On API 30 and later, a timeout of 0 with strong biometrics requires authentication for
      // every single use. Below that, a validity of -1 gives per-use biometric authentication
      // through the older API, which inspectKey reads back the same way.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setUserAuthenticationParameters(
            0, KeyProperties.AUTH_BIOMETRIC_STRONG);
      } else {
        builder.setUserAuthenticationValidityDurationSeconds(-1);
      }
    } else if (AUTH_MODE_DEVICE_CREDENTIAL.equals(userAuthMode)
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      builder.setUserAuthenticationRequired(true);
      builder.setUserAuthenticationParameters(
          0, KeyProperties.AUTH_DEVICE_CREDENTIAL);
    }
    // Only a non-empty challenge is passed, which makes the keystore attach an attestation chain
    // to the key.
    if (attestationChallenge != null && attestationChallenge.length > 0) {
      builder.setAttestationChallenge(attestationChallenge);
    }

    // StrongBox is requested only on API 28 and later when the feature is declared. Generation can
    // still throw StrongBoxUnavailableException, which the callers handle.
    if ((preferStrongBox || requireStrongBox) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasStrongBoxFeature(getPackageManager())) {
      builder.setIsStrongBoxBacked(true);
    }
    generator.initialize(builder.build());
    return generator.generateKeyPair();
  }

  /**
   * Returns null for a missing alias. A present entry is cast to PrivateKey, and the null password
   * reflects that keystore keys carry no password.
   */
  private PrivateKey loadPrivateKey(String alias) throws Exception {
    KeyStore keyStore = loadKeyStore();
    if (!keyStore.containsAlias(alias)) {
      return null;
    }
    return (PrivateKey) keyStore.getKey(alias, null);
  }

  private KeyStore loadKeyStore() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
    // AndroidKeyStore must be loaded with a null parameter before its entries can be read.
    keyStore.load(null);
    return keyStore;
  }

  /**
   * Treats any failure to load the keystore as unavailable; the exception itself is discarded.
   */
  private boolean isAndroidKeyStoreAvailable() {
    try {
      loadKeyStore();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private KeyProtectionProbe probeKeyProtection(boolean requestStrongBox) {
    // A random suffix keeps probe aliases from colliding with enrolled keys or with a concurrent
    // probe.
    String probeAlias = TEMP_ALIAS_PREFIX + UUID.randomUUID();
    try {
      // The probe key has no user authentication, so inspectKey can read its storage level without
      // a prompt.
      generateKeyPair(probeAlias, AUTH_MODE_NONE, requestStrongBox, requestStrongBox, false, null);
      return inspectKey(probeAlias);
    } catch (StrongBoxUnavailableException error) {
      // When StrongBox cannot be used right now, the probe reports TEMPORARILY_UNAVAILABLE rather
      // than UNSUPPORTED.
      return KeyProtectionProbe.temporarilyUnavailable("strongbox_unavailable");
    } catch (Exception error) {
      return requestStrongBox
          ? KeyProtectionProbe.temporarilyUnavailable(error.getClass().getSimpleName())
          : KeyProtectionProbe.unknown(error.getClass().getSimpleName());
    } finally {
      // Runs on success and on every failure, so no probe key remains afterwards unless the
      // deletion itself fails.
      try {
        KeyStore keyStore = loadKeyStore();
        if (keyStore.containsAlias(probeAlias)) {
          keyStore.deleteEntry(probeAlias);
        }
      } catch (Exception ignored) {
        // Probe cleanup is best-effort.
      }
    }
  }

  /**
   * Reads KeyInfo through a keystore KeyFactory. On API 31 and later the security level decides
   * the storage class; on older levels, or an unlisted level, isInsideSecureHardware chooses TEE
   * or SOFTWARE. For example, a hardware key on API 29 reports "TEE".
   */
  private KeyProtectionProbe inspectKey(String alias) {
    try {
      PrivateKey privateKey = loadPrivateKey(alias);
      if (privateKey == null) {
        return KeyProtectionProbe.unknown("key_not_found");
      }
      KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), KEYSTORE_PROVIDER);
      KeyInfo info = factory.getKeySpec(privateKey, KeyInfo.class);
      String storageClass = "UNKNOWN";
      boolean hardwareBacked = info.isInsideSecureHardware();
      boolean strongBoxBacked = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        int securityLevel = info.getSecurityLevel();
        if (securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
          storageClass = "STRONGBOX";
          strongBoxBacked = true;
          hardwareBacked = true;
        } else if (securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
          storageClass = "TEE";
          hardwareBacked = true;
        } else if (securityLevel == KeyProperties.SECURITY_LEVEL_SOFTWARE) {
          storageClass = "SOFTWARE";
          hardwareBacked = false;
        }
      }
      if ("UNKNOWN".equals(storageClass)) {
        storageClass = hardwareBacked ? "TEE" : "SOFTWARE";
      }

      boolean userAuthenticationRequired = info.isUserAuthenticationRequired();
      boolean biometricGated = false;
      boolean deviceCredentialFallbackAllowed = false;
      boolean invalidatedByBiometricEnrollment = false;
      String authenticatorClass =
          userAuthenticationRequired ? "USER_AUTHENTICATION" : "NONE";
      // On API 30 and later, biometric-only gating requires the strong-biometric bit without the
      // credential bit. Strong biometrics plus device credential report class BIOMETRIC_STRONG
      // with biometricGated false and fallback true.
      if (userAuthenticationRequired) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          int authTypes = info.getUserAuthenticationType();
          boolean biometricAllowed =
              (authTypes & KeyProperties.AUTH_BIOMETRIC_STRONG) != 0;
          deviceCredentialFallbackAllowed =
              (authTypes & KeyProperties.AUTH_DEVICE_CREDENTIAL) != 0;
          biometricGated = biometricAllowed && !deviceCredentialFallbackAllowed;
          authenticatorClass = biometricAllowed
              ? "BIOMETRIC_STRONG"
              : deviceCredentialFallbackAllowed ? "DEVICE_CREDENTIAL" : authenticatorClass;
        } else {
          // Below API 30, a validity of -1 is read as biometric gating, which mirrors how
          // generateKeyPair creates biometric keys there.
          biometricGated =
              info.getUserAuthenticationValidityDurationSeconds() == -1;
          authenticatorClass = biometricGated ? "BIOMETRIC_STRONG" : authenticatorClass;
        }
        invalidatedByBiometricEnrollment =
            info.isInvalidatedByBiometricEnrollment();
      }
      // The reason is the lowercase storage class, for example "tee" or "strongbox".
      return new KeyProtectionProbe(
          "SUPPORTED",
          storageClass,
          storageClass.toLowerCase(Locale.US),
          hardwareBacked,
          strongBoxBacked,
          userAuthenticationRequired,
          biometricGated,
          deviceCredentialFallbackAllowed,
          invalidatedByBiometricEnrollment,
          authenticatorClass);
    } catch (Exception error) {
      // Any failure to read the key yields UNKNOWN with the exception's simple class name as the
      // reason.
      return KeyProtectionProbe.unknown(error.getClass().getSimpleName());
    }
  }

  /**
   * The StrongBox feature constant exists only from API 28, so older devices always report false
   * here.
   */
  private boolean hasStrongBoxFeature(PackageManager pm) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
  }

  private boolean isDeviceSecure() {
    try {
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      return keyguardManager != null && keyguardManager.isDeviceSecure();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Tries each settings screen in order and returns the action of the first one that starts, or ""
   * when none does. API 30 and later opens biometric enrollment for strong biometrics or a device
   * credential; API 28 and 29 open fingerprint enrollment.
   */
  private String openSecuritySettings() {
    List<Intent> candidates = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Intent biometricEnroll = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
      biometricEnroll.putExtra(
          "android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",
          BiometricManager.Authenticators.BIOMETRIC_STRONG |
              BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      candidates.add(biometricEnroll);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      candidates.add(new Intent(Settings.ACTION_FINGERPRINT_ENROLL));
    }
    candidates.add(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    candidates.add(new Intent(Settings.ACTION_SETTINGS));
    for (Intent intent : candidates) {
      try {
        startActivity(intent);
        return intent.getAction();
      } catch (Exception ignored) {
        // Try the next system settings surface.
      }
    }
    return "";
  }

  /**
   * A thrown exception becomes -1. That value is not among the cases the mappers below list, so it
   * maps to UNKNOWN or BIOMETRIC_NOT_AVAILABLE.
   */
  private int canAuthenticate(int authenticators) {
    try {
      return BiometricManager.from(this).canAuthenticate(authenticators);
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Folds BiometricManager results into the capability status vocabulary; hardware that is busy
   * and a pending security update both count as TEMPORARILY_UNAVAILABLE.
   */
  private Map<String, Object> biometricCapability(int result) {
    switch (result) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        return capability("SUPPORTED", "available");
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
        return capability("UNSUPPORTED", "authenticator_combination_unsupported");
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        return capability("UNSUPPORTED", "biometric_hardware_absent");
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return capability("NOT_ENROLLED", "biometric_not_enrolled");
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
      case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
        return capability("TEMPORARILY_UNAVAILABLE", result == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ? "security_update_required" : "biometric_hardware_unavailable");
      default:
        return capability("UNKNOWN", "biometric_status_unknown");
    }
  }

  /**
   * Error code used when an availability check fails before a prompt. A busy sensor is reported as
   * BIOMETRIC_LOCKED_OUT, and every other failure as BIOMETRIC_NOT_AVAILABLE.
   */
  private String capabilityErrorForBiometricResult(int result) {
    switch (result) {
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "BIOMETRIC_NOT_ENROLLED";
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: return "BIOMETRIC_LOCKED_OUT";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED: return "BIOMETRIC_NOT_AVAILABLE";
      default: return "BIOMETRIC_NOT_AVAILABLE";
    }
  }

  /**
   * Maps terminal prompt errors to channel codes. Timeouts and system cancellation count as
   * temporary, and unlisted codes become BIOMETRIC_AUTH_FAILED.
   */
  private String biometricPromptErrorCode(int errorCode) {
    switch (errorCode) {
      case BiometricPrompt.ERROR_USER_CANCELED:
      case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
        return "USER_CANCELLED";
      case BiometricPrompt.ERROR_LOCKOUT:
      case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
        return "BIOMETRIC_LOCKED_OUT";
      case BiometricPrompt.ERROR_NO_BIOMETRICS:
        return "BIOMETRIC_NOT_ENROLLED";
      case BiometricPrompt.ERROR_HW_NOT_PRESENT:
      case BiometricPrompt.ERROR_HW_UNAVAILABLE:
      case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
        return "BIOMETRIC_NOT_AVAILABLE";
      case BiometricPrompt.ERROR_TIMEOUT:
      case BiometricPrompt.ERROR_CANCELED:
        return "TEMPORARILY_UNAVAILABLE";
      default:
        return "BIOMETRIC_AUTH_FAILED";
    }
  }

  /**
   * Reads declared hardware features only, not enrollment. Face and iris features are checked only
   * from API 29, and any two features together give "multiple".
   */
  private String biometricType(PackageManager pm) {
    boolean fingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    boolean face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && pm.hasSystemFeature(PackageManager.FEATURE_FACE);
    boolean iris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
    int count = (fingerprint ? 1 : 0) + (face ? 1 : 0) + (iris ? 1 : 0);
    if (count > 1) return "multiple";
    if (face) return "face";
    if (fingerprint) return "fingerprint";
    if (iris) return "iris";
    return "unknown";
  }

  /**
   * The camera permission is reported only when a front camera exists; otherwise the entry repeats
   * the absent-camera status.
   */
  private Map<String, Object> cameraPermissionCapability(boolean frontCameraAvailable) {
    if (!frontCameraAvailable) {
      return capability("UNSUPPORTED", "front_camera_absent");
    }
    int permission = checkSelfPermission(android.Manifest.permission.CAMERA);
    if (permission == PackageManager.PERMISSION_GRANTED) {
      return capability("SUPPORTED", "camera_permission_granted");
    }
    return capability("PERMISSION_DENIED", "camera_permission_not_granted");
  }

  /**
   * Any failure to look up the package counts as absent, and the reason is built by appending
   * _present or _absent to the prefix.
   */
  private Map<String, Object> packageCapability(String packageName, String reasonPrefix) {
    try {
      getPackageManager().getPackageInfo(packageName, 0);
      return capability("SUPPORTED", reasonPrefix + "_present");
    } catch (Exception ignored) {
      return capability("UNSUPPORTED", reasonPrefix + "_absent");
    }
  }

  private String appVersionName() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return info.versionName != null ? info.versionName : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * The long version code is read from API 28 on; older devices use the int field.
   */
  private long appVersionCode() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode()
          : info.versionCode;
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * available is true only for SUPPORTED, and a null reason becomes "". Each entry is stamped with
   * the current UTC time.
   */
  private Map<String, Object> capability(String status, String reason) {
    Map<String, Object> output = new LinkedHashMap<>();
    output.put("status", status);
    output.put("available", "SUPPORTED".equals(status));
    output.put("reason", reason == null ? "" : reason);
    output.put("lastCheckedAt", isoNow());
    return output;
  }

  /**
   * Wraps the DER public key in 64-character Base64 lines. A 91-byte P-256 key gives 124
   * characters, so it becomes one line of 64 and one of 60.
   */
  private String publicKeyToPem(PublicKey publicKey) {
    String base64 = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
    StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
    for (int i = 0; i < base64.length(); i += 64) {
      pem.append(base64, i, Math.min(i + 64, base64.length())).append('\n');
    }
    pem.append("-----END PUBLIC KEY-----\n");
    return pem.toString();
  }

  private List<String> keyAttestationCertificates(String alias, PublicKey publicKey)
      throws Exception {
    KeyStore keyStore = loadKeyStore();
    // The chain must hold 2 to 8 certificates, with an X.509 leaf that carries the key just
    // generated and has the extension identified by the OID shown. Any other shape throws
    // InvalidKeyException, which enrollDeviceKey answers by deleting the key.
    Certificate[] chain = keyStore.getCertificateChain(alias);
    if (chain == null
        || chain.length < 2
        || chain.length > 8
        || !(chain[0] instanceof X509Certificate)
        || !Arrays.equals(chain[0].getPublicKey().getEncoded(), publicKey.getEncoded())
        || ((X509Certificate) chain[0]).getExtensionValue("1.3.6.1.4.1.11129.2.1.17") == null) {
      throw new InvalidKeyException(
          "Android hardware attestation certificate chain unavailable.");
    }
    List<String> encoded = new ArrayList<>();
    for (Certificate certificate : chain) {
      if (!(certificate instanceof X509Certificate)) {
        throw new InvalidKeyException("Unexpected certificate type.");
      }
      String base64 = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
      // Each certificate's Base64 form is capped at 16000 characters; one that exceeds the cap
      // fails the whole enrollment.
      if (base64.length() > 16000) {
        throw new InvalidKeyException("Attestation certificate exceeds limit.");
      }
      StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
      for (int offset = 0; offset < base64.length(); offset += 64) {
        pem.append(base64, offset, Math.min(offset + 64, base64.length())).append('\n');
      }
      pem.append("-----END CERTIFICATE-----\n");
      encoded.add(pem.toString());
    }
    // PEM strings keep the keystore's order, leaf first.
    return encoded;
  }

  private String safeAliasPart(String value) {
    // Null becomes "default", and every character outside letters, digits, underscore, dot and
    // dash becomes "_". For example, "ab:cd" gives "ab_cd".
    return value == null ? "default" : value.replaceAll("[^A-Za-z0-9_.-]", "_");
  }

  /**
   * A fresh formatter is built per call, so no SimpleDateFormat instance is shared across threads.
   */
  private String isoNow() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Tries the ISO-8601 instant parser first and then the fixed UTC millisecond pattern. Empty or
   * unparseable input returns null, which callers treat as having no expiry.
   */
  private Date argDate(MethodCall call, String name) {
    String raw = argString(call, name, "");
    if (raw.isEmpty()) {
      return null;
    }
    try {
      return Date.from(java.time.Instant.parse(raw));
    } catch (DateTimeParseException ignored) {
      // Fall back to the fixed UTC millisecond pattern.
    }
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.parse(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Non-string arguments are converted with String.valueOf, so a number 5 becomes "5". Results are
   * trimmed, and the fallback is used only when the argument is absent or null.
   */
  private String argString(MethodCall call, String name, String fallback) {
    Object value = call.argument(name);
    return value == null ? fallback : String.valueOf(value).trim();
  }

  /**
   * A string counts as true only when it equals "true" ignoring case, so "yes" gives false rather
   * than the fallback. Values of any other type use the fallback.
   */
  private boolean argBool(MethodCall call, String name, boolean fallback) {
    Object value = call.argument(name);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof String) {
      return Boolean.parseBoolean((String) value);
    }
    return fallback;
  }

  /**
   * Accepts raw bytes as sent from a Dart Uint8List, or a Base64 string. Invalid Base64 or any
   * other type yields null.
   */
  private byte[] argBytes(MethodCall call, String name) {
    Object value = call.argument(name);
    if (value instanceof byte[]) return (byte[]) value;
    if (value instanceof String && !((String) value).isEmpty()) {
      try {
        return Base64.decode((String) value, Base64.DEFAULT);
      } catch (Exception ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * Exposes the exception's simple class name and message, with "" for a null message.
   */
  private Map<String, Object> details(Exception error) {
    Map<String, Object> output = new LinkedHashMap<>();
    output.put("type", error.getClass().getSimpleName());
    output.put("message", error.getMessage() == null ? "" : error.getMessage());
    return output;
  }

  /**
   * Tolerates a null result, because the prompt callbacks may find no pending result to answer.
   */
  private void fail(MethodChannel.Result result, String code, String message, Object details) {
    if (result != null) {
      result.error(code, message, details);
    }
  }

  /**
   * Immutable snapshot of one key's protection, or of why it could not be read. The factory
   * methods differ only in status and reason, with every flag false and both classes UNKNOWN.
   */
  private static class KeyProtectionProbe {
    final String status;
    final String storageClass;
    final String reason;
    final boolean hardwareBacked;
    final boolean strongBoxBacked;
    final boolean userAuthenticationRequired;
    final boolean biometricGated;
    final boolean deviceCredentialFallbackAllowed;
    final boolean invalidatedByBiometricEnrollment;
    final String authenticatorClass;

    KeyProtectionProbe(
        String status,
        String storageClass,
        String reason,
        boolean hardwareBacked,
        boolean strongBoxBacked,
        boolean userAuthenticationRequired,
        boolean biometricGated,
        boolean deviceCredentialFallbackAllowed,
        boolean invalidatedByBiometricEnrollment,
        String authenticatorClass) {
      this.status = status;
      this.storageClass = storageClass;
      this.reason = reason;
      this.hardwareBacked = hardwareBacked;
      this.strongBoxBacked = strongBoxBacked;
      this.userAuthenticationRequired = userAuthenticationRequired;
      this.biometricGated = biometricGated;
      this.deviceCredentialFallbackAllowed = deviceCredentialFallbackAllowed;
      this.invalidatedByBiometricEnrollment = invalidatedByBiometricEnrollment;
      this.authenticatorClass = authenticatorClass;
    }

    static KeyProtectionProbe unknown(String reason) {
      return new KeyProtectionProbe("UNKNOWN", "UNKNOWN", reason, false,
          false, false, false, false, false, "UNKNOWN");
    }

    static KeyProtectionProbe unsupported(String reason) {
      return new KeyProtectionProbe("UNSUPPORTED", "UNKNOWN", reason, false,
          false, false, false, false, false, "UNKNOWN");
    }

    static KeyProtectionProbe temporarilyUnavailable(String reason) {
      return new KeyProtectionProbe("TEMPORARILY_UNAVAILABLE", "UNKNOWN", reason, false,
          false, false, false, false, false, "UNKNOWN");
    }

    /**
     * Passing true forces authenticatorClass to BIOMETRIC_STRONG. keyInvalidated and
     * secureEnclaveBacked are always reported as false.
     */
    Map<String, Object> toMap(boolean biometricUsed) {
      Map<String, Object> output = new LinkedHashMap<>();
      output.put("storageClass", storageClass);
      output.put("hardwareBacked", hardwareBacked);
      output.put("strongBoxBacked", strongBoxBacked);
      output.put("secureEnclaveBacked", false);
      output.put("userAuthenticationRequired", userAuthenticationRequired);
      output.put("biometricGated", biometricGated);
      output.put("deviceCredentialFallbackAllowed", deviceCredentialFallbackAllowed);
      output.put("biometricInvalidatedByEnrollmentChange", invalidatedByBiometricEnrollment);
      output.put("authenticatorClass", biometricUsed
          ? "BIOMETRIC_STRONG"
          : authenticatorClass);
      output.put("keyInvalidated", false);
      return output;
    }
  }
}
