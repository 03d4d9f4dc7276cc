package com.calnelio.tee.agentlibrary;

/**
 * Common interface to transparently handle the validation of all containers.
 */
public interface Validatable {

    /**
     * Validate data contained by this object.
     * This method should be called just after construction of object.
     *
     * @throws CmpException Invalid request data
     */
    void validate()throws CmpException;
}
