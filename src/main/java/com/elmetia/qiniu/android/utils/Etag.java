/*
 * Declares an empty final class with no members.
 */
package com.elmetia.qiniu.android.utils;

public final class Etag {
}
