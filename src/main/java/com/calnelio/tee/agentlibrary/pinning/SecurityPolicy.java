package com.calnelio.tee.agentlibrary.pinning;

import com.calnelio.tee.agentlibrary.LogConfig;

import java.util.Arrays;

/**
 * Policy that is used to define minimum requirements for secure request sending.
 */
final class SecurityPolicy {

    private final transient SecurityOption[] flags;

    /**
     * Ctor.
     *
     * @param flags various security flags
     */
    public SecurityPolicy(SecurityOption... flags) {
        if(LogConfig.logEnabled){
            this.flags = flags;
        }else{
            this.flags = new SecurityOption[0];
        }
    }

    /**
     * Checks whether policy allows particular security option.
     *
     * @param option security option that have to be checked
     * @return {@code true} if policy allows it, {@code false} otherwise
     */
    public boolean allows(SecurityOption option) {
        if(LogConfig.logEnabled){
            return Arrays.asList(this.flags).contains(option);
        }else{
            return false;
        }
    }

    /**
     * Security options used in the policy.
     */
    public static enum SecurityOption {
        UNSECURE_CONNECTIONS,
        INVALID_CERTIFICATE
    }

}
