// Stand-in for the device's system biometric prompt: Robolectric 4.18.1's ShadowBiometricPrompt
// drops the CryptoObject given to authenticate, so its success result carries none. This shadow
// extends it and hands the CryptoObject back in that result, as the device does. Examples and
// tests set it with @Config(shadows = ShadowCryptoBiometricPrompt.class).
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {
  @Implementation
  @Override
  protected void authenticate(
      BiometricPrompt.CryptoObject crypto,
      CancellationSignal cancel,
      Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(
        crypto,
        cancel,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(crypto, result.getAuthenticationType()));
          }

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            callback.onAuthenticationError(errorCode, errString);
          }

          @Override
          public void onAuthenticationFailed() {
            callback.onAuthenticationFailed();
          }
        });
  }
}
