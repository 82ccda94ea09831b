/*
 * Holds a password as a secret key. The constructor takes a PBEKeySpec, PKCS5KeySpec or
 * SecretKeySpec, pulls out the password characters, rejects any character outside printable ASCII
 * 0x20–0x7e, and stores one byte per character. getEncoded hands out copies of those bytes. equals
 * compares them in constant time against another SecretKey whose algorithm name matches.
 * readObject re-checks the bytes after deserialization, and finalize zeroes them. Every exception
 * message and the format name come from the static string table built when the class loads.
 */
package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBEKey implements SecretKey {
    private static final long serialVersionUID = 6550714301310581595L;

    private byte[] key;

    private final String type;

    @Override
    public synchronized byte[] getEncoded() {
        // A clone is returned so callers cannot alter or wipe the stored bytes. The method is
        // synchronized with the locked block in finalize, which nulls the array.
        return key.clone();
    }

    @Override
    public String getAlgorithm() {
        return type;
    }

    @Override
    public String getFormat() {
        return strings[2];
    }

    public PBEKey(KeySpec keySpec, String type) throws InvalidKeySpecException {
        char[] passwd = null;

        // Any other spec type falls through to the final else and is rejected.
        if ((keySpec instanceof PBEKeySpec)
                || (keySpec instanceof PKCS5KeySpec)
                || (keySpec instanceof SecretKeySpec)) {
            if (keySpec instanceof PBEKeySpec) {
                passwd = ((PBEKeySpec) keySpec).getPassword();
            }
            if (keySpec instanceof PKCS5KeySpec) {
                passwd = ((PKCS5KeySpec) keySpec).getPassword();
            }
            if (keySpec instanceof SecretKeySpec) {
                byte[] passwordBytes = ((SecretKeySpec) keySpec).getEncoded();
                String passwordString;
                try {
                    // The bytes of a SecretKeySpec are read as text in the charset named by
                    // strings[9]. If that charset is unsupported, the platform default charset is
                    // used instead.
                    passwordString = new String(passwordBytes, strings[9]);
                } catch (UnsupportedEncodingException ex) {
                    passwordString = new String(passwordBytes);
                }
                passwd = passwordString.toCharArray();
            }

            if (passwd == null) {
                throw new InvalidKeySpecException(strings[6]);
            }
            // Each character must lie in 0x20–0x7e. For example, a tab (0x09) or 'é' (0xE9)
            // throws.
            for (int i = 0; i < passwd.length; i++) {
                if (passwd[i] < 0x20 || passwd[i] > 0x7e) {
                    throw new InvalidKeySpecException(strings[8]);
                }
            }
            key = new byte[passwd.length];
            for (int i = 0; i < passwd.length; ++i) {
                // After the range check every character is at most 0x7e, so the mask leaves it
                // unchanged. For example, 'A' becomes 0x41.
                key[i] = (byte) (passwd[i] & 0x7f);
            }
            Arrays.fill(passwd, ' ');
            this.type = type;
        } else
            throw new InvalidKeySpecException(strings[7]);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SecretKey)) {
            return false;
        }
        SecretKey sk = (SecretKey) obj;
        // The names match if they are equal ignoring case, or if the other name in upper case
        // equals strings[5]. They also match when this type equals strings[3] and the other name
        // in upper case starts with strings[4]. Any other combination returns false.
        if (!sk.getAlgorithm().equalsIgnoreCase(this.type)
                && !sk.getAlgorithm().toUpperCase().equals(strings[5])
                && (!this.type.equals(strings[3]) || !sk
                        .getAlgorithm().toUpperCase().startsWith(strings[4]))) {
            return false;
        }

        // compare in constant time, then wipe the copy of the other key
        byte[] tmp = sk.getEncoded();
		boolean returnIsEqual = MessageDigest.isEqual(key, tmp);
		Arrays.fill(tmp, (byte) 0);
		return returnIsEqual;
    }

    @Override
    public int hashCode() {
        int retval = 0;

        // Starting at 1 means key[0] adds nothing. For example, {0x41,0x42,0x43} gives 66·1 + 67·2
        // = 200, which is then XORed with the hash of the lower-cased algorithm name. Lower-casing
        // keeps the hash consistent with the case-insensitive name check in equals.
        for (int i = 1; i < key.length; i++) {
            retval += key[i] * i;
        }
        return retval ^ getAlgorithm().toLowerCase().hashCode();
    }

    private void readObject(java.io.ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();

        if (this.key == null) {
            throw new InvalidObjectException(strings[1]);
        }
        // Cloning keeps the field from sharing an array with other references read from the same
        // stream.
        this.key = this.key.clone();
        if ((this.key.length == 1) && (this.key[0] == 0)) {
        	return;
        }
        // Bytes are signed, so values of 0x80 and above read as negative and fail the < 0x20 test.
        for (int i = 0; i < this.key.length; i++) {
            if ((this.key[i] < 0x20) || (this.key[i] > 0x7e)) {
                throw new InvalidObjectException(strings[0]);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Locking here keeps a concurrent getEncoded from cloning an array while it is being
            // zeroed.
            synchronized (this) {
	        	if (key != null) {
	        		// zero out old key
	            	Arrays.fill(key, (byte) 0);
	            	key = null;
	        	}
	        }
        } finally {
		   super.finalize();
		}
    }

    // encoded strings, one per line, decoded with a repeating XOR key
    private static final String[] strings;
    static {
    	String data = "\n\n\n\n\n\n\n\n\n\n";
	    int off = 0;

	    List<String> temp = new ArrayList<String>();

	    // Exactly ten newline-terminated lines are read. off moves past each '\n', and the
	    // substring leaves out the newline itself.
	    for (int i = 0; i <= 9; i++) {
	        char[] decodebuffer = data.substring(off, 
	                                             (off=data.indexOf('\n', off)+1)-1).toCharArray();
	        for (int j = 0, ch = 0; decodebuffer.length > j; j++) {
	            ch = decodebuffer[j];
	            // The XOR key depends on the position within the line. For example, the character
	            // at j = 7 uses case 2.
	            switch (j % 5) {
	            case 0: ch ^= 19; break;
	            case 1: ch ^= 83; break;
	            case 2: ch ^= 34; break;
	            case 3: ch ^= 72; break;
	            default: ch ^= 90;
	            }
	            decodebuffer[j] = (char) ch;
	        }
	        temp.add(new String(decodebuffer).intern());
	    }
	    strings = temp.toArray(new String[temp.size()]);
    }
}
