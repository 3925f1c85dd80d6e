package com.quarimex.tech.centralpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import stubs.AndroidKeyStoreProvider;
import stubs.ShadowCryptoBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCryptoBiometricPrompt.class)
public class DeviceSecurityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private BinaryMessenger dart;

  @Before
  public void installKeystoreAndLaunch() {
    // A new device: its keystore is empty.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    dart = MainActivityTest.dart(MainActivityTest.launch(new Intent()));
  }

  private Reply call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    Reply reply = Reply.call(dart, "centralpay/device_security", method, arguments);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private void biometrics(boolean available) {
    ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(available);
  }

  private static PublicKey publicKey(Reply enrolled) throws Exception {
    String pem = ((String) enrolled.map().get("publicKey")).replaceAll("-----[A-Z ]+-----|\\s", "");
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
  }

  private static boolean verifies(PublicKey key, String payload, Reply signed) throws Exception {
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(Base64.getDecoder().decode((String) signed.map().get("signature")));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> entry(Reply reply, String key) {
    return (Map<String, Object>) reply.map().get(key);
  }

  @Test
  public void discoverCapabilitiesFollowsKeystoreBiometricsLockAndStrongBox() {
    biometrics(false);
    Reply bare = call("discoverCapabilities");
    assertEquals("SUPPORTED", entry(bare, "deviceKeyAvailable").get("status"));
    assertEquals("TEE", entry(bare, "keyProtection").get("storageClass"));
    assertEquals("UNSUPPORTED", entry(bare, "strongBoxAvailable").get("status"));
    assertEquals("NOT_ENROLLED", entry(bare, "deviceSecure").get("status"));
    assertFalse((Boolean) entry(bare, "biometricStrong").get("available"));

    biometrics(true);
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
    Reply full = call("discoverCapabilities");
    assertEquals("SUPPORTED", entry(full, "strongBoxAvailable").get("status"));
    assertEquals("SUPPORTED", entry(full, "deviceSecure").get("status"));
    assertEquals("SUPPORTED", entry(full, "biometricStrong").get("status"));
    assertEquals("SUPPORTED", entry(full, "deviceKeyBiometricGatingSupported").get("status"));
  }

  @Test
  public void enrollDeviceKeyMakesAnEcP256KeyInTheKeystore() throws Exception {
    Reply enrolled = call("enrollDeviceKey", "deviceId", "phone-1", "userAuthMode", "none");
    assertEquals("centralpay_device_key_phone-1", enrolled.map().get("keyAlias"));
    assertTrue(((String) enrolled.map().get("keyId")).startsWith("cpk_"));
    assertEquals(256, ((ECPublicKey) publicKey(enrolled)).getParams().getCurve().getField().getFieldSize());
    assertEquals(false, entry(enrolled, "keyProtection").get("userAuthenticationRequired"));
  }

  @Test
  public void enrollDeviceKeyModesAndErrors() throws Exception {
    call("enrollDeviceKey", "deviceId", "d", "userAuthMode", "none");
    assertEquals("DEVICE_KEY_ALREADY_EXISTS", call("enrollDeviceKey", "deviceId", "d", "userAuthMode", "none").errorCode);
    assertNull(call("enrollDeviceKey", "deviceId", "d", "userAuthMode", "none", "allowReplacement", true).errorCode);

    biometrics(false);
    assertEquals("BIOMETRIC_NOT_AVAILABLE", call("enrollDeviceKey", "deviceId", "b", "userAuthMode", "biometric").errorCode);
    biometrics(true);
    Map<String, Object> biometric = entry(call("enrollDeviceKey", "deviceId", "b", "userAuthMode", "biometric"), "keyProtection");
    assertEquals(true, biometric.get("biometricGated"));
    assertEquals(true, biometric.get("biometricInvalidatedByEnrollmentChange"));

    assertEquals("DEVICE_CREDENTIAL_NOT_AVAILABLE", call("enrollDeviceKey", "deviceId", "c", "userAuthMode", "device_credential").errorCode);
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    assertEquals("DEVICE_CREDENTIAL", entry(call("enrollDeviceKey", "deviceId", "c", "userAuthMode", "device_credential"), "keyProtection").get("authenticatorClass"));

    byte[] challenge = new byte[32];
    challenge[0] = 7;
    Reply attested = call("enrollDeviceKey", "deviceId", "a", "userAuthMode", "none", "attestationChallenge", challenge);
    List<?> chain = (List<?>) attested.map().get("attestationCertificates");
    assertEquals(2, chain.size());
    X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(((String) chain.get(0)).getBytes(StandardCharsets.US_ASCII)));
    assertEquals(publicKey(attested), leaf.getPublicKey());
    byte[] extension = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
    assertTrue(new String(extension, StandardCharsets.ISO_8859_1).contains(new String(challenge, StandardCharsets.ISO_8859_1)));
    assertEquals("DEVICE_ATTESTATION_CHALLENGE_INVALID",
        call("enrollDeviceKey", "deviceId", "e", "attestationChallenge", new byte[31]).errorCode);
  }

  @Test
  public void signPayloadGivesAnEs256SignatureOfThePayload() throws Exception {
    PublicKey key = publicKey(call("enrollDeviceKey", "deviceId", "s", "userAuthMode", "none"));
    Reply signed = call("signPayload", "alias", "centralpay_device_key_s", "payload", "pay 500 XOF", "requireBiometric", false);
    assertEquals("DER", signed.map().get("signatureEncoding"));
    assertTrue(verifies(key, "pay 500 XOF", signed));
  }

  @Test
  public void signPayloadWithBiometricKeyGoesThroughThePrompt() throws Exception {
    PublicKey key = publicKey(call("enrollDeviceKey", "deviceId", "b", "userAuthMode", "biometric"));
    Reply signed = call("signPayload", "alias", "centralpay_device_key_b", "payload", "step-up");
    assertFalse(signed.answered);
    assertEquals("DUPLICATE_STEP_UP_SUBMISSION", call("signPayload", "alias", "centralpay_device_key_b", "payload", "again").errorCode);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("BIOMETRIC_STRONG", signed.map().get("localAuthClass"));
    assertTrue(verifies(key, "step-up", signed));

    Reply cancelled = call("signPayload", "alias", "centralpay_device_key_b", "payload", "step-up");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("USER_CANCELLED", cancelled.errorCode);
  }

  @Test
  public void signPayloadErrors() {
    call("enrollDeviceKey", "deviceId", "s", "userAuthMode", "none");
    assertEquals("DEVICE_PROOF_PAYLOAD_REQUIRED", call("signPayload", "alias", "centralpay_device_key_s").errorCode);
    assertEquals("CHALLENGE_EXPIRED", call("signPayload", "alias", "centralpay_device_key_s", "payload", "p",
        "expiresAt", "2020-01-01T00:00:00Z").errorCode);
    assertEquals("SECURE_KEY_NOT_AVAILABLE", call("signPayload", "alias", "unknown", "payload", "p").errorCode);
  }

  @Test
  public void deleteDeviceKeyDeletesOnce() {
    call("enrollDeviceKey", "deviceId", "x", "userAuthMode", "none");
    assertEquals(true, call("deleteDeviceKey", "alias", "centralpay_device_key_x").map().get("deleted"));
    assertEquals(false, call("deleteDeviceKey", "alias", "centralpay_device_key_x").map().get("deleted"));
    assertEquals("DEVICE_KEY_ALIAS_REQUIRED", call("deleteDeviceKey").errorCode);
  }
}
