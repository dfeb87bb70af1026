/*
 * Stand-in for the droidprism APN settings type, which no registry here serves; the app only
 * declares a field of it.
 */
package com.droidprism;

public class APN {
}
