/*
 * cylanex_core: the natives behind NativeCrypto. Each stream is an AES-256-CTR keystream from
 * OpenSSL's libcrypto, keyed from a 64-byte obfuscated handshake; its handle is the cipher
 * context's address, and 0 means failure.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <openssl/evp.h>

static EVP_CIPHER_CTX *context(jlong handle) { return (EVP_CIPHER_CTX *) (intptr_t) handle; }

static int run(jlong stream, unsigned char *data, int length) {
    int written = 0;
    return length == 0 || (EVP_EncryptUpdate(context(stream), data, &written, data, length) == 1
            && written == length);
}

/*
 * direct == false: key bytes 8..39 and IV 40..55 of the handshake, the direction the handshake's
 * sender encrypts in. direct == true: the same 48 bytes reversed, the opposite direction.
 */
JNIEXPORT jlong JNICALL Java_app_cylanex_NativeCrypto_createHandshake(
        JNIEnv *env, jclass type, jbyteArray first64, jboolean direct) {
    unsigned char handshake[64], material[48];
    if (first64 == NULL || (*env)->GetArrayLength(env, first64) != 64) return 0;
    (*env)->GetByteArrayRegion(env, first64, 0, 64, (jbyte *) handshake);
    for (int index = 0; index < 48; index++)
        material[index] = direct ? handshake[55 - index] : handshake[8 + index];
    EVP_CIPHER_CTX *cipher = EVP_CIPHER_CTX_new();
    if (cipher != NULL
            && EVP_EncryptInit_ex(cipher, EVP_aes_256_ctr(), NULL, material, material + 32) != 1) {
        EVP_CIPHER_CTX_free(cipher);
        cipher = NULL;
    }
    memset(handshake, 0, sizeof handshake);
    memset(material, 0, sizeof material);
    return (jlong) (intptr_t) cipher;
}

JNIEXPORT jbyteArray JNICALL Java_app_cylanex_NativeCrypto_apply(
        JNIEnv *env, jclass type, jlong stream, jbyteArray value) {
    jsize length = (*env)->GetArrayLength(env, value);
    jbyteArray output = (*env)->NewByteArray(env, length);
    if (output == NULL) return NULL;
    jbyte *data = (*env)->GetByteArrayElements(env, value, NULL);
    if (data == NULL) return NULL;
    int ok = run(stream, (unsigned char *) data, length);
    if (ok) (*env)->SetByteArrayRegion(env, output, 0, length, data);
    memset(data, 0, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, value, data, JNI_ABORT);
    return ok ? output : NULL;
}

/* Decrypts buffer[0..length) with client, copies the plaintext to scratch when given, then
 * encrypts it in place with remote. */
JNIEXPORT jboolean JNICALL Java_app_cylanex_NativeCrypto_transcodeBufferNative(
        JNIEnv *env, jclass type, jlong client, jlong remote, jbyteArray buffer, jint length,
        jbyteArray scratch) {
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (data == NULL) return JNI_FALSE;
    int ok = run(client, (unsigned char *) data, length);
    if (ok && scratch != NULL) (*env)->SetByteArrayRegion(env, scratch, 0, length, data);
    ok = ok && !(*env)->ExceptionCheck(env) && run(remote, (unsigned char *) data, length);
    (*env)->ReleaseByteArrayElements(env, buffer, data, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_app_cylanex_NativeCrypto_release(
        JNIEnv *env, jclass type, jlong stream) {
    EVP_CIPHER_CTX_free(context(stream));
}
