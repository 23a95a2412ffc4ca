/*
 * Checks a policy's shape: isValid returns false at the first missing or invalid part, walking
 * every accepted set before the disallowed list.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * UAF policy: alternative sets of authenticators that are accepted, and authenticators that are
 * not.
 */
public class Policy {
    @Expose
    public List<List<MatchCriteria>> accepted;
    @Expose
    public List<MatchCriteria> disallowed;

    /**
     * accepted must hold at least one non-empty set, and every criteria entry must be valid.
     */
    public boolean isValid() {
        if (accepted == null || accepted.isEmpty()) {
            return false;
        }
        for (List<MatchCriteria> set : accepted) {
            // An empty set inside accepted also fails, so accepted = [[c1], []] is invalid even
            // when c1 is valid.
            if (set == null || set.isEmpty()) {
                return false;
            }
            for (MatchCriteria criteria : set) {
                if (criteria == null || !criteria.isValid()) {
                    return false;
                }
            }
        }
        // A null disallowed list passes, but any null or invalid entry in it fails.
        if (disallowed != null) {
            for (MatchCriteria criteria : disallowed) {
                if (criteria == null || !criteria.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }
}
