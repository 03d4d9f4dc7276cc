package com.obvobex.sdk;

/**
 * Command interface an application hands to MIBManager.setiCommand; kept for older applications.
 */
@Deprecated
public interface ICommand {
}
