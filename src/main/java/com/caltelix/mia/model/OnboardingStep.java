/*
 * Lists four onboarding stages; their ordinals follow declaration order, with INITIAL first and
 * SUCCESSFUL last.
 */
package com.caltelix.mia.model;

public enum OnboardingStep {
    INITIAL,

    CHALLENGE_AND_PIN,

    SEND_CLIENT_CREDENTIALS,
    SUCCESSFUL
}
