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

    public PKCS5DerivedKey(IBMJCEPlusProvider paramIBMJCEPlusProvider, PKCS5DerivedKeySpec paramPKCS5DerivedKeySpec)
        throws InvalidKeySpecException, ICCException
    {
        provider = null;
        key = null;
        provider = paramIBMJCEPlusProvider;
        char ac[] = paramPKCS5DerivedKeySpec.getPassword();
        ByteBuffer bytebuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(ac));
        pwd = Arrays.copyOf(bytebuffer.array(), bytebuffer.limit());
        Arrays.fill(bytebuffer.array(), (byte)0);

        Arrays.fill(ac, ' ');
        salt = paramPKCS5DerivedKeySpec.getSalt();
        iCount = paramPKCS5DerivedKeySpec.getIterationCount();
        keyLen = paramPKCS5DerivedKeySpec.getKeyLength();
        encrFunction = paramPKCS5DerivedKeySpec.getEncryptionFunction();
        try
        {
            if(encrFunction.equals(strings[4]) || encrFunction.equals(strings[3]) || encrFunction.equals(strings[1]))
            {
                key = derivePbkdf1Key();
            } else
            {
                key = derivePbkdf2Key();
            }
        }
        catch(InvalidKeySpecException invalidkeyspecexception)
        {
            throw invalidkeyspecexception;
        }
        if(key == null)
            throw new InvalidKeySpecException(strings[2]);
        else
            return;
    }

    private byte[] derivePbkdf1Key()
        throws ICCException
    {
        PKCS5DerivedKeySpec pkcs5derivedkeyspec = buildSpec();
        return PBKDF.deriveKeyPBKDF1(provider.getICCContext(), pkcs5derivedkeyspec);
    }

    private byte[] derivePbkdf2Key()
        throws InvalidKeySpecException, ICCException
    {
        return PBKDF.deriveKeyPBKDF2(provider.getICCContext(), getEncryptionFunction(), pwd, salt, iCount, keyLen * 8);
    }

    protected void finalize()
        throws Throwable
    {
        try
        {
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

    public synchronized byte[] getEncoded()
    {
        return (byte[])key.clone();
    }

    public String getFormat()
    {
        return strings[0];
    }

    public int hashCode()
    {
        int i = 0;
        for(int j = 1; j < key.length; j++)
            i += key[j] * j;

        for(int k = 1; k < salt.length; k++)
            i += salt[k] * k;

        return i ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
    }

    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof SecretKey))
            return false;
        byte abyte0[] = ((SecretKey)obj).getEncoded();
        boolean flag = MessageDigest.isEqual(getEncoded(), abyte0);
        Arrays.fill(abyte0, (byte)0);
        return flag;
    }

    private PKCS5DerivedKeySpec buildSpec()
    {
        char ac[] = new char[pwd.length];
        for(int i = 0; i < ac.length; i++)
            ac[i] = (char)pwd[i];

        return new PKCS5DerivedKeySpec(ac, salt, iCount, keyLen * 8, encrFunction);
    }

    static final long serialVersionUID = 463050993315590179L;
    private IBMJCEPlusProvider provider;
    private byte key[];
    private byte pwd[];
    private byte salt[];
    private int iCount;
    private int keyLen;
    private String encrFunction;
    private static final String strings[];

    // Decodes the XOR-masked string table
    static 
    {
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
