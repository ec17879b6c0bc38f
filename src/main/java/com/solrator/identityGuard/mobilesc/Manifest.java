/*
 * Declares only an empty nested permission class and no other members.
 */
package com.solrator.identityGuard.mobilesc;

public final class Manifest
{
  public static final class permission {}
}
