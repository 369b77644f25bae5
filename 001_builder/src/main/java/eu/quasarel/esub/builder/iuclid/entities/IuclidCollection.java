package eu.quasarel.esub.builder.iuclid.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A IUCLID collection response: the list of its entries.
 */
public class IuclidCollection<T> {
    /**
     * Starts as an empty list, so getResults is non-null unless setResults is given null.
     */
    private List<IuclidCollectionEntry<T>> results = new ArrayList<>();

    public List<IuclidCollectionEntry<T>> getResults() {
        return results;
    }

    public void setResults(final List<IuclidCollectionEntry<T>> results) {
        this.results = results;
    }
}
