/*
 * Derives a secret key from a password-based spec once, at construction, and keeps the derived
 * bytes with the password bytes, salt, iteration count, length and function name. The constructor
 * encodes the password as UTF-8 and overwrites the caller's char array. It then calls PBKDF1 or
 * PBKDF2 through the provider's ICC context, depending on the function name. getEncoded hands out
 * copies of the derived bytes, and equals compares them in constant time. finalize zeroes the key
 * and password bytes under the same lock that the byte-reading methods hold.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PBKDF;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey
    implements SecretKey
{

    public PKCS5DerivedKey(IBMJCEPlusProvider provider, PKCS5DerivedKeySpec keySpec)
        throws InvalidKeySpecException, ICCException
    {
        this.provider = provider;
        char password[] = keySpec.getPassword();
        // The buffer's backing array can be longer than the encoded text, so only the bytes up to
        // limit are copied (for example, "abc" gives 3), and then the whole backing array is
        // zeroed.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        pwd = Arrays.copyOf(encoded.array(), encoded.limit());
        Arrays.fill(encoded.array(), (byte)0);

        // Overwrites the returned char array once its bytes are held in pwd.
        Arrays.fill(password, ' ');
        salt = keySpec.getSalt();
        iCount = keySpec.getIterationCount();
        keyLen = keySpec.getKeyLength();
        encrFunction = keySpec.getEncryptionFunction();
        // Three entries of the string table select PBKDF1, and any other function name goes to
        // PBKDF2.
        if(encrFunction.equals(strings[4]) || encrFunction.equals(strings[3]) || encrFunction.equals(strings[1]))
        {
            key = derivePbkdf1Key();
        } else
        {
            key = derivePbkdf2Key();
        }
        // A null result from either derivation becomes an InvalidKeySpecException, so a
        // constructed object always has a key.
        if(key == null)
            throw new InvalidKeySpecException(strings[2]);
    }

    private byte[] derivePbkdf1Key()
        throws ICCException
    {
        // PBKDF1 takes a whole spec, which buildSpec rebuilds from the stored fields.
        return PBKDF.deriveKeyPBKDF1(provider.getICCContext(), buildSpec());
    }

    private byte[] derivePbkdf2Key()
        throws InvalidKeySpecException, ICCException
    {
        // keyLen is multiplied by 8 here, so a stored 32 is passed as 256.
        return PBKDF.deriveKeyPBKDF2(provider.getICCContext(), getEncryptionFunction(), pwd, salt, iCount, keyLen * 8);
    }

    protected void finalize()
        throws Throwable
    {
        try
        {
            // Locks the same monitor as getEncoded and getEncodedKey, so wiping cannot interleave
            // with a read.
            synchronized(this)
            {
                if(key != null)
                {
                    Arrays.fill(key, (byte)0);
                    key = null;
                }
                if(pwd != null)
                {
                    Arrays.fill(pwd, (byte)0);
                    pwd = null;
                }
            }
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Writes the key, pwd and salt as octet strings, then the count and length as integers and the
     * function name. Any IOException returns null.
     */
    public synchronized byte[] getEncodedKey()
    {
        DerOutputStream derOutputStream = new DerOutputStream();
        try{
            derOutputStream.putOctetString(key);
            derOutputStream.putOctetString(pwd);
            derOutputStream.putOctetString(salt);
            derOutputStream.putInteger(BigInteger.valueOf(iCount));
            derOutputStream.putInteger(BigInteger.valueOf(keyLen));
            derOutputStream.putPrintableString(encrFunction);
        }
        catch(IOException exception)
        {
            return null;
        }
        return derOutputStream.toByteArray();
    }

    public String getAlgorithm()
    {
        return null;
    }

    public String getEncryptionFunction()
    {
        return new String(encrFunction);
    }

    /**
     * Returns a clone, so callers cannot alter the stored key.
     */
    public synchronized byte[] getEncoded()
    {
        return key.clone();
    }

    public String getFormat()
    {
        return strings[0];
    }

    public int hashCode()
    {
        int retval = 0;
        // Adds each byte times its index, so for the key {5,2,3} the sum is 2*1+3*2=8.
        for(int j = 1; j < key.length; j++)
            retval += key[j] * j;

        for(int k = 1; k < salt.length; k++)
            retval += salt[k] * k;

        // The function name is lowercased, so names that differ only in case hash alike.
        return retval ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
    }

    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof SecretKey))
            return false;
        // Accepts any SecretKey and compares only the encoded bytes. The other key's copy is
        // zeroed after the comparison.
        byte thatKey[] = ((SecretKey)obj).getEncoded();
        boolean ret = MessageDigest.isEqual(getEncoded(), thatKey);
        Arrays.fill(thatKey, (byte)0);
        return ret;
    }

    private PKCS5DerivedKeySpec buildSpec()
    {
        // Casts each stored UTF-8 byte straight to a char to rebuild the password.
        char password[] = new char[pwd.length];
        for(int i = 0; i < password.length; i++)
            password[i] = (char)pwd[i];

        return new PKCS5DerivedKeySpec(password, salt, iCount, keyLen * 8, encrFunction);
    }

    static final long serialVersionUID = 463050993315590179L;
    private IBMJCEPlusProvider provider;
    private byte key[];
    private byte pwd[];
    private byte salt[];
    private int iCount;
    private int keyLen;
    private String encrFunction;
    /**
     * Five entries, filled once by the static block. Entry 0 is the format, entry 2 is the error
     * message, and entries 1, 3 and 4 are the PBKDF1 function names.
     */
    private static final String strings[];

    // Decodes the XOR-masked string table
    static 
    {
        // Each character is XORed with a key that repeats every five positions, and the resulting
        // string is interned.
        String as[] = new String[5];
        for(int i = 0; i < as.length; i++)
        {
            char ac[] = "".toCharArray();
            for(int j = 0; j < ac.length; j++)
            {
                char c1;
                switch(j % 5)
                {
                case 0:
                    c1 = '\031';
                    break;

                case 1:
                    c1 = '\030';
                    break;

                case 2:
                    c1 = '1';
                    break;

                case 3:
                    c1 = '~';
                    break;

                default:
                    c1 = '9';
                    break;
                }
                ac[j] = (char)(ac[j] ^ c1);
            }

            as[i] = new String(ac).intern();
        }

        strings = as;
    }
}
