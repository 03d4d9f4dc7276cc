// Stand-in (test host): a virtual key shared by the vehicle stand-in and the TEE key store stand-in.
package com.jallazo.inblue.hosts;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a virtual key: the vehicle's CIDPU and the secret that both the vehicle and the
 * phone's trusted application hold for it. The real key algorithm runs inside the trusted
 * application, which is not part of this code; here the response to a challenge is the command
 * byte followed by 15 bytes of HMAC-SHA256 over the derivation parameters, the challenge and the
 * command.
 */
public final class VirtualKey {

    private final String cidpu;
    private final byte[] secret;

    /**
     * @param cidpu  the vehicle's CIDPU, 64 hex digits
     * @param secret the shared secret
     */
    public VirtualKey(String cidpu, byte[] secret) {
        this.cidpu = cidpu;
        this.secret = secret.clone();
    }

    public String getCidpu() {
        return cidpu;
    }

    /**
     * 16 bytes: the command, then the first 15 bytes of the MAC. Only the first 32 bytes of the
     * derivation parameters count, the part every protocol version carries.
     */
    public byte[] respond(byte[] derivation, byte[] challenge, byte command) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            mac.update(Arrays.copyOf(derivation, 32));
            mac.update(challenge);
            byte[] digest = mac.doFinal(new byte[]{command});
            byte[] response = new byte[16];
            response[0] = command;
            System.arraycopy(digest, 0, response, 1, 15);
            return response;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
