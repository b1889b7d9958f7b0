// Stand-in for the velvalia speech SDK MIND result item (com.velvalia.hcicloudsdk.common.mind.MindRecogResultItem).
package com.velvalia.hcicloudsdk.common.mind;

/**
 * One item of a MIND inference result.
 */
public class MindRecogResultItem {
}
