/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.solrator.identityGuard.mobilesc.thirdParty;

public class Citrix {

}
