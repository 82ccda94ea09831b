/*
 * Derives secret keys from PKCS5DerivedKeySpec only, passing the provider into each new
 * PKCS5DerivedKey. Giving a spec back and translating a foreign key always throw.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This class makes PKCS5DerivedKeys from PKCS5DerivedKeySpecs.
 */
public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

    private final IBMJCEPlusProvider provider;

    public PKCS5DerivedKeyFactory(IBMJCEPlusProvider provider) {
        this.provider = provider;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        // A null spec also fails this instanceof, so it gets the same InvalidKeySpecException.
        if (!(keySpec instanceof PKCS5DerivedKeySpec)) {
            throw new InvalidKeySpecException("PKCS5DerivedKeySpec required");
        }
        try {
            return new PKCS5DerivedKey(provider, (PKCS5DerivedKeySpec) keySpec);
        } catch (ICCException e) {
            // ICC failures are rethrown as the JCA's checked exception, keeping the message and
            // the cause.
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
            throws InvalidKeySpecException {
        // This always throws, whichever key or spec class is asked for.
        throw new InvalidKeySpecException("A derived key does not give back its spec");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        throw new InvalidKeyException("A derived key is made from its spec only");
    }
}
