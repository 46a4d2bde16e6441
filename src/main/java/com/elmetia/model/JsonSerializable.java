/*
 * Contract for objects that write themselves out as a JSON string, as ImageData does.
 */
package com.elmetia.model;

public interface JsonSerializable {
    public String toJsonString();
}
