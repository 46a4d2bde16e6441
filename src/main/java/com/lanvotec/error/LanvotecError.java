/*
 * Plain holder of an error's code and description; both fields are public and set directly, with
 * no constructor or checks.
 */
package com.lanvotec.error;

/**
 * What every SDK error has: a code and a description. A task's failure is one of its kinds (a
 * KTError from the backend, a KTPluginError from a plugin such as the video upload).
 */
public class LanvotecError {
    public int code;
    public String description;
}
