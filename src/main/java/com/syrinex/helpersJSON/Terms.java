package com.syrinex.helpersJSON;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for processing data received via JSON.
 *<p>
 * It holds the list of terms.
 */
public class Terms {

    /**
     * Holds the List of the terms.
     */
    private List<String[]> terms;

    /**
     * Constructs an instance of the terms.
     *
     * @param terms  The list of terms
     */
    public Terms(List<String[]> terms) {
        this.terms = terms;
    }

    /**
     * Gets the list of terms.
     *
     * @return  The list of terms
     */
    public List<String[]> getTerms() {
        // Returns a shallow copy: adding or removing entries leaves this object intact, but the
        // String arrays are shared. terms must be non-null.
        return new ArrayList<String[]>(terms);
    }
}
