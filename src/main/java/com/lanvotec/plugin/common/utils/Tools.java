/*
 * Declares an empty utility class that has no members.
 */
package com.lanvotec.plugin.common.utils;

public class Tools {
}
