package com.ibm.crypto.plus.provider;

/**
 * This interface marks the classes of the ChaCha20 algorithm.
 */
interface ChaCha20Constants {
}
