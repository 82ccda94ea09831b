/*
 * Builds a JCA provider whose four services are created by reflection, handing the provider itself
 * to any implementation constructor that takes it. Those implementations then reach back for the
 * shared SecureRandom and for one ICC context. The context is created lazily on the first request
 * and reused afterwards. If creating it fails, the field stays null, so the next call tries again.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

/**
 * This class is the provider: it registers the ChaCha20 key generator and
 * parameters, the PBE parameters and the PKCS#5 derived key factory, and
 * holds the random and the ICC context that they share.
 */
public final class IBMJCEPlusProvider extends Provider {

    private static final long serialVersionUID = -1160361186316829212L;

    private final transient SecureRandom secureRandom = new SecureRandom();

    /**
     * Stays null until getICCContext succeeds, and it is read and written only inside that
     * synchronized method.
     */
    private transient ICCContext iccContext;

    public IBMJCEPlusProvider() {
        super("IBMJCEPlus", "1.0", "ChaCha20, PBE and PKCS#5 derived keys");
        putService(new ProviderService(this, "KeyGenerator", "ChaCha20", ChaCha20KeyGenerator.class));
        putService(new ProviderService(this, "AlgorithmParameters", "ChaCha20", ChaCha20Parameters.class));
        putService(new ProviderService(this, "AlgorithmParameters", "PBE", PBEParameters.class));
        putService(new ProviderService(this, "SecretKeyFactory", "PKCS5DerivedKey", PKCS5DerivedKeyFactory.class));
    }

    /*
     * Returns true when the class comes from the provider's own code source.
     */
    static boolean isOwnClass(Class<?> clazz) {
        CodeSource own = IBMJCEPlusProvider.class.getProtectionDomain().getCodeSource();
        // Classes from the bootstrap loader, such as String, have no code source, so this
        // comparison fails for them; if the provider's own code source is null, every class fails.
        return own != null && own.equals(clazz.getProtectionDomain().getCodeSource());
    }

    /*
     * Returns the given random, or the provider's own when given null.
     */
    SecureRandom getSecureRandom(SecureRandom random) {
        return random != null ? random : secureRandom;
    }

    /*
     * Returns the provider's ICC context, made on first use.
     */
    synchronized ICCContext getICCContext() throws ICCException {
        // Synchronized so that concurrent first callers build only one context; if the constructor
        // throws, nothing is stored.
        if (iccContext == null) {
            iccContext = new ICCContext();
        }
        return iccContext;
    }

    /**
     * A service that hands the provider to a constructor taking it, else uses
     * the no-arg constructor.
     */
    private static final class ProviderService extends Provider.Service {

        private final Class<?> implementation;

        ProviderService(Provider provider, String type, String algorithm, Class<?> implementation) {
            // No aliases or attributes are registered; the class name satisfies the JCA, but
            // newInstance below works from the Class object.
            super(provider, type, algorithm, implementation.getName(), null, null);
            this.implementation = implementation;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                try {
                    // getConstructor sees only public constructors; PKCS5DerivedKeyFactory has one
                    // that takes the provider.
                    return implementation.getConstructor(IBMJCEPlusProvider.class).newInstance(getProvider());
                } catch (NoSuchMethodException e) {
                    // If the no-arg constructor is missing too, its NoSuchMethodException falls
                    // through to the outer catch.
                    return implementation.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside a constructor arrives as InvocationTargetException,
                // which is a ReflectiveOperationException, and is reported here with the cause
                // kept.
                throw new NoSuchAlgorithmException("Cannot make " + getAlgorithm() + " " + getType(), e);
            }
        }
    }
}
