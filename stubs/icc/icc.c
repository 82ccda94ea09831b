/*
 * Stand-in for the ICC native library: the JNI functions of NativeInterface
 * that this project calls, with OpenSSL's libcrypto doing the work.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <stdint.h>
#include <string.h>

#include <jni.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>

/* values of CTX_getValue, as in ICCContext */
#define ICC_VERSION 0
#define ICC_INSTALL_PATH 1

static void throwICCException(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/crypto/plus/provider/icc/ICCException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* The handle of the context is libcrypto's default library context. */
JNIEXPORT jlong JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_initializeICC(JNIEnv *env, jclass cls,
        jboolean withAIXLPMPatch)
{
    if (!OPENSSL_init_crypto(0, NULL)) {
        throwICCException(env, "libcrypto did not start");
        return 0;
    }
    return (jlong) (intptr_t) OSSL_LIB_CTX_get0_global_default();
}

JNIEXPORT jstring JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_CTX_1getValue(JNIEnv *env, jclass cls,
        jlong ctxHandle, jint constant)
{
    Dl_info info;
    char path[4096];

    switch (constant) {
    case ICC_VERSION:
        return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
    case ICC_INSTALL_PATH:
        /* the directory this library was loaded from */
        if (dladdr((void *) throwICCException, &info) == 0 || info.dli_fname == NULL) {
            throwICCException(env, "install path unknown");
            return NULL;
        }
        strncpy(path, info.dli_fname, sizeof(path) - 1);
        path[sizeof(path) - 1] = '\0';
        return (*env)->NewStringUTF(env, dirname(path));
    default:
        throwICCException(env, "unknown context value");
        return NULL;
    }
}

static const EVP_MD *digestByName(JNIEnv *env, jstring algorithm)
{
    const char *name = (*env)->GetStringUTFChars(env, algorithm, NULL);
    const EVP_MD *md;

    if (name == NULL) {
        return NULL;
    }
    md = EVP_get_digestbyname(name);
    (*env)->ReleaseStringUTFChars(env, algorithm, name);
    if (md == NULL) {
        throwICCException(env, "unknown digest");
    }
    return md;
}

/* PBKDF1 of PKCS #5: T1 = Hash(P || S), Tc = Hash(Tc-1), the key is Tc's start. */
static int pbkdf1(const unsigned char *password, int passwordLen, const unsigned char *salt,
        int saltLen, int iterationCount, const EVP_MD *md, int keyLen, unsigned char *out)
{
    unsigned char t[EVP_MAX_MD_SIZE];
    unsigned int tLen = 0;
    EVP_MD_CTX *mdCtx;
    int ok;

    if (keyLen > EVP_MD_get_size(md) || iterationCount < 1 || (mdCtx = EVP_MD_CTX_new()) == NULL) {
        return 0;
    }
    ok = EVP_DigestInit_ex(mdCtx, md, NULL) && EVP_DigestUpdate(mdCtx, password, passwordLen)
        && EVP_DigestUpdate(mdCtx, salt, saltLen) && EVP_DigestFinal_ex(mdCtx, t, &tLen);
    for (int i = 1; ok && i < iterationCount; i++) {
        ok = EVP_Digest(t, tLen, t, &tLen, md, NULL);
    }
    EVP_MD_CTX_free(mdCtx);
    if (ok) {
        memcpy(out, t, keyLen);
    }
    OPENSSL_cleanse(t, sizeof(t));
    return ok;
}

static jbyteArray deriveKey(JNIEnv *env, jboolean pbkdf2, jstring algorithm, jbyteArray iv,
        jbyteArray rawKey, jint derivedKeyLen, jint iterationCount)
{
    const EVP_MD *md = digestByName(env, algorithm);
    jbyteArray result;
    jbyte *salt, *password, *key;
    int ok;

    if (md == NULL || (result = (*env)->NewByteArray(env, derivedKeyLen)) == NULL) {
        return NULL;
    }
    salt = (*env)->GetByteArrayElements(env, iv, NULL);
    password = (*env)->GetByteArrayElements(env, rawKey, NULL);
    key = (*env)->GetByteArrayElements(env, result, NULL);
    if (pbkdf2) {
        ok = PKCS5_PBKDF2_HMAC((const char *) password, (*env)->GetArrayLength(env, rawKey),
                (const unsigned char *) salt, (*env)->GetArrayLength(env, iv), iterationCount,
                md, derivedKeyLen, (unsigned char *) key);
    } else {
        ok = pbkdf1((const unsigned char *) password, (*env)->GetArrayLength(env, rawKey),
                (const unsigned char *) salt, (*env)->GetArrayLength(env, iv), iterationCount,
                md, derivedKeyLen, (unsigned char *) key);
    }
    (*env)->ReleaseByteArrayElements(env, result, key, ok ? 0 : JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rawKey, password, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, iv, salt, JNI_ABORT);
    if (!ok) {
        throwICCException(env, "key derivation failed");
        return NULL;
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_PBKDF2_1derive_1key(JNIEnv *env, jclass cls,
        jlong ctxHandle, jstring algorithm, jbyteArray iv, jbyteArray rawKey, jint derivedKeyLen,
        jint iterationCount)
{
    return deriveKey(env, JNI_TRUE, algorithm, iv, rawKey, derivedKeyLen, iterationCount);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_PBKDF1_1derive_1key(JNIEnv *env, jclass cls,
        jlong ctxHandle, jstring algorithm, jbyteArray iv, jbyteArray rawKey, jint derivedKeyLen,
        jint iterationCount)
{
    return deriveKey(env, JNI_FALSE, algorithm, iv, rawKey, derivedKeyLen, iterationCount);
}
