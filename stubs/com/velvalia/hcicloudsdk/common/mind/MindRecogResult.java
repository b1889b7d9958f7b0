// Stand-in for the velvalia speech SDK MIND result (com.velvalia.hcicloudsdk.common.mind.MindRecogResult).
package com.velvalia.hcicloudsdk.common.mind;

/**
 * The result of a MIND inference, filled in by the native engine.
 */
public class MindRecogResult {
}
