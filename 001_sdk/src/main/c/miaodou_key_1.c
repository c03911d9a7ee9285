/*
 * miaodou_key_1: the SDK's native key library (JNI).
 *
 * Cipher: AES-128 / ECB, the cipher AesCrypto uses (a small implementation of its own here).
 * Clear text is zero-padded to whole 16-byte blocks; on decrypt, trailing zero bytes are dropped.
 * Keys are cut or zero-padded to 16 bytes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char u8;

static u8 sbox[256], inv_sbox[256];

static u8 xt(u8 x) { return (u8) ((x << 1) ^ ((x >> 7) * 0x1b)); }

static u8 rotl(u8 x, int n) { return (u8) ((x << n) | (x >> (8 - n))); }

/* S-box: multiplicative inverse in GF(2^8) followed by the affine map */
__attribute__((constructor)) static void init_sbox(void) {
    u8 p = 1, q = 1;
    do {
        p = p ^ xt(p);                       /* p *= 3 */
        q ^= q << 1; q ^= q << 2; q ^= q << 4; /* q /= 3 */
        if (q & 0x80) q ^= 0x09;
        sbox[p] = q ^ rotl(q, 1) ^ rotl(q, 2) ^ rotl(q, 3) ^ rotl(q, 4) ^ 0x63;
    } while (p != 1);
    sbox[0] = 0x63;
    for (int i = 0; i < 256; i++) inv_sbox[sbox[i]] = (u8) i;
}

static void expand_key(const u8 *key, u8 *rk) {
    u8 rc = 1;
    memcpy(rk, key, 16);
    for (int i = 16; i < 176; i += 4) {
        u8 t[4];
        memcpy(t, rk + i - 4, 4);
        if (i % 16 == 0) {
            u8 u = t[0];
            t[0] = sbox[t[1]] ^ rc; t[1] = sbox[t[2]]; t[2] = sbox[t[3]]; t[3] = sbox[u];
            rc = xt(rc);
        }
        for (int j = 0; j < 4; j++) rk[i + j] = rk[i + j - 16] ^ t[j];
    }
}

static void add_round_key(u8 *s, const u8 *k) {
    for (int i = 0; i < 16; i++) s[i] ^= k[i];
}

/* rows are shifted left by their index (dir 1) or right (dir 3) */
static void shift_rows(u8 *s, int dir) {
    u8 t[16];
    for (int c = 0; c < 4; c++)
        for (int r = 0; r < 4; r++) t[r + 4 * c] = s[r + 4 * ((c + r * dir) % 4)];
    memcpy(s, t, 16);
}

static void mix_columns(u8 *s) {
    for (int c = 0; c < 16; c += 4) {
        u8 a0 = s[c], t = s[c] ^ s[c + 1] ^ s[c + 2] ^ s[c + 3];
        s[c] ^= t ^ xt(s[c] ^ s[c + 1]);
        s[c + 1] ^= t ^ xt(s[c + 1] ^ s[c + 2]);
        s[c + 2] ^= t ^ xt(s[c + 2] ^ s[c + 3]);
        s[c + 3] ^= t ^ xt(s[c + 3] ^ a0);
    }
}

static void inv_mix_columns(u8 *s) {
    for (int c = 0; c < 16; c += 4) {
        u8 u = xt(xt(s[c] ^ s[c + 2])), v = xt(xt(s[c + 1] ^ s[c + 3]));
        s[c] ^= u; s[c + 1] ^= v; s[c + 2] ^= u; s[c + 3] ^= v;
    }
    mix_columns(s);
}

static void encrypt_block(const u8 *rk, u8 *s) {
    add_round_key(s, rk);
    for (int r = 1; r <= 10; r++) {
        for (int i = 0; i < 16; i++) s[i] = sbox[s[i]];
        shift_rows(s, 1);
        if (r < 10) mix_columns(s);
        add_round_key(s, rk + 16 * r);
    }
}

static void decrypt_block(const u8 *rk, u8 *s) {
    add_round_key(s, rk + 160);
    for (int r = 9; r >= 0; r--) {
        shift_rows(s, 3);
        for (int i = 0; i < 16; i++) s[i] = inv_sbox[s[i]];
        add_round_key(s, rk + 16 * r);
        if (r > 0) inv_mix_columns(s);
    }
}

/* key bytes cut or zero-padded to 16, expanded into rk */
static void make_key(const u8 *key, size_t len, u8 *rk) {
    u8 k[16] = {0};
    memcpy(k, key, len < 16 ? len : 16);
    expand_key(k, rk);
}

/* encrypts len bytes zero-padded to whole blocks; returns a malloc'd buffer, its size in *out_len */
static u8 *aes_encrypt(const u8 *key, size_t key_len, const u8 *in, size_t len, size_t *out_len) {
    u8 rk[176];
    size_t n = (len + 15) / 16 * 16;
    u8 *out = calloc(n + 1, 1);
    make_key(key, key_len, rk);
    memcpy(out, in, len);
    for (size_t i = 0; i < n; i += 16) encrypt_block(rk, out + i);
    *out_len = n;
    return out;
}

/* decrypts the whole blocks of in; trailing zero bytes are dropped; the result is NUL-terminated */
static u8 *aes_decrypt(const u8 *key, size_t key_len, const u8 *in, size_t len, size_t *out_len, int drop_zeros) {
    u8 rk[176];
    size_t n = len / 16 * 16;
    u8 *out = calloc(n + 1, 1);
    make_key(key, key_len, rk);
    memcpy(out, in, n);
    for (size_t i = 0; i < n; i += 16) decrypt_block(rk, out + i);
    while (drop_zeros && n > 0 && out[n - 1] == 0) n--;
    *out_len = n;
    return out;
}

static jbyteArray to_array(JNIEnv *env, const void *data, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) data);
    return a;
}

/* AES-128/ECB of the first len bytes of data with the 16-byte key; decrypt drops trailing zeros */
static jbyteArray crypt_array(JNIEnv *env, jbyteArray seed, jbyteArray data, jint len, int encrypt) {
    if (seed == NULL || data == NULL) return NULL;
    jsize key_len = (*env)->GetArrayLength(env, seed);
    if (len < 0 || len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
    jbyte *k = (*env)->GetByteArrayElements(env, seed, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n;
    u8 *out = encrypt ? aes_encrypt((u8 *) k, key_len, (u8 *) d, len, &n)
                      : aes_decrypt((u8 *) k, key_len, (u8 *) d, len, &n, 1);
    (*env)->ReleaseByteArrayElements(env, seed, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    jbyteArray result = to_array(env, out, n);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_dalretec_miaodou_sdk_common_util_NativeCryptUtil_nativeEncrypt(
        JNIEnv *env, jclass cls, jbyteArray seed, jbyteArray clear, jint len) {
    return crypt_array(env, seed, clear, len, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_dalretec_miaodou_sdk_common_util_NativeCryptUtil_nativeDecrypt(
        JNIEnv *env, jclass cls, jbyteArray seed, jbyteArray cipher, jint len) {
    return crypt_array(env, seed, cipher, len, 0);
}

static const char HEX[] = "0123456789ABCDEF";

static int hex_value(char c) {
    const char *p = c ? strchr(HEX, c >= 'a' && c <= 'f' ? c - 32 : c) : NULL;
    return p ? (int) (p - HEX) : -1;
}

/* text encrypted with the seed (cut or zero-padded to 16) and written as uppercase hex */
JNIEXPORT jstring JNICALL Java_com_dalretec_miaodou_sdk_common_util_NativeCryptUtil_nativeEncryptEncode(
        JNIEnv *env, jclass cls, jstring seed, jstring clear) {
    if (seed == NULL || clear == NULL) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, seed, NULL);
    const char *c = (*env)->GetStringUTFChars(env, clear, NULL);
    size_t n;
    u8 *out = aes_encrypt((const u8 *) k, strlen(k), (const u8 *) c, strlen(c), &n);
    (*env)->ReleaseStringUTFChars(env, seed, k);
    (*env)->ReleaseStringUTFChars(env, clear, c);
    char *hex = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        hex[2 * i] = HEX[out[i] >> 4];
        hex[2 * i + 1] = HEX[out[i] & 0x0f];
    }
    hex[2 * n] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(out);
    free(hex);
    return result;
}

/* the reverse of nativeEncryptEncode; null for text that is not whole blocks of hex */
JNIEXPORT jstring JNICALL Java_com_dalretec_miaodou_sdk_common_util_NativeCryptUtil_nativeDecryptDecode(
        JNIEnv *env, jclass cls, jstring seed, jstring cipher) {
    if (seed == NULL || cipher == NULL) return NULL;
    const char *h = (*env)->GetStringUTFChars(env, cipher, NULL);
    size_t len = strlen(h) / 2;
    u8 *bytes = malloc(len + 1);
    int ok = strlen(h) % 32 == 0;
    for (size_t i = 0; ok && i < len; i++) {
        int hi = hex_value(h[2 * i]), lo = hex_value(h[2 * i + 1]);
        ok = hi >= 0 && lo >= 0;
        bytes[i] = (u8) (hi << 4 | lo);
    }
    (*env)->ReleaseStringUTFChars(env, cipher, h);
    jstring result = NULL;
    if (ok) {
        const char *k = (*env)->GetStringUTFChars(env, seed, NULL);
        size_t n;
        u8 *out = aes_decrypt((const u8 *) k, strlen(k), bytes, len, &n, 1);
        (*env)->ReleaseStringUTFChars(env, seed, k);
        result = (*env)->NewStringUTF(env, (char *) out);
        free(out);
    }
    free(bytes);
    return result;
}

/*
 * The 8 characters KeyUtil.getAESKeyForNew picks from the reversed server name r:
 * r[4] r[2] r[3] r[0] r[5] r[7] r[6] r[1], as bytes (UTF-8); null for a name shorter than 8.
 */
static jbyteArray aes_key_chars(JNIEnv *env, jstring name) {
    static const int pick[8] = {4, 2, 3, 0, 5, 7, 6, 1};
    if (name == NULL) return NULL;
    jsize len = (*env)->GetStringLength(env, name);
    if (len < 8) return NULL;
    const jchar *s = (*env)->GetStringChars(env, name, NULL);
    jchar picked[8];
    for (int i = 0; i < 8; i++) picked[i] = s[len - 1 - pick[i]];
    (*env)->ReleaseStringChars(env, name, s);
    jstring key = (*env)->NewString(env, picked, 8);
    const char *utf = (*env)->GetStringUTFChars(env, key, NULL);
    jbyteArray result = to_array(env, utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, key, utf);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_dalretec_miaodou_sdk_core_protocol_MDNativeKeyUtil_getNativeAesKeyForNew(
        JNIEnv *env, jclass cls, jstring name) {
    return aes_key_chars(env, name);
}

/* the zero count KeyUtil.getDBKey gives: up to 16, else up to 32, 0 past 32 or on a whole block */
JNIEXPORT jchar JNICALL Java_com_dalretec_miaodou_sdk_core_protocol_MDNativeKeyUtil_getNativeDBKey(
        JNIEnv *env, jclass cls, jstring name) {
    jsize len = name == NULL ? 0 : (*env)->GetStringLength(env, name);
    if (len >= 32 || len % 16 == 0) return 0;
    return (jchar) (len < 16 ? 16 - len : 32 - len);
}

/* id2[i] = HEX[(id[i] ^ time[i]) & 0x0F] for i = 0..7 (id and time are 8 characters each) */
JNIEXPORT jbyteArray JNICALL Java_com_dalretec_miaodou_sdk_core_model_MDVirtualKey_getNativeID2(
        JNIEnv *env, jobject obj, jstring id, jstring time) {
    if (id == NULL || time == NULL
            || (*env)->GetStringLength(env, id) < 8 || (*env)->GetStringLength(env, time) < 8) return NULL;
    const jchar *a = (*env)->GetStringChars(env, id, NULL);
    const jchar *b = (*env)->GetStringChars(env, time, NULL);
    char id2[8];
    for (int i = 0; i < 8; i++) id2[i] = HEX[(a[i] ^ b[i]) & 0x0f];
    (*env)->ReleaseStringChars(env, id, a);
    (*env)->ReleaseStringChars(env, time, b);
    return to_array(env, id2, 8);
}

/*
 * The reverse of NewKeyPacket.getPacket for a reply frame: the frame is decrypted with the key
 * getAESKeyForNew(server_ssid) gives, head B8C1, tail 76B7 and the type field are checked, the
 * content is decrypted with the frame's MMddHHmm followed by data_password (or, when that is
 * empty, the hex of MMddHHmm) and returned cut to the frame's length field; null on any mismatch.
 * Frame: B8C1 22 id(4) type(2) yyyyMMddHHmm 000000 len(2) content(n*16) 00000000 0000 76B7.
 */
JNIEXPORT jbyteArray JNICALL Java_com_dalretec_miaodou_sdk_core_protocol_MDKeyProtocol_parseNativeOpenData(
        JNIEnv *env, jobject obj, jbyteArray data, jint len, jstring server_ssid, jstring frame_type,
        jstring data_password) {
    if (data == NULL || frame_type == NULL || len < 48 || len % 16 != 0
            || len > (*env)->GetArrayLength(env, data)) return NULL;
    jbyteArray chars = aes_key_chars(env, server_ssid);
    if (chars == NULL) return NULL;
    /* the frame key: the hex of the 8 picked characters, 16 ASCII bytes */
    jsize chars_len = (*env)->GetArrayLength(env, chars);
    jbyte *c = (*env)->GetByteArrayElements(env, chars, NULL);
    u8 frame_key[16];
    for (int i = 0; i < 8 && i < chars_len; i++) {
        frame_key[2 * i] = HEX[((u8) c[i]) >> 4];
        frame_key[2 * i + 1] = HEX[c[i] & 0x0f];
    }
    (*env)->ReleaseByteArrayElements(env, chars, c, JNI_ABORT);

    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n;
    u8 *frame = aes_decrypt(frame_key, 16, (u8 *) d, len, &n, 0);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);

    const char *type = (*env)->GetStringUTFChars(env, frame_type, NULL);
    int ok = memcmp(frame, "B8C1", 4) == 0 && memcmp(frame + n - 4, "76B7", 4) == 0
             && strlen(type) == 2 && memcmp(frame + 10, type, 2) == 0;
    (*env)->ReleaseStringUTFChars(env, frame_type, type);
    int hi = hex_value(frame[30]), lo = hex_value(frame[31]);
    size_t content_len = n - 48, length = (size_t) (hi << 4 | lo);
    jbyteArray result = NULL;
    if (ok && hi >= 0 && lo >= 0 && length <= content_len) {
        u8 content_key[16];
        size_t key_len = 8;
        const char *pw = data_password == NULL ? NULL : (*env)->GetStringUTFChars(env, data_password, NULL);
        if (pw != NULL && pw[0] != 0) {
            memcpy(content_key, frame + 16, 8);
            key_len += strlen(pw) < 8 ? strlen(pw) : 8;
            memcpy(content_key + 8, pw, key_len - 8);
        } else {
            for (int i = 0; i < 8; i++) {
                content_key[2 * i] = HEX[frame[16 + i] >> 4];
                content_key[2 * i + 1] = HEX[frame[16 + i] & 0x0f];
            }
            key_len = 16;
        }
        if (pw != NULL) (*env)->ReleaseStringUTFChars(env, data_password, pw);
        size_t m;
        u8 *content = aes_decrypt(content_key, key_len, frame + 32, content_len, &m, 0);
        result = to_array(env, content, length);
        free(content);
    }
    free(frame);
    return result;
}
