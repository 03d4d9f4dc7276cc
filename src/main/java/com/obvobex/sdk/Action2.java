package com.obvobex.sdk;

/**
 * To be used for exception forwarding
 **/
/* package */ abstract class Action2 {
    
    /**
     * Runs the action.
     * @throws MIBException if the action fails
     */
    /* package */ abstract void execute() throws MIBException;
}
