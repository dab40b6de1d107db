/*
 * Base for content records with an id and a type label; a record is valid only when its id is
 * positive, so an id of 0 or below fails.
 */
package com.norvenia.photolab.models;

public abstract class TypedContent {
    public final long id;
    public final String type;

    public TypedContent(long id, String type) {
        this.id = id;
        this.type = type;
    }

    public boolean isValid() {
        return id > 0;
    }
}
