/*
 * A plain data holder with no behaviour; all three fields start null.
 */
package com.elmetia.model;

/**
 * One country entry of the phone login country picker (name, dial code, ISO country code), in
 * spite of its name.
 */
public class GameConfig {
    public String name;
    public String dialCode;
    public String countryCode;
}
