// Stand-in for the velvalia speech SDK session (com.velvalia.hcicloudsdk.common.Session).
package com.velvalia.hcicloudsdk.common;

/**
 * A recognition session, filled in by the native engine.
 */
public class Session {
}
