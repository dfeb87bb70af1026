/*
 * Declares an empty class in the receivers package with no members.
 */
package com.raltedor.receivers;

public class MMSMonitor {
}
