/*
 * Stand-in for the IBM runtime's ibm.security.internal.spec.ChaCha20ParameterSpec:
 * only the members this project calls.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The nonce and initial counter of a ChaCha20 cipher.
 */
public class ChaCha20ParameterSpec implements AlgorithmParameterSpec {

    private final byte[] nonce;
    private final int counter;

    public ChaCha20ParameterSpec(byte[] nonce, int counter) {
        this.nonce = nonce.clone();
        this.counter = counter;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }

    public int getCounter() {
        return counter;
    }
}
