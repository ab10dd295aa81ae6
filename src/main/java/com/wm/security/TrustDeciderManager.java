package com.wm.security;

/**
 * Makes the trust deciders of outbound SSL connections.
 */
public class TrustDeciderManager
{
    /** A new decider; the caller inits it. */
    public wmTrustDecider createTrustDecider()
    {
        return new wmTrustDecider();
    }
}
