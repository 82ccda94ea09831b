/*
 * Loads the native icc library when the class is initialised. It wraps the native handle returned
 * by initializeICC, and the version and install path are read through that handle by key.
 */
package com.ibm.crypto.plus.provider.icc;

/**
 * This class holds a context of the ICC library, which it loads.
 */
public final class ICCContext {

    // values of CTX_getValue
    static final int ICC_VERSION = 0;
    static final int ICC_INSTALL_PATH = 1;

    static {
        // If the library is missing, UnsatisfiedLinkError escapes class initialisation and the
        // class cannot be used afterwards.
        System.loadLibrary("icc");
    }

    private final long ctx;

    public ICCContext() throws ICCException {
        ctx = NativeInterface.initializeICC(false);
    }

    long getHandle() {
        return ctx;
    }

    public boolean isFIPS() {
        return false;
    }

    public String getICCVersion() throws ICCException {
        return NativeInterface.CTX_getValue(ctx, ICC_VERSION);
    }

    public String getICCInstallPath() throws ICCException {
        return NativeInterface.CTX_getValue(ctx, ICC_INSTALL_PATH);
    }
}
