/*
 * Callback that forwards a user-initialization error to its InitializeUserRetry, which starts the
 * next install attempt.
 */
package com.obvobex.sdk;

class UserInitFailureCallback extends Callback<MIBException> {

    final InitializeUserRetry retry;

    UserInitFailureCallback(InitializeUserRetry retry) {
        this.retry = retry;
    }

    @Override
    public void onResult(MIBException error) {
        this.retry.handleFailure(error);
    }
}
