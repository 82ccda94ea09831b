/*
 * Registers the provider and then drives each of its services, plus the two PBE key spec paths,
 * once, printing results as lowercase hex. Every getInstance call passes the provider object, so
 * those lookups use it directly whatever its place in the installed list. The ChaCha20 key is
 * destroyed part-way through, so nothing after that block may touch it.
 */
import com.ibm.crypto.plus.provider.IBMJCEPlusProvider;
import com.ibm.crypto.plus.provider.PBEKey;
import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;
import com.ibm.crypto.plus.provider.PKCS5KeySpec;

import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Registers the provider and runs each of its services once, printing what
 * it gives back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Provider provider = new IBMJCEPlusProvider();
        Security.addProvider(provider);
        HexFormat hex = HexFormat.of();

        // a ChaCha20 key
        KeyGenerator generator = KeyGenerator.getInstance("ChaCha20", provider);
        // 256 bits is the size this generator takes; the tests show 128 is refused with
        // InvalidParameterException.
        generator.init(256);
        SecretKey key = generator.generateKey();
        System.out.println("ChaCha20 key: " + hex.formatHex(key.getEncoded()));

        // using it
        ByteArrayOutputStream serialised = new ByteArrayOutputStream();
        new ObjectOutputStream(serialised).writeObject(key);
        // The second key is freshly random, so that comparison prints false while equals on itself
        // prints true.
        System.out.println("equals itself: " + key.equals(key)
                + ", equals a second key: " + key.equals(generator.generateKey())
                + ", serialised: " + serialised.size() + " bytes");
        // Once destroyed, getEncoded throws IllegalStateException, so the catch below is the path
        // that prints.
        key.destroy();
        try {
            key.getEncoded();
        } catch (IllegalStateException e) {
            System.out.println("key destroyed: " + key.isDestroyed() + ", then getEncoded: " + e);
        }

        // ChaCha20 parameters
        AlgorithmParameters chacha = AlgorithmParameters.getInstance("ChaCha20", provider);
        // Only a 12-byte nonce is accepted, and these parameters refuse getEncoded, so nothing is
        // printed from them.
        chacha.init(new ChaCha20ParameterSpec(new byte[12], 1));
        System.out.println("ChaCha20 parameters set from a 12-byte nonce and counter 1");

        // PBE parameters
        AlgorithmParameters pbe = AlgorithmParameters.getInstance("PBE", provider);
        // An 8-byte salt and 1000 iterations encode as a 16-byte SEQUENCE of an OCTET STRING and
        // the INTEGER 0x03e8.
        pbe.init(new PBEParameterSpec("saltsalt".getBytes(StandardCharsets.US_ASCII), 1000));
        byte[] encoded = pbe.getEncoded();
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", provider);
        // Decoding and re-encoding gives back the same bytes, so both hex strings print alike.
        decoded.init(encoded);
        System.out.println("PBE parameters, DER: " + hex.formatHex(encoded)
                + ", decoded again: " + hex.formatHex(decoded.getEncoded()));
        System.out.print(decoded);

        // a PBE key
        PBEKey pbeKey = new PBEKey(new PBEKeySpec("password".toCharArray()), "PBEWithSHA1AndDESede");
        // The key built from PKCS5KeySpec with the same password equals the one from PBEKeySpec,
        // so this prints true.
        PBEKey sameKey = new PBEKey(new PKCS5KeySpec("password".toCharArray()), "PBEWithSHA1AndDESede");
        System.out.println("PBE key: " + new String(pbeKey.getEncoded(), StandardCharsets.US_ASCII)
                + ", equals the key of the same password: " + pbeKey.equals(sameKey));

        // a PKCS#5 derived key, PBKDF2 with HMAC-SHA1
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", provider);
        // The 160-bit length becomes 20 bytes in the spec, so 40 hex digits are printed.
        SecretKey derived = factory.generateSecret(new PKCS5DerivedKeySpec("password".toCharArray(),
                "salt".getBytes(StandardCharsets.US_ASCII), 4096, 160, "SHA1"));
        System.out.println("PKCS#5 derived key: " + hex.formatHex(derived.getEncoded()));
    }
}
