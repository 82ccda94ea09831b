/*
 * Holds a 32-byte ChaCha20 secret key as a private copy and exposes it through the SecretKey
 * contract until it is destroyed. Every public method except destroy and isDestroyed first calls
 * checkNotDestroyed, so after destroy zeroes the bytes, later use throws IllegalStateException
 * instead of handing out zeros. Names and messages come from a string table built once in the
 * static initializer. Serialization writes a KeyRep from the algorithm, format and encoded bytes,
 * and deserialization re-copies the key array.
 */
package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.InvalidKeyException;
import java.security.KeyRep;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * This class implements a ChaCha20 Key used in ChaCha20 ciphers.
 */
final class ChaCha20Key implements SecretKey, Destroyable, ChaCha20Constants {

    // Value for the SecretKey
    private byte[] key;

    /**
     * Transient, so it is not serialized and a deserialized key starts out not destroyed.
     */
    private transient boolean destroyed = false;

    // Serial version ID
    static final long serialVersionUID = -8899864838936117258L;

	private static final String[] strings;
	
	/**
	 * Fills the six-entry table: each pass XORs the characters of s with a value picked by index
	 * mod 5 (index 7 gives 7 % 5 = 2, so 48), interns the result and stores it in the next slot.
	 * Phase starts at -1, so the default branch runs first, then phases 0 through 4, and case 4
	 * leaves the loop, giving six entries.
	 */
	static 
	{
		String[] decodedStrings = new String[6];
		int phase = -1;
		int count = 0;
		String s = "";

		while (true) {
			char[] chars = s.toCharArray();
			int numChars = chars.length;
			char[] decodedChars = chars;
			for (int i = 0; i < numChars; i++) {
				decodedChars[i] = ((char) (decodedChars[i] ^ switch (i % 5) {
				case 0 -> 23;
				case 1 -> 71;
				case 2 -> 48;
				case 3 -> 25;
				default -> 58;
				}));
			}
			String decodedString = new String(decodedChars).intern();
			switch (phase) {
			case 0: {
				decodedStrings[count++] = decodedString;
				phase = 1;
				s = "";
				continue;
			}
			case 1: {
				decodedStrings[count++] = decodedString;
				phase = 2;
				s = "";
				continue;
			}
			case 2: {
				decodedStrings[count++] = decodedString;
				phase = 3;
				s = "";
				continue;
			}
			case 3: {
				decodedStrings[count++] = decodedString;
				phase = 4;
				s = "";
				continue;
			}
			case 4: {
				decodedStrings[count++] = decodedString;
				break;
			}
			default: {
				decodedStrings[count++] = decodedString;
				phase = 0;
				s = "";
				continue;
			}
			}
			break;
		}
		strings = decodedStrings;
	}    
    /*
     * Constructor from raw copy of ChaCha20 key
     */
    public ChaCha20Key(byte[] key) throws InvalidKeyException {
        // A null array or any length other than 32 is rejected before anything is stored.
        if (key == null || key.length != 32) {
            throw new InvalidKeyException(strings[1]);
        } else {
            // A copy is kept, so later changes to the caller's array do not alter this key and the
            // caller may zero its buffer, as the generator does.
            this.key = new byte[key.length];
            System.arraycopy(key, 0, this.key, 0, key.length);
        }
    }

    // SecretKey methods
    public String getAlgorithm() { 
        checkNotDestroyed();
        return strings[0]; 
    }

    public String getFormat() {
        checkNotDestroyed();
        return strings[3]; 
    }

    public synchronized byte[] getEncoded() {
        checkNotDestroyed();
            // A clone is returned so callers cannot overwrite the internal bytes; synchronized
            // with finalize, which nulls the array.
            return this.key.clone();
    }

    public int hashCode() {
        checkNotDestroyed();
        // Sums each byte times its index, then XORs with a fixed string's hash, so keys with equal
        // bytes give equal hashes.
        int retval = 0;
        for (int i = 1; i < this.key.length; i++) {
            retval += this.key[i] * i;
        }
        // mix a constant string into the hash
        return retval ^ strings[5].hashCode();
    }

    public boolean equals(Object obj) {
        checkNotDestroyed();
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey)) {
            return false;
        }
        // Another key matches only if its algorithm name equals the stored entry, ignoring case,
        // and its encoded bytes are identical.
        String thatAlg = ((SecretKey) obj).getAlgorithm();
        if (!(thatAlg.equalsIgnoreCase(strings[2]))) {
            return false;
        }
        byte[] thatKey = ((SecretKey) obj).getEncoded();
        boolean ret = Arrays.equals(key, thatKey);
        // The copy obtained from the other key is zeroed once compared.
        Arrays.fill(thatKey, (byte) 0x00);
        return ret;

    }

    private void readObject(java.io.ObjectInputStream stream) 
            throws IOException, ClassNotFoundException {

        stream.defaultReadObject();
        // Swaps the array read from the stream for a private copy, so nothing else holds a
        // reference to it.
        this.key = this.key.clone();
    }

    private Object writeReplace() throws ObjectStreamException {
        checkNotDestroyed();
        return new KeyRep(KeyRep.Type.SECRET, 
            getAlgorithm(),
                getFormat(),
                getEncoded());
    }

    public void destroy() throws DestroyFailedException {
        // A second call returns without doing anything.
        if (destroyed) {
            return;
        }

        destroyed = true;
        if (key != null) {
            Arrays.fill(key, (byte)0);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private void checkNotDestroyed() {
        if (destroyed) {
            throw new IllegalStateException(strings[4]);
        }
    }

    /**
     * On collection the bytes are zeroed and the reference dropped under the same lock used by
     * getEncoded.
     */
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                if (this.key != null) {
                    Arrays.fill(this.key, (byte) 0);
                    this.key = null;
                }
            }
        } finally {
            super.finalize();
        }
    }

}
