/*
 * Finds, loads and checks a platform-specific native library, and declares the static native
 * methods that the rest of the provider calls. The static initializer builds a table of strings by
 * XORing each stored character with a mask that repeats every five positions. It then looks up a
 * debug instance, sets required to true, and reads os.name and os.arch inside a privileged action.
 * loadLibrary uses osName and osArch to choose a file name inside the directory given by
 * libraryDirectory, loads it through tryLoad, and throws ProviderException on failure only while
 * required holds. One platform branch clears required, after which checkInstallPath and
 * checkVersion return at once, so loadLibrary must run before those checks for them to reflect the
 * platform.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.ProviderException;

/**
 * Native interface to the ICC library.
 */
final class NativeInterface {
    /**
     * Holds property names, path segments and exception texts, which the methods read only by
     * fixed index. Inserting or reordering an entry therefore shifts the meaning of every index
     * used below.
     */
    private static final String[] strings = new String[69];
    /**
     * This compile-time constant is true, so the static initializer always asks Debug for an
     * instance.
     */
    private static final boolean TRACE_MODE = true;
    private static final boolean DEBUG_MODE = false;
    /**
     * The static initializer sets this to true, and loadLibrary clears it on one platform branch.
     * While it is false, a missing or failed load is silent and both check methods skip their
     * work.
     */
    private static boolean required;
    /**
     * Read from the os.name system property during class initialization. setOsName can replace it
     * later, which changes every later directory and file-name choice.
     */
    private static String osName;
    /**
     * Read from os.arch during class initialization and replaceable through setOsArch. loadLibrary
     * compares it for exact equality.
     */
    private static String osArch;
    /**
     * Only tested for null. When it is non-null, the error messages include the platform names or
     * the offending path.
     */
    private static Debug debug;
    private static final String libraryName;

    /**
     * Returns the value captured at class initialization, unless setOsName has replaced it since.
     */
    public static String getOsName() {
	return osName;
    }

    /**
     * Returns the value captured at class initialization, unless setOsArch has replaced it since.
     */
    public static String getOsArch() {
	return osArch;
    }

    /**
     * Builds the directory that holds the native library. It takes the base from the system
     * property named by strings[2] and appends two more path segments. With base B, the result is
     * B/S/V, where S and V are the segments chosen below.
     */
    static String libraryDirectory() {
	// If the property is unset, getProperty returns null, and string concatenation turns that into
	// the literal text null rather than failing here.
	String iccPath = System.getProperty(strings[2]);
	String iccDir;
	// osName must already be set, because equals is called on it. On the platform matched by
	// strings[0], the last segment is read from another system property; elsewhere both segments
	// are fixed table entries.
	if (osName.equals(strings[0]))
	    iccDir = iccPath + File.separator + strings[3] + File.separator
		    + System.getProperty(strings[4]);
	else
	    iccDir = iccPath + File.separator + strings[1] + File.separator
		    + strings[5];
	return iccDir;
    }

    /**
     * Maps osName and osArch to one file name, built from the name argument plus a prefix and
     * suffix from the table, and then loads that file. Most branches leave lib null for an
     * unmatched architecture. The first and the last named platform branches fall back to a
     * default file name instead.
     */
    static void loadLibrary(String name) {
	// Computed once before the branches, because every branch places the file in this same
	// directory.
	final String iccDir = libraryDirectory();
	// Construct the absolute path to the shared library file
	File lib = null;
	try {
	    // This is a prefix match, unlike the exact matches below, so any osName that begins with
	    // this entry takes this branch. Here the file is name plus a suffix with no prefix, and
	    // every architecture gets a file.
	    if (osName.startsWith(strings[53])) {
		if (osArch.equals(strings[32]))
		    lib = new File(iccDir, name + strings[50]);
		else
		    lib = new File(iccDir, name + strings[15]);
	    } else if (osName.equals(strings[17])) {
		// Each architecture here wraps name in its own prefix and suffix. For example, with prefix
		// P and suffix S the file is iccDir/PnameS. Two architectures share one pair, and an
		// unlisted architecture leaves lib null.
		if (osArch.equals(strings[10]))
		    lib = new File(iccDir, strings[45] + name + strings[6]);
		else if (osArch.equals(strings[29]) || osArch.equals(strings[41]))
		    lib = new File(iccDir, strings[37] + name + strings[38]);
		else if (osArch.equals(strings[42]))
		    lib = new File(iccDir, strings[27] + name + strings[39]);
		else if (osArch.equals(strings[34]))
		    lib = new File(iccDir, strings[47] + name + strings[46]);
		else if (osArch.equals(strings[33]))
		    lib = new File(iccDir, strings[35] + name + strings[31]);
		else if (osArch.equals(strings[54]))
		    lib = new File(iccDir, strings[36] + name + strings[55]);
		else if (osArch.equals(strings[9]))
		    lib = new File(iccDir, strings[7] + name + strings[22]);
	    } else if (osName.equals(strings[23]) || osName.equals(strings[13])) {
		// Two operating system names share this branch and its two architecture choices.
		if (osArch.equals(strings[18]))
		    lib = new File(iccDir, strings[24] + name + strings[26]);
		else if (osArch.equals(strings[49]))
		    lib = new File(iccDir, strings[43] + name + strings[51]);
	    } else if (osName.equals(strings[19])) {
		// On this platform a missing library is not fatal
		required = false;
		// required was already cleared above, whether or not this architecture matches. An
		// unmatched architecture here therefore returns quietly, and the check methods stay no-ops
		// for the rest of the run.
		if (osArch.equals(strings[52]))
		    lib = new File(iccDir, strings[40] + name + strings[48]);
	    } else if (osName.equals(strings[11])) {
		// Last named platform. One architecture gets its own pair, and every other architecture
		// gets a default pair, so lib is never null here.
		if (osArch.equals(strings[30]))
		    lib = new File(iccDir, strings[12] + name + strings[21]);
		else
		    lib = new File(iccDir, strings[44] + name + strings[14]);
	    } else
		lib = null;

	} catch (ProviderException e) {
	    throw e;
	}
	// A file name was chosen. The outcomes are: the load succeeds and the method returns; the load
	// fails with required set and it throws; the load fails with required cleared and it returns
	// silently.
	if (lib != null) {
	    boolean rc = tryLoad(lib);
	    if ((!rc) && required) {
		String exManMsg = strings[28];
		// With a debug instance, the message names osName and osArch; otherwise a shorter fixed
		// text from the table is used.
		if (debug != null)
		    exManMsg = strings[16] + osName + strings[20]
			    + osArch;
		throw new ProviderException(exManMsg);
	    }
	    return;
	} else {
	    // No file name exists for this platform. This is fatal while required holds and silent
	    // otherwise. Unlike the load-failure path, this message always includes both platform
	    // values.
	    if (required) {
		String exManMsg = strings[8] + osName
			+ strings[25] + osArch;
		throw new ProviderException(exManMsg);
	    } else
		return;
	}

    }

    /**
     * Returns true only if the file exists and System.load completes. A missing file returns false
     * without attempting the load. Any Throwable from the load, including link errors, is
     * swallowed into false, so the caller never sees the cause.
     */
    private static boolean tryLoad(final File lib) {
	// System.load needs an absolute path name, so the File is resolved here.
	final String absolutePath = lib.getAbsolutePath();
	if (lib.exists()) {
	    try {

		System.load(absolutePath);

		return true;

	    } catch (Throwable e) {
		return false;
	    }
	}
	return false;
    }

    /**
     * Requires the install path reported by the context to lie under the library directory. Both
     * paths are compared in canonical form, so symbolic links and dot segments are resolved before
     * the string prefix test. ICCException is declared but not caught, so anything the context
     * call raises propagates unchanged.
     */
    static void checkInstallPath(ICCContext ctx) throws ProviderException,
	    ICCException {
	// After loadLibrary has cleared required, the whole check is skipped.
	if (!required)
	    return;
	{
	    try {
		// The ICC install path must lie within the library directory
		String libraryPath = new File(libraryDirectory())
			.getCanonicalPath();
		// getCanonicalPath consults the file system and may throw IOException, which the catch
		// below turns into ProviderException.
		String iccPath = new File(ctx.getICCInstallPath())
			.getCanonicalPath();
		// For example, library directory /opt/lib/x with install path /opt/lib/x/sub passes, while
		// /opt/other throws.
		if (!iccPath.startsWith(libraryPath)) {
		    String exManMsg = strings[66];
		    // Only with a debug instance does the message reveal the canonical install path.
		    if (debug != null)
			exManMsg = strings[67] + iccPath;

		    throw new ProviderException(exManMsg);
		}
	    } catch (IOException e) {
		// The IOException is kept as the cause, so the caller handles a single exception type but
		// the reason survives.
		throw new ProviderException(strings[68], e);
	    }
	}
    }

    /**
     * Requires the version text from the installation file to equal the version the context
     * reports, compared as exact strings. No normalization is done, so 1.2 and 1.2.0 count as
     * different.
     */
    static void checkVersion(ICCContext ctx) throws ProviderException,
	    ICCException {
	// Like checkInstallPath, this does nothing once required is false.
	if (!required)
	    return;
	try {
	    String versionFromInstall = readVersion(ctx);
	    String versionFromIcc = ctx.getICCVersion();
	    // readVersion returns null for a missing file, an unreadable file and a file with no
	    // matching line. All three end here with the same message.
	    if (versionFromInstall == null)
		throw new ProviderException(strings[63]);
	    // equals is called on the installation value, so a null from the context counts as a
	    // mismatch rather than a NullPointerException. The message shows both values side by side.
	    if (!versionFromInstall.equals(versionFromIcc))
		throw new ProviderException(strings[64]
			+ versionFromInstall + strings[65]
			+ versionFromIcc);
	} catch (ProviderException e) {
	    throw e;
	}
    }

    /**
     * Chooses one of two version files under the library directory depending on ctx.isFIPS(). It
     * scans that file line by line and returns the text after the prefix on the first matching
     * line, trimmed.
     */
    private static String readVersion(ICCContext ctx) {
	String installPath = libraryDirectory();
	String versionFile;
	// The two branches differ only in the three table entries used for the trailing path segments.
	if (ctx.isFIPS())
	    versionFile = installPath + File.separator + ""
		    + File.separator + strings[60] + File.separator
		    + strings[57] + File.separator + strings[58];
	else
	    versionFile = installPath + File.separator + ""
		    + File.separator + strings[61] + File.separator
		    + strings[59] + File.separator + strings[62];
	BufferedReader br = null;
	try {
	    // The prefix is fixed by the table, so a file that writes the key differently yields null.
	    String prefix = strings[56];
	    // FileReader decodes with the platform default charset.
	    br = new BufferedReader(new FileReader(versionFile));
	    String line;
	    // Only the first line that starts with the prefix counts, and later matches are ignored.
	    while ((line = br.readLine()) != null) {
		if (line.startsWith(prefix)) {
		    // Everything after the prefix is kept, with surrounding whitespace removed. For
		    // example, if the prefix were K, the line K followed by "  2.0 " gives "2.0".
		    return line.substring(prefix.length()).trim();
		}
	    }
	} catch (Exception e1) {
	} finally {
	    // Closing in finally releases the reader on the early return and on the error path alike.
	    // A failure during close is ignored.
	    if (br != null) {
		try {
		    br.close();
		} catch (Exception e2) {
		}
	    }
	}
	// Reached when no line matched or when any exception occurred while opening or reading the
	// file.
	return null;

    }

    // Native methods

    static native String getLibraryBuildDate();

    static native long initializeICC(boolean withAIXLPMPatch)
	    throws ICCException;

    static native String CTX_getValue(long ctxHandle, int constant)
	    throws ICCException;

    /**
     * This is the only native method here that takes a Java object and returns a long. Compare the
     * long data arguments of DIGEST_updateFastJNI and DIGEST_digest_and_reset.
     */
    static native long getByteBufferPointer(ByteBuffer b);

    // Random Methods

    static native void RAND_nextBytes(long ctxHandle, byte bytes[])
	    throws ICCException;

    static native void RAND_setSeed(long ctxHandle, byte seed[])
	    throws ICCException;

    static native void RAND_generateSeed(long ctxHandle, byte dummy[])
	    throws ICCException;

    /**
     * The create method returns a long that the nextBytes, setSeed and delete methods in this
     * group take back as their second argument.
     */
    static native long EXTRAND_create(long ctxHandle, String extrandType)
	    throws ICCException;

    static native void EXTRAND_nextBytes(long ctxHandle, long extraRandHandle,
	    byte bytes[]) throws ICCException;

    static native void EXTRAND_setSeed(long ctxHandle, long extraRandHandle,
	    byte seed[]) throws ICCException;

    static native void EXTRAND_delete(long ctxHandle, long extraRandHandle)
	    throws ICCException;

    // Cipher Methods

    static native long CIPHER_create(long ctxHandle, String cipherAlgorithm)
	    throws ICCException;

    static native void CIPHER_init(long ctxHandle, long cipherHandle,
	    int operation, int keyType, byte[] iccKeyToken, byte[] iv)
	    throws ICCException;

    static native void CIPHER_clean(long ctxHandle, long cipherHandle)
	    throws ICCException;

    static native void CIPHER_setPadding(long ctxHandle, long cipherHandle,
	    int padding) throws ICCException;

    /**
     * The getters in this group declare no ICCException, unlike the operations around them, so
     * callers need not catch it for these calls.
     */
    static native int CIPHER_getBlockSize(long ctxHandle, long cipherHandle);

    static native int CIPHER_getKeyLength(long ctxHandle, long cipherHandle);

    static native int CIPHER_getIVLength(long ctxHandle, long cipherHandle);

    static native int CIPHER_getOID(long ctxHandle, long cipherHandle);

    /**
     * The four update and final calls share one shape. Each takes an input array with offset and
     * length and an output array with offset, plus a boolean flag, and returns an int.
     */
    static native int CIPHER_encryptUpdate(long ctxHandle, long cipherHandle,
	    byte[] input, int inpOffset, int inpLen, byte[] output,
	    int outOffset, boolean isbufferdirect) throws ICCException;

    static native int CIPHER_decryptUpdate(long ctxHandle, long cipherHandle,
	    byte[] input, int inpOffset, int inpLen, byte[] output,
	    int outOffset, boolean isbufferdirect) throws ICCException;

    static native int CIPHER_encryptFinal(long ctxHandle, long cipherHandle,
	    byte[] input, int inpOffset, int inpLen, byte[] output,
	    int outOffset, boolean isbufferdirect) throws ICCException;

    static native int CIPHER_decryptFinal(long ctxHandle, long cipherHandle,
	    byte[] input, int inpOffset, int inpLen, byte[] output,
	    int outOffset, boolean isbufferdirect) throws ICCException;

    static native long checkHardwareSupport(long ctxHandle);

    static native void CIPHER_delete(long ctxHandle, long cipherHandle)
	    throws ICCException;

    /**
     * Unlike the rest of this group, it takes no context handle and declares no ICCException.
     */
    static native int z_kmc_native(byte[] inputData, int input_position,
	    byte[] outputData, int output_position, long functionCode,
	    int dataLen, int ivOffset);

    // POLY1305CIPHER Methods

    static native long POLY1305CIPHER_create(long ctxHandle,
	    String cipherAlgorithm) throws ICCException;

    static native void POLY1305CIPHER_init(long ctxHandle,
	    long POLY1305CIPHERHandle, int operation, byte[] iccKeyToken,
	    byte[] iv) throws ICCException;

    static native void POLY1305CIPHER_clean(long ctxHandle,
	    long POLY1305CIPHERHandle) throws ICCException;

    static native void POLY1305CIPHER_setPadding(long ctxHandle,
	    long POLY1305CIPHERHandle, int padding) throws ICCException;

    static native int POLY1305CIPHER_getBlockSize(long ctxHandle,
	    long POLY1305CIPHERHandle);

    static native int POLY1305CIPHER_getKeyLength(long ctxHandle,
	    long POLY1305CIPHERHandle);

    static native int POLY1305CIPHER_getIVLength(long ctxHandle,
	    long POLY1305CIPHERHandle);

    static native int POLY1305CIPHER_getOID(long ctxHandle,
	    long POLY1305CIPHERHandle);

    static native int POLY1305CIPHER_encryptUpdate(long ctxHandle,
	    long POLY1305CIPHERHandle, byte[] input, int inpOffset, int inpLen,
	    byte[] output, int outOffset) throws ICCException;

    static native int POLY1305CIPHER_decryptUpdate(long ctxHandle,
	    long POLY1305CIPHERHandle, byte[] input, int inpOffset, int inpLen,
	    byte[] output, int outOffset) throws ICCException;

    /**
     * The final calls in this group add a tag array that the update calls do not take.
     */
    static native int POLY1305CIPHER_encryptFinal(long ctxHandle,
	    long POLY1305CIPHERHandle, byte[] input, int inpOffset, int inpLen,
	    byte[] output, int outOffset, byte[] tag) throws ICCException;

    static native int POLY1305CIPHER_decryptFinal(long ctxHandle,
	    long POLY1305CIPHERHandle, byte[] input, int inpOffset, int inpLen,
	    byte[] output, int outOffset, byte[] tag) throws ICCException;

    static native void POLY1305CIPHER_delete(long ctxHandle,
	    long POLY1305CIPHERHandle) throws ICCException;

    // ***************************************************************
    //
    // AES GCM Native Methods
    //
    // ***************************************************************

    static native long do_GCM_checkHardwareGCMSupport(long aesctx);

    /**
     * The hardware variants receive the key as a byte array and take no context values. The plain
     * fastJNI variants instead take two long values and buffer offsets.
     */
    static native int do_GCM_encryptFastJNI_WithHardwareSupport(
	    int P_security_level, int P_algorithm, int P_direction,
	    int P_blocksize, int P_keysize, int P_aes_key_len,
	    int P_rounds, long P_function_code, byte[] P_aes_key,
	    int P_message_len, byte[] dparm, int dparm_length)
	    throws ICCException;

    static native int do_GCM_encryptFastJNI(long getGCMctx,
	    long getAESContext, int P_security_level, int P_algorithm,
	    int P_direction, int P_blocksize, int P_keysize, int P_aes_key_len,
	    int P_rounds, long P_function_code, long P_message_len,
	    long p_additional_len, int p_byte_buffer_offset,
	    int p_byte_buffer_save_length, int P_additional_len) throws ICCException;

    static native int do_GCM_decryptFastJNI_WithHardwareSupport(
	    int P_security_level, int P_algorithm, int P_direction,
	    int P_blocksize, int P_keysize, int P_aes_key_len,
	    int P_rounds, long P_function_code, byte[] P_aes_key,
	    int P_message_len, byte[] dparm, int dparm_length)
	    throws ICCException;

    static native int do_GCM_decryptFastJNI(long getGCMctx,
	    long getAESContext, int P_security_level, int P_algorithm,
	    int P_direction, int P_blocksize, int P_keysize, int P_aes_key_len,
	    int P_rounds, long P_function_code, long P_message_len,
	    long p_additional_len, int p_byte_buffer_offset,
	    int p_byte_buffer_save_length, int P_additional_len) throws ICCException;

    static native int do_GCM_encrypt(long aesctx, long gcmctx,
	    byte[] p_blob, int P_message_len, byte[] input_message,
	    int input_message_offset, byte[] p_additional_data,
	    int additional_len_int, int additional_len_int_offset,
	    byte[] output_message, int output_message_offset, byte[] dparm,
	    int dparm_length, byte[] p_tag, int p_tag_length)
	    throws ICCException;

    /**
     * Unlike do_GCM_encrypt, this method has no separate tag array and tag length, but it ends
     * with an extra offset argument.
     */
    static native int do_GCM_decrypt(long aesctx, long gcmctx,
	    byte[] p_blob, int P_message_len, byte[] input_message,
	    int input_message_offset, byte[] p_additional_data,
	    int additional_len_int, int additional_len_int_offset,
	    byte[] output_message, int output_message_offset, byte[] dparm,
	    int dparm_length, int dparm_length_offset) throws ICCException;

    /**
     * The FinalForUpdate and UpdForUpdate calls take the same aesctx and gcmctx pair as the
     * matching InitForUpdate call.
     */
    static native int do_GCM_FinalForUpdateEncrypt(long aesctx,
	    long gcmctx, byte[] p_blob, int P_dir, byte[] input_message,
	    int input_message_offset, byte[] p_additional_data,
	    int additional_len, int aadoff, byte[] ob, int obOffset,
	    byte[] dparm, int dparm_length, byte[] tag, int tagLen)
	    throws ICCException;

    static native int do_GCM_FinalForUpdateDecrypt(long aesctx,
	    long gcmctx, byte[] ib, int ibOffset, int gInLen,
	    byte[] ob, int obOffset, int obLen, byte[] tag, int tagLen,
	    int tagOff) throws ICCException;

    static native int do_GCM_UpdForUpdateEncrypt(long aesctx,
	    long gcmctx, byte[] ib, int ibOffset, int gInLen,
	    byte[] ob, int obOffset) throws ICCException;

    static native int do_GCM_UpdForUpdateDecrypt(long aesctx,
	    long gcmctx, byte[] ib, int ibOffset, int gInLen,
	    byte[] ob, int obOffset) throws ICCException;

    static native int do_GCM_InitForUpdateEncrypt(long aesctx,
	    long gcmctx, byte[] p_blob, int P_dir, byte[] iv,
	    int iv_bytes, byte[] p_additional_data, int additional_len)
	    throws ICCException;

    static native int do_GCM_InitForUpdateDecrypt(long aesctx, long gcmctx,
	    byte[] p_blob, int P_dir, byte[] iv, int iv_bytes,
	    byte[] p_additional_data, int additional_len) throws ICCException;

    static native void do_GCM_delete(long aesctx) throws ICCException;

    static native void free_GCM_ctx(long Gcm_ctx, long Aes_ctx)
	    throws ICCException;

    static native long create_GCM_context(long aesctx)
	    throws ICCException;

    // ***************************************************************
    //
    // AES CCM Native Methods
    //
    // ***************************************************************
    static native long do_CCM_checkHardwareCCMSupport(long aesctx);

    static native int do_CCM_encryptFastJNI_WithHardwareSupport(
	int P_security_level,
	int P_algorithm, int P_direction, int P_blocksize,
	int P_keysize, int P_aes_key_len, int P_rounds, long P_function_code,
	byte[] P_aes_key, int P_message_len, byte[] dparm, int dparm_length)
	throws ICCException;
	
    /**
     * Unlike the hardware variant, which takes a long function code, this one takes the function
     * code as an int along with several long values.
     */
    static native int do_CCM_encryptFastJNI(long aesctx,
	int P_direction, int P_blocksize, int P_keysize,
	int P_aes_key_len, int P_rounds, int P_function_code,
	long p_keyBuff, long p_byte_buffer, long p_message_len)
	throws ICCException;

    static native int do_CCM_decryptFastJNI_WithHardwareSupport(
	int P_security_level,
	int P_algorithm, int P_direction, int P_blocksize,
	int P_keysize, int P_aes_key_len, int P_rounds, long P_function_code,
	byte[] P_aes_key, int P_message_len, byte[] dparm, int dparm_length)
	throws ICCException;
	
    static native int do_CCM_decryptFastJNI(long aesctx,
	int P_direction, int P_blocksize, int P_keysize,
	int P_aes_key_len, int P_rounds, int P_function_code,
	long p_keyBuff, long p_byte_buffer, long p_message_len)
	throws ICCException;

    static native int do_CCM_encrypt(long aesctx,
	byte[] p_blob, int P_message_len, byte[] input_message, int input_message_offset,
	byte[] p_additional_data, int additional_len_int,
	byte[] output_message, int output_message_offset, byte[] dparm, int dparm_length,
	int tag_length)
	throws ICCException;

    static native int do_CCM_decrypt(long aesctx,
	byte[] p_blob, int P_message_len, byte[] input_message, int input_message_offset,
	byte[] p_additional_data, int additional_len_int,
	byte[] output_message, int output_message_offset, byte[] dparm, int dparm_length,
	int tag_length)
	throws ICCException;

    /**
     * This takes only the aesctx value, like do_GCM_delete, while free_GCM_ctx takes both the GCM
     * and AES values.
     */
    static native void do_CCM_delete(long aesctx) throws ICCException;

    // ***************************************************************
    //
    // RSA Native Methods
    //
    // ***************************************************************

    static native int RSACIPHER_public_encrypt(long ctxHandle,
	    long RSAhandle, int padding, byte[] input, int inpOffset,
	    int inpLen, byte[] output, int outOffset) throws ICCException;

    static native int RSACIPHER_private_encrypt(long ctxHandle,
	    long RSAhandle, int padding, byte[] input, int inpOffset,
	    int inpLen, byte[] output, int outOffset) throws ICCException;

    static native int RSACIPHER_public_decrypt(long ctxHandle,
	    long RSAhandle, int padding, byte[] input, int inpOffset,
	    int inpLen, byte[] output, int outOffset) throws ICCException;

    static native int RSACIPHER_private_decrypt(long ctxHandle,
	    long RSAhandle, int padding, byte[] input, int inpOffset,
	    int inpLen, byte[] output, int outOffset) throws ICCException;

    // DH Key Methods
    static native long DHKEY_generate(long ctxHandle, int keysize)
	    throws ICCException;

    /**
     * Declares no ICCException, unlike the generate overloads around it.
     */
    static native byte[] DHKEY_generateParameters(long ctxHandle, int keysize);

    /**
     * Overloads the int version above. Java picks between them by argument type: an int key size
     * or a byte array of parameters.
     */
    static native long DHKEY_generate(long ctxHandle, byte[] dhParameters)
	    throws ICCException;

    static native long DHKEY_createPrivateKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    static native long DHKEY_createPublicKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    /**
     * The argument order is dhkeyHandle then ctxHandle, the reverse of the neighbouring methods
     * and of DSAKEY_getParameters. Callers must pass the values in exactly this order.
     */
    static native byte[] DHKEY_getParameters(long dhkeyHandle, long ctxHandle);

    static native byte[] DHKEY_getPrivateKeyBytes(long ctxHandle,
	    long dhkeyHandle) throws ICCException;

    static native byte[] DHKEY_getPublicKeyBytes(long ctxHandle,
	    long dhkeyHandle) throws ICCException;

    static native long DHKEY_createPKey(long ctxHandle, long iccDHKey)
	    throws ICCException;

    static native byte[] DHKEY_computeDHSecret(long ctxHandle,
	    long iccDHKey, long keyToken) throws ICCException;

    static native void DHKEY_delete(long ctxHandle, long iccDHKey)
	    throws ICCException;

    // RSA Key Methods
    static native long RSAKEY_generate(long ctxHandle, int keysize,
	    long exponent) throws ICCException;

    static native long RSAKEY_createPrivateKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    static native long RSAKEY_createPublicKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    static native byte[] RSAKEY_getPrivateKeyBytes(long ctxHandle,
	    long rsakeyHandle) throws ICCException;

    static native byte[] RSAKEY_getPublicKeyBytes(long ctxHandle,
	    long rsakeyHandle) throws ICCException;

    static native long RSAKEY_createPKey(long ctxHandle, long iccRSAKey)
	    throws ICCException;

    /**
     * Neither this method nor RSAKEY_delete declares ICCException, whereas DHKEY_delete and
     * DSAKEY_delete do.
     */
    static native int RSAKEY_size(long ctxHandle, long iccRSAKey);

    static native void RSAKEY_delete(long ctxHandle, long iccRSAKey);

    // DSA Key Methods
    static native long DSAKEY_generate(long ctxHandle, int keysize)
	    throws ICCException;

    /**
     * Like DHKEY_generateParameters, this declares no ICCException.
     */
    static native byte[] DSAKEY_generateParameters(long ctxHandle, int keysize);

    static native long DSAKEY_generate(long ctxHandle, byte[] dsaParameters)
	    throws ICCException;

    static native long DSAKEY_createPrivateKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    static native long DSAKEY_createPublicKey(long ctxHandle,
	    byte[] encodedKey) throws ICCException;

    static native byte[] DSAKEY_getParameters(long ctxHandle, long dsakeyHandle);

    static native byte[] DSAKEY_getPrivateKeyBytes(long ctxHandle,
	    long dsakeyHandle) throws ICCException;

    static native byte[] DSAKEY_getPublicKeyBytes(long ctxHandle,
	    long dsakeyHandle) throws ICCException;

    static native long DSAKEY_createPKey(long ctxHandle, long iccDSAKey)
	    throws ICCException;

    static native void DSAKEY_delete(long ctxHandle, long iccDSAKey)
	    throws ICCException;

    // PKEY Methods
    static native void PKEY_delete(long handle, long ptr)
	    throws ICCException;

    // Digest Methods
    static native long DIGEST_create(long ctxHandle, String digestAlgorithm)
	    throws ICCException;

    static native int DIGEST_update(long ctxHandle, long digestHandle,
	    byte[] input, int inpOfs, int inpLen) throws ICCException;

    static native void DIGEST_updateFastJNI(long ctxHandle, long digestHandle,
	    long direct_data, int dataLen) throws ICCException;

    static native byte[] DIGEST_digest(long ctxHandle, long digestHandle)
	    throws ICCException;

    /**
     * This overload writes through a long value and returns nothing. The byte array overload below
     * returns an int instead.
     */
    static native void DIGEST_digest_and_reset(long ctxHandle, long digestHandle, long direct_data, int digestoutLen)
	    throws ICCException;

    static native int DIGEST_digest_and_reset(long ctxHandle, long digestHandle, byte[] digest)
	    throws ICCException;

    static native int DIGEST_size(long ctxHandle, long digestHandle)
	    throws ICCException;

    static native void DIGEST_reset(long ctxHandle, long digestHandle)
	    throws ICCException;

    static native void DIGEST_delete(long ctxHandle, long digestHandle)
	    throws ICCException;

    static native long DIGEST_clone(long ctxHandle, long digestHandle)
	    throws ICCException;

    // Signature Methods

    static native byte[] SIGNATURE_sign(long ctxHandle, long digestHandle,
	    long iccToken) throws ICCException;

    static native boolean SIGNATURE_verify(long ctxHandle, long digestHandle,
	    long iccToken, byte[] signature, int sigLen) throws ICCException;

    /**
     * The EdDSA one-shot methods take the key as a byte array, whereas SIGNATURE_sign and
     * SIGNATURE_verify take a long token.
     */
    static native byte[] SIGNATUREEdDSA_signOneShot(long ctxHandle, long digestHandle,
            byte[] keyToken) throws ICCException;

    static native boolean SIGNATUREEdDSA_verifyOneShot(long ctxHandle, long digestHandle,
            byte[] keyToken, byte[] signature) throws ICCException;

    static native int RSAPSS_signInit(long ctxtHandle, long digestHandle,
            long iccToken, int saltLen) throws ICCException;
        
    static native int RSAPSS_verifyInit(long ctxtHandle, long digestHandle,
            long iccToken, int saltLen) throws ICCException;
        
    /**
     * Among the RSAPSS methods, only this one declares no ICCException.
     */
    static native int RSAPSS_getSigLen(long ctxtHandle, long digestHandle);
        
    static native void RSAPSS_signFinal(long ctxtHandle, long digestHandle,
            byte[] digest, int digLen) throws ICCException;
        
    static native boolean RSAPSS_verifyFinal(long ctxtHandle, long digestHandle,
            byte[] signature, int sigLen) throws ICCException;
        
    static native long RSAPSS_createContext(long ctxtHandle,
            String digestAlgo, String mgf1DigestString) throws ICCException;
        
    static native void RSAPSS_releaseContext(long ctxtHandle,
            long digestHandle) throws ICCException;
        
    /**
     * Both a length and a salt length are passed with the input array, but no input offset, so
     * data is read from the array's start.
     */
    static native void RSAPSS_digestUpdate(long ctxtHandle, long digestHandle, 
                                    byte[] input, int inputLen, int saltLen)
                                        throws ICCException;
        
    static native void RSAPSS_reset(long ctxtHandle, long digestHandle)
            throws ICCException;
    static native void RSAPSS_resetDigest(long ctxtHandle, long digestHandle)
            throws ICCException;

    static native byte[] DSANONE_SIGNATURE_sign(long ctxHandle, byte[] buffData,
	    long iccToken) throws ICCException;

    static native boolean DSANONE_SIGNATURE_verify(long ctxHandle,
	    byte[] buffData, long iccToken, byte[] signature, int sigLen) throws ICCException;

    static native byte[] RSASSL_SIGNATURE_sign(long ctxHandle,
	    byte[] buffData, long iccToken) throws ICCException;

    static native boolean RSASSL_SIGNATURE_verify(long ctxHandle,
	    byte[] buffData, long iccToken, byte[] signature, int sigLen)throws ICCException;

    // HMAC Methods
    static native long HMAC_create(long ctxHandle, String digestAlgorithm)
	    throws ICCException;

    /**
     * Takes two arrays, each with its own offset, but a single shared length, plus a boolean flag
     * like the cipher calls.
     */
    static native int HMAC_update(long ctxHandle, long hMacHandle,
	    byte[] input, int inpOfs, byte[] CHALLENGE, int iCHALOffset, int inpLen, boolean isbufferdirect)
	    throws ICCException;

    static native int HMAC_doFinal(long ctxHandle, long hMacHandle, byte[] buffer,
	    int offset, byte[] hMac, boolean isbufferdirect) throws ICCException;

    static native int HMAC_size(long ctxHandle, long hMacHandle)
	    throws ICCException;

    static native void HMAC_delete(long ctxHandle, long hMacHandle)
	    throws ICCException;

    // Elliptic Curve Methods
    static native long ECKEY_generate(long ctxHandle, int nid)
	    throws ICCException;

    /**
     * ECKEY_generate has three overloads, chosen by argument type: an int, a String or a byte
     * array.
     */
    static native long ECKEY_generate(long ctxHandle, String curve)
	    throws ICCException;

    static native long XECKEY_generate(long ctxHandle, int keylen, long algorithm, long function_code)
	    throws ICCException;

    static native byte[] ECKEY_generateParameters(long ctxHandle, int nid)
	    throws ICCException;

    static native byte[] ECKEY_generateParameters(long ctxHandle, String curve)
	    throws ICCException;

    static native long ECKEY_generate(long ctxHandle, byte[] dhParameters)
	    throws ICCException;

    static native long ECKEY_createPrivateKey(long ctxHandle, byte[] t)
	    throws ICCException;

    static native long XECKEY_createPrivateKey(long ctxHandle, byte[] t, long function_code)
	    throws ICCException;

    static native long ECKEY_createPublicKey(long ctxHandle, byte[] t,
	    byte[] group) throws ICCException;

    static native long XECKEY_createPublicKey(long ctxHandle, byte[] t)
	    throws ICCException;

    static native byte[] ECKEY_getParameters(long ctxHandle,
	    long pECDoman);

    static native byte[] ECKEY_getPrivateKeyBytes(long ctxHandle,
	    long ECKey) throws ICCException;

    static native byte[] XECKEY_getPrivateKeyBytes(long ctxHandle,
	    long ECKey) throws ICCException;

    static native byte[] ECKEY_getPublicKeyBytes(long ctxHandle,
	    long ECKey) throws ICCException;

    static native byte[] XECKEY_getPublicKeyBytes(long ctxHandle,
	    long ECKey) throws ICCException;

    static native long ECKEY_createPKey(long ctxHandle, long ECKeyHandle)
	    throws ICCException;

    static native void ECKEY_delete(long ctxHandle, long ECKeyHandle)
	    throws ICCException;

    static native void XECKEY_delete(long ctxHandle, long ECKeyHandle)
	    throws ICCException;

    /**
     * The two XDHKeyAgreement methods declare no ICCException, unlike the other key agreement
     * calls here.
     */
    static native long XDHKeyAgreement_init(long ctxHandle, long keyType);

    static native void XDHKeyAgreement_setPeer(long ctxHandle, long ECKeyHandle, long peerHandle);
    
    static native byte[] ECKEY_computeECDHSecret(long ctxHandle,
	    long ECKeyHandle, long thePeerECDSAKeyToken) throws ICCException;

    /**
     * The X variant adds a function code and a key size to the arguments of
     * ECKEY_computeECDHSecret.
     */
    static native byte[] XECKEY_computeECDHSecret(long ctxHandle,
	    long ECKeyHandle, long thePeerECDSAKeyToken, long function_code, int keysize) throws ICCException;

    static native byte[] ECKEY_signDatawithECDSA(long ctxHandle, byte[] data,
	    int datalen, long ECKeyHandle) throws ICCException;
    
    static native boolean ECKEY_verifyDatawithECDSA(long ctxHandle, byte[] data,
	    int datalen, byte[] signature, int signaturelen, long ECKeyHandle) throws ICCException;

    // HKDF methods.
    static native long HKDF_create(long ctxHandle, String Algorithm)
	    throws ICCException;

    /**
     * The HKDF calls pass each array's length as a separate long rather than relying on the array
     * length.
     */
    static native byte[] HKDF_extract(long ctxHandle, long hkdfhandle,
	    byte[] input, long len1, byte[] initialkeymaterial, long len2)
	    throws ICCException;

    static native byte[] HKDF_expand(long ctxHandle, long hkdfhandle,
	    byte[] prk, long prksize, byte[] info, long infolen,
	    long length) throws ICCException;

    static native byte[] HKDF_derive(long ctxHandle, long hkdfhandle,
	    byte[] salt, long saltlen, byte[] ikm, long ikmlen, byte[] info,
	    long infolen, long l) throws ICCException;

    static native void HKDF_delete(long ctxHandle, long hkdfhandle)
	    throws ICCException;

    static native int HKDF_size(long ctxHandle, long hkdfhandle)
	    throws ICCException;

    // PBE methods.
    static native long PBE_create(long ctxHandle, String PBELabel)
	    throws ICCException;

    static native int PBE_init(long ctxHandle, long pbehandle,
	    boolean decryptMode, byte[] salt, int iterationCount)
	    throws ICCException;

    static native byte[] PBE_doFinal(long ctxHandle, long pbehandle, int op,
	    byte[] _blob, byte[] input) throws ICCException;

    /**
     * The destroy calls for PBE and PBE2 return a long, while other delete methods in this file
     * return void.
     */
    static native long PBE_destroy(long ctxHandle, long pbehandle)
	    throws ICCException;

    // PBE2 methods.
    static native long PBE2_create(long ctxHandle, String Algorithm, String prf)
	    throws ICCException;

    static native int PBE2_init(long ctxHandle,long pbe2handle, boolean decryptMode, byte[] salt,
	    int iterationCount, byte[] iv) throws ICCException;

    static native byte[] PBE2_doFinal(long ctxHandle, long pbe2handle, int size,
            byte[] salt, byte[] input) throws ICCException;

    static native long PBE2_destroy(long ctxHandle, long pbe2handle)
	    throws ICCException;

    // PBKDF2 methods
    static native byte[] PBKDF2_derive_key(long ctxHandle,String Algorithm, byte[] iv, byte[] rawKey, int derivedKeyLen, int iterationCount) throws ICCException;
    
    // PBKDF1 methods
    static native byte[] PBKDF1_derive_key(long ctxHandle,String Algorithm, byte[] iv, byte[] rawKey, int derivedKeyLen, int iterationCount) throws ICCException;
    
    static {
	// Runs once at class load. i fills the table in order, so the number of assignments must match
	// the 69-element array. One more would throw ArrayIndexOutOfBoundsException, and one fewer
	// would leave a null that toCharArray below would dereference.
	int i = 0;
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";
	strings[i++] = "";

	// Rewrites every entry in place. Each character is XORed with a mask chosen by its position
	// modulo 5. For example, position 7 gives 7 % 5 = 2 and mask '&', and position 4 gives 20.
	for (int n = 0; n < strings.length; n++) {
	    final char[] chars = strings[n].toCharArray();
	    for (int k = 0, len = chars.length; k < len; k++) {
		// The mask depends only on the character's position within its own string, not on the
		// entry index n, so the cycle restarts at 0 for each entry.
		chars[k] ^= k % 5 == 0 ? 'g'
			: k % 5 == 1 ? 'V' : k % 5 == 2 ? '&' : k % 5 == 3 ? 'U'
				: 20;
	    }
	    // Interning makes equal texts share one instance.
	    strings[n] = new String(chars).intern();
	}

	// The library name goes through the same five-position transform as the table entries.
	final char[] nameChars = "".toCharArray();
	for (int k = 0, len = nameChars.length; k < len; k++)
	    nameChars[k] ^= k % 5 == 0 ? 'g'
		    : k % 5 == 1 ? 'V' : k % 5 == 2 ? '&' : k % 5 == 3 ? 'U'
			    : 20;
	// A static final with no initializer must be assigned exactly once in a static block, which
	// happens here.
	libraryName = new String(nameChars).intern();

	// TRACE_MODE is true, so this block always runs. Whether Debug.getInstance returns null then
	// decides how detailed the error messages are.
	if (TRACE_MODE) {
	    final char[] chars = "".toCharArray();
	    for (int j = 0, len = chars.length; j < len; j++)
		chars[j] ^= j % 5 == 0 ? 'g'
			: j % 5 == 1 ? 'V' : j % 5 == 2 ? '&' : j % 5 == 3 ? 'U'
				: 20;
	    debug = Debug.getInstance(new String(chars).intern());
	}

	// Resetting required here means every platform starts strict until loadLibrary clears the
	// flag.
	required = true;

	// Nulling both fields makes the check inside run take effect, so the system properties are
	// read now.
	osName = null;
	osArch = null;

	// Reads the properties inside doPrivileged, so the lookup runs with this class's permissions
	// when a security manager is installed.
	AccessController
		.doPrivileged(new java.security.PrivilegedAction<Object>() {
		    public Object run() {
			// Skips the reads if osName is already set. Because it was just set to null, the reads
			// happen during initialization.
			if (osName == null) {
			    setOsName(System.getProperty("os.name"));
			    setOsArch(System.getProperty("os.arch"));
			}
			return null;
		    }
		});
    }

    /**
     * Replaces the stored value and returns it, so a caller can set and use it in one expression.
     * The change affects later libraryDirectory and loadLibrary calls but leaves any library
     * already loaded untouched.
     */
    static String setOsName(String n) {
	osName = n;
	return n;
    }

    /**
     * Works like setOsName for the architecture, which every architecture comparison in
     * loadLibrary reads.
     */
    static String setOsArch(String a) {
	osArch = a;
	return a;
    }

}
