package com.norvenia.photolab.models;

import com.norvenia.neuro.client.NeuroAPI;

/**
 * A composition document of the feed, as an item of a content list.
 */
public class DocModel extends TypedContent {
    public final NeuroAPI.Doc doc;

    public DocModel(NeuroAPI.Doc doc) {
        super(doc.id, "doc");
        this.doc = doc;
    }
}
