// Stand-in for the device's AndroidKeyStore, the secure hardware that Robolectric lacks.
// Installed as the platform installs it on a device: Security.addProvider(new
// AndroidKeyStoreProvider()). Each provider is one keystore holding, in memory, real P-256 key
// pairs made by the default EC provider. A key's KeyInfo comes from the KeyGenParameterSpec that
// made it: kept in a TEE, or in StrongBox when the spec asked for it. A spec with an attestation
// challenge gets a chain of a leaf carrying the challenge (extension 1.3.6.1.4.1.11129.2.1.17) and
// a stand-in root.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
  private static final String ATTESTATION_EXTENSION = "1.3.6.1.4.1.11129.2.1.17";
  private static final X500Principal ROOT = new X500Principal("CN=AndroidKeyStore stand-in root");

  private final Map<String, Entry> entries = new ConcurrentHashMap<>();

  private record Entry(KeyPair keyPair, KeyGenParameterSpec spec, Certificate[] chain) {}

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
    service("KeyStore", "AndroidKeyStore", Store::new, Store.class);
    service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC, Generator::new, Generator.class);
    service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC, Factory::new, Factory.class);
  }

  private void service(String type, String algorithm, Supplier<Object> spi, Class<?> spiClass) {
    putService(
        new Service(this, type, algorithm, spiClass.getName(), null, null) {
          @Override
          public Object newInstance(Object constructorParameter) {
            return spi.get();
          }
        });
  }

  private static X509Certificate certificate(
      X500Principal subject, X500Principal issuer, BigInteger serial, PublicKey publicKey,
      PrivateKey signer, KeyGenParameterSpec spec, ASN1Encodable attestation)
      throws Exception {
    JcaX509v3CertificateBuilder builder =
        new JcaX509v3CertificateBuilder(
            issuer, serial, spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
            subject, publicKey);
    if (attestation != null) {
      builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_EXTENSION), false, attestation);
    }
    return new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
  }

  private static int securityLevel(KeyGenParameterSpec spec) {
    // StrongBox is granted whenever the spec asks, while a device without it fails generation with
    // StrongBoxUnavailableException.
    return spec.isStrongBoxBacked()
        ? KeyProperties.SECURITY_LEVEL_STRONGBOX
        : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
  }

  public final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      Entry entry = entries.get(alias);
      // Hands out the software key itself, whose encoding can be read, while the device's key
      // never exposes its material.
      return entry == null ? null : entry.keyPair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.chain.clone();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Certificate engineGetCertificate(String alias) {
      // This and the methods below throw here, while the device's keystore answers them.
      throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> engineAliases() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int engineSize() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      // Any other parameter type fails with ClassCastException here; the device's generator throws
      // InvalidAlgorithmParameterException.
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The curve comes only from the spec's AlgorithmParameterSpec; a key size set on the spec
        // is ignored, unlike on a device.
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair keyPair = generator.generateKeyPair();
        X500Principal subject = spec.getCertificateSubject();
        BigInteger serial = spec.getCertificateSerialNumber();
        byte[] challenge = spec.getAttestationChallenge();
        Certificate[] chain;
        if (challenge == null) {
          chain = new Certificate[] {
              certificate(subject, subject, serial, keyPair.getPublic(), keyPair.getPrivate(), spec, null)};
        } else {
          // Each attested key gets a fresh root key pair, so no two chains share a root, while a
          // device's chain ends in one fixed attestation root.
          KeyPair root = generator.generateKeyPair();
          // KeyDescription: attestation and KeyMint versions and security levels, the
          // challenge, an empty unique id and empty authorization lists.
          int level = securityLevel(spec) == KeyProperties.SECURITY_LEVEL_STRONGBOX ? 2 : 1;
          // Both authorization lists are left empty here, while a device's record lists the key's
          // properties.
          DERSequence description =
              new DERSequence(
                  new ASN1Encodable[] {
                    new ASN1Integer(300), new ASN1Enumerated(level),
                    new ASN1Integer(300), new ASN1Enumerated(level),
                    new DEROctetString(challenge), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()
                  });
          chain = new Certificate[] {
              certificate(subject, ROOT, serial, keyPair.getPublic(), root.getPrivate(), spec, description),
              certificate(ROOT, ROOT, BigInteger.ONE, root.getPublic(), root.getPrivate(), spec, null)};
        }
        entries.put(spec.getKeystoreAlias(), new Entry(keyPair, spec, chain));
        return keyPair;
      } catch (Exception error) {
        throw new ProviderException(error);
      }
    }
  }

  public final class Factory extends KeyFactorySpi {
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
      for (Entry entry : entries.values()) {
        if (entry.keyPair.getPrivate() == key) {
          KeyGenParameterSpec spec = entry.spec;
          // Size is always 256 and the key is always reported as in secure hardware, whatever the
          // spec asked.
          return keySpec.cast(
              new KeyInfo(
                  spec.getKeystoreAlias(), true, KeyProperties.ORIGIN_GENERATED, 256,
                  spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                  spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                  spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.getDigests(),
                  spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                  spec.getUserAuthenticationValidityDurationSeconds(),
                  spec.getUserAuthenticationType(), spec.isUserAuthenticationRequired(),
                  spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                  spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                  spec.isUserConfirmationRequired(), securityLevel(spec),
                  KeyProperties.UNRESTRICTED_USAGE_COUNT));
        }
      }
      throw new InvalidKeySpecException("Not a key of this keystore");
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected Key engineTranslateKey(Key key) {
      throw new UnsupportedOperationException();
    }
  }
}
