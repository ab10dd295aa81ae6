package com.wm.lang.ns.search;

import com.wm.lang.ns.Namespace;

/**
 * A node whose content can be searched for text and for the uses of a path.
 */
public interface Searchable {

    public SearchResult search(SearchCondition searchCondition);

    public SearchResult searchForPath(SearchCondition searchCondition, Namespace ns);
}
