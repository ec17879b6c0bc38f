package com.solrator.identityGuard.mobilesc.exceptions;

/**
 * An exception representing when a manager failed to initialise
 * some dependency field
 */
public class ManagerInitException extends Exception
{
}
