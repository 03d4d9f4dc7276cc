/*
 * Plain stand-in for the TEE device's native library "tee" (the real one can't be had here). It exports
 * the symbols that com.calnelio.tee.agentlibrary.TeeNativeLibrary and the nativeapi interfaces bind, and
 * holds just the state the project's code reads back: a context and a session flag, the device's TEE id,
 * the bootstrap flag and keyset UUID, the user data, the storage directory and the last command's result
 * and response size. Its trusted app echoes a command into the response.
 *
 * The nativeapi wrappers pass each argument as a one-long block holding an address masked with the
 * block's own XOR key or byte-rolling key (see the wrapper classes); the address is that of a pointer
 * cell (SLOT) or of the value itself. Each function unmasks its arguments with the same keys.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define ERROR_BAD_PARAMETERS ((int)0xFFFF0006)
#define ERROR_BAD_STATE ((int)0xFFFF0007)
#define TEE_VERSION 1

static int context, session, bootstrapped, last_result, last_out_size, user_data_len;
static unsigned char tee_id[16], keyset_uuid[16], user_data[1024];
static const void *last_out;
static char storage_dir[4096];
static const char sk_charset[] = "0123456789";

static void *xor_addr(const void *blk, uint32_t key)
{
    uint64_t v;
    memcpy(&v, blk, sizeof v);
    return (void *)(uintptr_t)(v ^ key);
}

/* Undoes the rolling mask: each key step depends on the byte already recovered. */
static void *roll_addr(const void *blk, uint32_t key)
{
    uint64_t v, out = 0;
    memcpy(&v, blk, sizeof v);
    for (int i = 0; i < 8; i++) {
        uint32_t b = ((v >> (8 * i)) & 0xff) ^ (key & 0xff);
        out |= (uint64_t)b << (8 * i);
        key = ((key << i) | (key >> (31 - i))) * ~b;
    }
    return (void *)(uintptr_t)out;
}

static void *slot(void *cell)
{
    void *p;
    memcpy(&p, cell, sizeof p);
    return p;
}

#define XOR_SLOT(blk, key) slot(xor_addr(blk, key))
#define ROLL_SLOT(blk, key) slot(roll_addr(blk, key))

static int get_int(const void *p) { int v; memcpy(&v, p, sizeof v); return v; }
static void put_int(void *p, int v) { memcpy(p, &v, sizeof v); }

static int copy_out(unsigned char *dst, int length, const void *src, int size)
{
    int n = length < size ? length : size;
    if (n > 0)
        memcpy(dst, src, n);
    return n < 0 ? 0 : n;
}

/* ---- TeeNativeLibrary ---- */

int InitializeContext(void)
{
    if (!context) {
        FILE *f = fopen("/dev/urandom", "rb");
        if (f == NULL || fread(tee_id, 1, sizeof tee_id, f) != sizeof tee_id)
            return ERROR_BAD_STATE;
        fclose(f);
        context = 1;
    }
    return 0;
}

void FinalizeContext(void) { session = 0; context = 0; }

int initialize_tee(unsigned char *eciesPublicKey, int aks_or_kbd) { return InitializeContext() == 0; }

int OpenSession(void)
{
    if (!context)
        return ERROR_BAD_STATE;
    session = 1;
    return 0;
}

void CloseSession(void) { session = 0; }

void GetTeeId(unsigned char *rawData) { memcpy(rawData, tee_id, sizeof tee_id); }

/* The load-TA command names the device it is for. */
void generateLOTACmd(unsigned char *lota_cmd) { memcpy(lota_cmd, tee_id, sizeof tee_id); }

/* Runs a command on the open session; the trusted app echoes it into outData. */
int ExecuteCmdJni(unsigned char *command, int commandLength, unsigned char *outData, void *iDataBuffer)
{
    if (commandLength < 0)
        return last_result = ERROR_BAD_PARAMETERS;
    if (!session)
        return last_result = ERROR_BAD_STATE;
    memcpy(outData, command, commandLength);
    last_out = outData;
    last_out_size = commandLength;
    return last_result = 0;
}

int getOutDataSize(void *output) { return output == last_out ? last_out_size : 0; }

int checkTeeStatus(void) { return bootstrapped ? 0 : 1; }

int bootstrapStatus(void) { return bootstrapped ? 2 : 0; }

int preInstallation(void) { return TEE_VERSION; }

/* aks_or_kbd is the length of aksOrKbd, whose first bytes name the keyset. */
int bootstrap(unsigned char *eciesPublicKey, int aks_or_kbd, unsigned char *aksOrKbd, int CMDConfigBlockSize,
              short ptsmRequired)
{
    if (!context || aks_or_kbd <= 0)
        return ERROR_BAD_PARAMETERS;
    memset(keyset_uuid, 0, sizeof keyset_uuid);
    copy_out(keyset_uuid, sizeof keyset_uuid, aksOrKbd, aks_or_kbd);
    bootstrapped = 1;
    return 0;
}

/* The request: the TEE id followed by zeros up to the 96 encrypted bytes and the 32-byte MAC. */
int prepareBootstrapReq(unsigned char *rawData, int length)
{
    unsigned char request[128] = {0};
    if (!context)
        return ERROR_BAD_STATE;
    memcpy(request, tee_id, sizeof tee_id);
    return copy_out(rawData, length, request, sizeof request);
}

int getCurrentKeysetUUID(unsigned char *rawData, int length)
{
    return bootstrapped ? copy_out(rawData, length, keyset_uuid, sizeof keyset_uuid) : ERROR_BAD_STATE;
}

int getSkCharset(unsigned char *rawData, int length)
{
    return copy_out(rawData, length, sk_charset, sizeof sk_charset - 1);
}

/* The trusted app is present while the context is up; a UUID is 16 bytes. */
int GetTaStatus(unsigned char *rawData, int length)
{
    if (length != 16)
        return ERROR_BAD_PARAMETERS;
    return context ? 1 : 0;
}

int setUserData(unsigned char *rawData, int length)
{
    if (length < 0 || length > (int)sizeof user_data)
        return ERROR_BAD_PARAMETERS;
    memcpy(user_data, rawData, length);
    user_data_len = length;
    return 0;
}

/* ---- nativeapi: one masked int out ---- */

/* TeeFlagQuery: the session flag. */
int AYwG1bHfVae37xd30(void *res) { put_int(XOR_SLOT(res, 0x41973fd9), session); return 0; }

/* TeeStatusQuery: the TEE status, as checkTeeStatus. */
int JXwEJtGTvni0(void *res) { put_int(ROLL_SLOT(res, 0x4d31de35), checkTeeStatus()); return 0; }

/* TeeValueQuery: the bootstrap status. */
int VIZvZ5SCHR23ls2g3s(void *res) { put_int(ROLL_SLOT(res, 0x543b3c1c), bootstrapStatus()); return 0; }

/* TeeCodeQuery: the last command's result. */
int XKLOdFHQcXol(void *res) { put_int(XOR_SLOT(res, 0x7fd678e1), last_result); return 0; }

/* KeyedValueReader: the length of the user data held. */
int GpeNeAgyaRDeCue(void *res) { put_int(XOR_SLOT(res, 0x4be15d8a), user_data_len); return 0; }

/* KeyedResultReader: the size of the last response. */
int m2JMt8OPWQ8v4Tw(void *res) { put_int(XOR_SLOT(res, 0x6efd4054), last_out_size); return 0; }

/* ResultBuffer: the context flag. */
int MV2spriKn8h(void *res) { put_int(XOR_SLOT(res, 0x56f4dc71), context); return 0; }

/* TeeIntResultCall: the TEE version. */
int hi6tXutU3AjHU2(void *res) { put_int(ROLL_SLOT(res, 0x20dc0296), preInstallation()); return 0; }

/* ---- nativeapi: buffers ---- */

/* CommandBuffer: runs cmd on the session; rspSize[0] holds the response capacity, then its size. */
int sQTvpRWKLqfSv(void *res, void *cmd, void *cmdSize, void *resp, void *rspSize)
{
    unsigned char *out = ROLL_SLOT(resp, 0x62177248);
    int *sizes = XOR_SLOT(rspSize, 0x77ea0cc1);
    int n = get_int(xor_addr(cmdSize, 0x665e09c9)), capacity = get_int(sizes);
    int result = ERROR_BAD_STATE;
    if (n < 0 || n > capacity)
        result = ERROR_BAD_PARAMETERS;
    else if (session && (result = ExecuteCmdJni(XOR_SLOT(cmd, 0x5bd09255), n, out, NULL)) == 0)
        put_int(sizes, n);
    put_int(ROLL_SLOT(res, 0x601729d6), last_result = result);
    return 0;
}

/* PCommandBuffer: a command run in place on the session; the echo leaves the payload as it is. */
int hu4YwmLaM8scY6a(void *res, void *payload)
{
    put_int(ROLL_SLOT(res, 2003348039), last_result = session ? 0 : ERROR_BAD_STATE);
    return 0;
}

/* PEncryptedCmdBuffer: as PCommandBuffer, with the payload's size. */
int ls5spMuZV14wkIFV4Q2(void *res, void *payload, void *size)
{
    int n = get_int(xor_addr(size, 0x39CC8C8A));
    put_int(XOR_SLOT(res, 0x313F5D88), last_result = n < 0 ? ERROR_BAD_PARAMETERS : session ? 0 : ERROR_BAD_STATE);
    return 0;
}

/* PUuidToNbOrderBuffer: a 16-byte UUID's first three fields turned to network (big-endian) order. */
int NeHxUuGB(void *res, void *payload)
{
    unsigned char *u = XOR_SLOT(payload, 0x29C42FFA), t;
    static const int swaps[][2] = {{0, 3}, {1, 2}, {4, 5}, {6, 7}};
    for (int i = 0; i < 4; i++) {
        t = u[swaps[i][0]];
        u[swaps[i][0]] = u[swaps[i][1]];
        u[swaps[i][1]] = t;
    }
    put_int(ROLL_SLOT(res, 997596650), 0);
    return 0;
}

/* NativeIntBuffer: the size of the last response into the first int. */
int Q1VyIQx3BapHfh(void *res, void *data)
{
    put_int(ROLL_SLOT(data, 0x3919da1b), last_out_size);
    put_int(XOR_SLOT(res, 0x35071847), 0);
    return 0;
}

/* NativeByteBuffer: sets the storage directory; valid when the path names a directory. */
int e1s4i31PC0JpxB(void *res, void *data, void *pathLen)
{
    int n = get_int(xor_addr(pathLen, 0x710e8d5f));
    struct stat st;
    unsigned char valid = 0;
    if (n > 0 && n < (int)sizeof storage_dir) {
        memcpy(storage_dir, XOR_SLOT(data, 0x7588fa8d), n);
        storage_dir[n] = 0;
        valid = stat(storage_dir, &st) == 0 && S_ISDIR(st.st_mode);
    }
    *(unsigned char *)ROLL_SLOT(res, 0x799bbc61) = valid;
    return 0;
}

/* TeeUserDataBuffer: setUserData. */
int OekM9OujrRS(void *res, void *data, void *length)
{
    int n = get_int(roll_addr(length, 0x52f56a32));
    put_int(ROLL_SLOT(res, 0x2db2ea9d), setUserData(ROLL_SLOT(data, 0x70d65a96), n));
    return 0;
}

/* TaUuidBuffers: GetTaStatus. */
int SVDrjS67PPZ(void *res, void *uuid, void *length)
{
    int n = get_int(roll_addr(length, 34391209));
    put_int(ROLL_SLOT(res, 177861547), GetTaStatus(XOR_SLOT(uuid, 109523415), n));
    return 0;
}

/* NativeUuidBuffer: getCurrentKeysetUUID. */
int j42477O6tt609egjlabI(void *res, void *uuid, void *size)
{
    int n = get_int(roll_addr(size, 245699276));
    put_int(ROLL_SLOT(res, 1088224673), getCurrentKeysetUUID(XOR_SLOT(uuid, 0x45239522), n));
    return 0;
}

/* TeeByteBuffer: getSkCharset. */
int vDvElOef0d2l(void *res, void *data, void *size)
{
    int n = get_int(roll_addr(size, 0x2034d513));
    put_int(XOR_SLOT(res, 0x26e36060), getSkCharset(XOR_SLOT(data, 0x229cc8df), n));
    return 0;
}

/* SecureResponseBuffers: a secure response is accepted once bootstrapped, with both parts present. */
int bS6u5I0MU(void *res, void *enc, void *encSize, void *mac, void *macSize, void *version)
{
    int n = get_int(xor_addr(encSize, 2139958186)), m = get_int(roll_addr(macSize, 1773715275));
    short v;
    memcpy(&v, xor_addr(version, 1012530966), sizeof v);
    put_int(XOR_SLOT(res, 586221451), !bootstrapped ? ERROR_BAD_STATE
            : n <= 0 || m <= 0 || v != TEE_VERSION ? ERROR_BAD_PARAMETERS : 0);
    return 0;
}
