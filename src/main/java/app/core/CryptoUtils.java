/*
 * Cryptographic and device helpers: PBKDF2 and SHA-1 hashing, secp128r1 ECDH key generation,
 * encoding and agreement, AES-GCM decryption, SRP session digests and time-based six-digit codes.
 * The static initializer puts the Spongy Castle provider first, and every "SC" lookup below
 * depends on it being registered. Bytes from privateKeyBytes and publicKeyBytes are read back by
 * decodePrivateKey and decodePublicKey. For SRP, an SrpClient is initialised and
 * generateClientValue is called before computeSessionDigest. For codes, currentTotpCounter feeds
 * generateTotpCode, and remainingTotpMillis reports the time left in the same 30-second step.
 */
package app.core;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.model.Token;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.agreement.srp.SRP6Client;
import org.spongycastle.crypto.agreement.srp.SRP6Util;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.ECPointUtil;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.util.encoders.Hex;

public class CryptoUtils {
    static {
        // Force bouncy castle provider to take precedence.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    /**
     * Shared SRP group modulus N, parsed from a base-16 literal; computeSessionDigest hashes it
     * together with the generator below.
     */
    public static final BigInteger srpPrime = new BigInteger("ac6bdb41324a9a9bf166de5e1389582faf72b6651987ee07fc3192943db56050a37329cbb4a099ed8193e0757767a13dd52312ab4b03310dcd7f48a9da04fd50e8083969edb767b0cf6095179a163ab3661a05fbd5faaae82918a9962f0b93b855f97993ec975eeaa80d740adbf4ff747359d041d5c33ea71d281e446b14773bca97b43a23fb801676bd207a436c6481f1d2b9078717461a5b9d32e688f87748544523b524b0d57d5ea77a2775d2ecfa032cfbdbf52fb3786160279004e57ae6af874e7303ce53299ccc041c7bc308d82a5698f3a8d0c38271ae35f8e9dbfbb694b5c803d89f7ae435de236d525f54759b65e372fcd68ef20fa7111f9e4aff73", 16);
    /**
     * Generator g = 2, which toByteArray hashes as the single byte 0x02.
     */
    public static final BigInteger srpGenerator = BigInteger.valueOf(2);

    /**
     * PBKDF2 with HMAC-SHA256: the UTF-8 password is the secret and the UTF-8 username is the
     * salt, with 2000 iterations and 256 bits of output. The result is always 64 lowercase hex
     * characters, or null if UTF-8 encoding fails. A null username or password throws
     * NullPointerException.
     */
    public static String hashPassword(String username, String password) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        byte[] msgBytes;
        byte[] saltBytes;
        try {
            msgBytes = password.getBytes("UTF-8");
            saltBytes = username.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        generator.init(msgBytes, saltBytes, 2000);
        KeyParameter keyParameter = (KeyParameter) (generator.generateDerivedParameters(256));
        return CryptoUtils.toHex(keyParameter.getKey());
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application's base context.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(LoginTCApplication.getContext().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Rebuilds a secp128r1 private key from the scalar bytes written by privateKeyBytes, read as a
     * signed big-endian integer. The library curve parameters are copied into a java.security
     * ECNamedCurveSpec because ECPrivateKeySpec needs that type.
     */
    public static PrivateKey decodePrivateKey(byte[] privateKeyEncoding)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC"); // Spongy Castle Provider

        final ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp128r1");
        final java.security.spec.ECParameterSpec ecParameterSpec = new ECNamedCurveSpec(
                "secp128r1",
                parameterSpec.getCurve(),
                parameterSpec.getG(),
                parameterSpec.getN());

        BigInteger s = new BigInteger(privateKeyEncoding);
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(s, ecParameterSpec);

        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Decodes an encoded curve point, such as the bytes from publicKeyBytes, into a secp128r1
     * public key, building the same curve spec as decodePrivateKey.
     */
    public static PublicKey decodePublicKey(byte[] publicKeyEncoding)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC"); // Spongy Castle Provider

        final ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp128r1");
        final java.security.spec.ECParameterSpec ecParameterSpec = new ECNamedCurveSpec(
                "secp128r1",
                parameterSpec.getCurve(),
                parameterSpec.getG(),
                parameterSpec.getN());

        ECPoint w = ECPointUtil.decodePoint(ecParameterSpec.getCurve(), publicKeyEncoding);
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(w, ecParameterSpec);

        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * SHA-256 over N, g, salt, A, B and the SRP premaster secret S.
     */
    public static byte[] computeSessionDigest(
            SrpClient srpClient, byte[] authPubKey, byte[] pubKey, byte[] salt,
            byte[] username, byte[] password)
            throws CryptoException {
        // x must be set before calculateSecret, which combines it with B and with the a and A
        // chosen by generateClientValue. calculateSecret throws CryptoException if B is invalid
        // for N.
        srpClient.computePrivateHash(salt, username, password);

        // authPubKey is only hashed here; calculateSecret uses the A stored by
        // generateClientValue.
        BigInteger A = new BigInteger(authPubKey);
        BigInteger B = new BigInteger(pubKey);
        BigInteger S = srpClient.calculateSecret(B);

        Digest digest = new SHA256Digest();
        // Each value is hashed in BigInteger.toByteArray form, the minimal two's-complement
        // encoding, so a positive value with its top bit set gains a leading zero byte. A matching
        // digest needs the same forms in the order N, g, salt, A, B, S.
        digest.update(srpPrime.toByteArray(), 0, srpPrime.toByteArray().length);
        digest.update(srpGenerator.toByteArray(), 0, srpGenerator.toByteArray().length);
        digest.update(salt, 0, salt.length);
        digest.update(A.toByteArray(), 0, A.toByteArray().length);
        digest.update(B.toByteArray(), 0, B.toByteArray().length);
        digest.update(S.toByteArray(), 0, S.toByteArray().length);

        byte[] key = new byte[digest.getDigestSize()];
        digest.doFinal(key, 0);              // Get the hash output

        return key;
    }

    /**
     * Counts whole 30-second steps since the epoch after shifting the clock by timeOffset
     * milliseconds. For example, an adjusted time of 95,000 ms is 95 s, which gives step 3. A null
     * offset throws when unboxed.
     */
    public static Long currentTotpCounter(Long timeOffset) {
        return (System.currentTimeMillis() + timeOffset) / 1000L / 30L;
    }

    /**
     * Decrypts AES-GCM with a 128-bit tag. The key must be 16, 24 or 32 bytes, and data holds the
     * ciphertext followed by the tag. doFinal checks the tag and throws a BadPaddingException
     * subclass on mismatch, so tampered input returns no plaintext.
     */
    public static byte[] decryptAesGcm(byte[] data, byte[] pushEncryptionKey, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        SecretKeySpec secretKey = new SecretKeySpec(pushEncryptionKey, "AES");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

        byte[] output = new byte[cipher.getOutputSize(data.length)];
        int ctLength = cipher.update(data, 0, data.length, output, 0);
        // doFinal writes its bytes after the ctLength bytes that update already produced, then
        // verifies the tag.
        cipher.doFinal(output, ctLength);

        return output;
    }

    /**
     * Creates a fresh ECDH key pair through the SC provider on secp128r1, the curve the decode
     * methods assume.
     */
    public static KeyPair generateKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        final ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp128r1");
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC"); // Spongy Castle Provider
        generator.initialize(parameterSpec);
        return generator.generateKeyPair();
    }

    /**
     * Single-phase ECDH agreement: each side passes its own private key and the other side's
     * public key, and both sides get the same raw secret.
     */
    public static byte[] deriveSharedSecret(PrivateKey privateKey, PublicKey publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        return keyAgreement.generateSecret();
    }

    /**
     * Derives a six-digit code from the hex OTP seed and a step counter using HMAC-SHA1 followed
     * by dynamic truncation.
     */
    public static String generateTotpCode(Token token, Long timeCounter) {
        // The counter is left-padded to 16 hex digits, that is 8 big-endian bytes, so step 3
        // becomes 0000000000000003.
        String base16 = Long.toHexString(timeCounter).toUpperCase(Locale.ENGLISH);
        while (base16.length() < 16) {
            base16 = "0" + base16;
        }
        byte[] secretKey = Hex.decode(token.getOtpSeed());
        byte[] counterBytes = Hex.decode(base16);

        byte[] result = hmacSha1(secretKey, counterBytes);
        // The low four bits of the last MAC byte choose an offset from 0 to 15; the 20-byte SHA-1
        // MAC keeps offset+3 in range.
        int offset = result[result.length - 1] & 0xf;
        // The four bytes at offset form a big-endian int, and the 0x7f mask clears the sign bit so
        // the value is never negative.
        int code =
                ((result[offset] & 0x7f) << 24) |
                ((result[offset + 1] & 0xff) << 16) |
                ((result[offset + 2] & 0xff) << 8) |
                (result[offset + 3] & 0xff);
        // Only the last six decimal digits are kept, then zero-padded; for example, 123 becomes
        // 000123.
        String codeStr = Integer.toString(code % 1000000);
        while (codeStr.length() < 6) {
            codeStr = "0" + codeStr;
        }
        return codeStr;
    }

    /**
     * SHA-1 hex of data and salt joined by a colon, so "abc" and "x" hash "abc:x". Returns null if
     * hashing fails, and a null argument is hashed as the text null.
     */
    public static String hashPair(String data, String salt) {
        String result = null;
        try {
            result = CryptoUtils.sha1Hex(data + ':' + salt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Exposes the protected SRP6Client state needed by this class.
     */
    public static class SrpClient extends SRP6Client {
        /**
         * Picks the private value a and returns A = g^a mod N. init must already have set N, g and
         * the random source, and this call must come before computeSessionDigest.
         */
        public BigInteger generateClientValue() {
            a = selectPrivateValue();
            A = this.g.modPow(a, N);
            return A;
        }

        /**
         * Sets x from salt, identity and password using the client's digest and N; calculateSecret
         * depends on this value.
         */
        public void computePrivateHash(byte[] salt, byte[] identity, byte[] password) {
            this.x = SRP6Util.calculateX(this.digest, this.N, salt, identity, password);
        }
    }

    /**
     * Emits two lowercase hex digits per byte: adding 0x100 forces three digits and the first is
     * dropped. For example, 0x0a gives 266, then "10a", then "0a", and byte -1 gives 511, "1ff",
     * "ff". An empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<bytes.length; ++i) {
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * HMAC-SHA1 keyed with the raw bytes; checked exceptions are wrapped in RuntimeException. An
     * empty key makes SecretKeySpec throw IllegalArgumentException.
     */
    public static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From API 22 on, isDeviceLocked reports whether the device needs unlocking; earlier releases
     * fall back to whether the keyguard is locked.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return keyguardManager.isDeviceLocked();
        } else {
            return keyguardManager.isKeyguardLocked();
        }
    }

    public static byte[] privateKeyBytes(PrivateKey privateKey) {
        // Returns the private scalar in toByteArray form for decodePrivateKey. A key that does not
        // implement the Spongy Castle ECPrivateKey interface throws ClassCastException.
        return ((ECPrivateKey)privateKey).getD().toByteArray();
    }

    public static byte[] publicKeyBytes(PublicKey publicKey) {
        // Parses the key's X.509 SubjectPublicKeyInfo encoding and returns the raw bit-string
        // contents, the encoded point that decodePublicKey accepts.
        return SubjectPublicKeyInfo.getInstance(
                publicKey.getEncoded()
        ).getPublicKeyData().getBytes();
    }

    /**
     * Turns 20 random bytes into 40 hex characters; returns null when SHA1PRNG is unavailable.
     */
    public static String generateRandomHex() {
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        byte bytes[] = new byte[20];
        random.nextBytes(bytes);
        return CryptoUtils.toHex(bytes);
    }

    public static Integer remainingTotpMillis() {
        // Time left in the current step is 30,000 minus the time since the step began, which is
        // the counter times 30,000 ms. At 95,000 ms the step starts at 90,000, so 25,000 ms
        // remain. It uses a zero clock offset.
        return (int) (30000L - (System.currentTimeMillis() - (currentTotpCounter(0L) * 30L * 1000L)));
    }

    /**
     * SHA-1 over the UTF-8 bytes, always returned as 40 hex characters.
     */
    public static String sha1Hex(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] out = digest.digest(data.getBytes("UTF-8"));
        return CryptoUtils.toHex(out);
    }
}
