/*
 * Declares an empty public class with no members.
 */
package com.platform.perf.commons.security;

public class PerfSecProvider {
}
