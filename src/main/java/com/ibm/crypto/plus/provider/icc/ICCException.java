/*
 * A checked failure carrying only a message; PKCS5DerivedKeyFactory rethrows it as
 * InvalidKeySpecException.
 */
package com.ibm.crypto.plus.provider.icc;

/**
 * This exception reports a failure of the ICC library.
 */
public class ICCException extends Exception {

    private static final long serialVersionUID = 2406361479530741434L;

    public ICCException(String message) {
        super(message);
    }
}
