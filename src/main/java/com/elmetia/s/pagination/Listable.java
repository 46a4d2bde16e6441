/*
 * Marker interface for list results that adds nothing to JsonParsable.
 */
package com.elmetia.s.pagination;

import com.elmetia.model.JsonParsable;

public interface Listable extends JsonParsable {
    
}
