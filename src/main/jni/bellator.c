/*
 * Native part of bellator.phone.IP: the Internet checksum (RFC 1071).
 */
#include <jni.h>
#include <stdint.h>

/*
 * Adds the len bytes of b from pos, read as big-endian 16-bit words (an odd last byte is the high
 * byte of a word), to initVal and folds the sum to 16 bits. The result is not complemented: a
 * message that carries a valid checksum sums to 0xFFFF.
 */
JNIEXPORT jint JNICALL Java_bellator_phone_IP_calculateChecksum(JNIEnv *env, jclass cls,
        jbyteArray b, jint pos, jint len, jint initVal)
{
    uint64_t sum = (uint32_t) initVal;
    jint i;
    jbyte *data = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
    const uint8_t *p;

    (void) cls;
    if (data == NULL)
        return 0;
    p = (const uint8_t *) data + pos;
    for (i = 0; i + 1 < len; i += 2)
        sum += (uint32_t) (p[i] << 8 | p[i + 1]);
    if (i < len)
        sum += (uint32_t) p[i] << 8;
    (*env)->ReleasePrimitiveArrayCritical(env, b, data, JNI_ABORT);
    while (sum >> 16)
        sum = (sum & 0xFFFF) + (sum >> 16);
    return (jint) sum;
}
