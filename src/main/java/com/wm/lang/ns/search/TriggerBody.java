package com.wm.lang.ns.search;

/**
 * Found in the conditions of a trigger.
 */
public class TriggerBody extends LocationType {
}
