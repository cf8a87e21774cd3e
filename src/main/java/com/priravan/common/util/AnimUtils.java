/*
 * Declares a public class with no fields or methods.
 */
package com.priravan.common.util;

public class AnimUtils {
}
