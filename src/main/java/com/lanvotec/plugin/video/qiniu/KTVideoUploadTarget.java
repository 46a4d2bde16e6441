/*
 * Declares an empty class in the video upload package that has no members.
 */
package com.lanvotec.plugin.video.qiniu;

public class KTVideoUploadTarget {
}
