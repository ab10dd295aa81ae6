package com.wm.lang.ns.search;

import com.wm.lang.ns.WmPathItem;

/**
 * {@link EReference} represents a document reference node. It is named by the referenced
 * document type, or by its field name ({@code refText}) when the path does not name the target.
 * */
class EReference extends E {

    EReference(String nsName, Integer type, Integer dimension, String refText, WmPathItem pathItem){
        super(nsName != null ? nsName : refText, type, dimension, pathItem);
    }
}
