// Stands in for the host's API: the host's repository of units, connections, events and itself.
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface RepositoryService
{
    /**
     * Returns the first element the query map matches, or null.
     */
    Map getElement(Map query) throws DSViewException;

    /**
     * Returns the list of elements (maps) the query map matches.
     */
    List getElements(Map query) throws DSViewException;

    void addElement(Map element) throws DSViewException;

    void updateElement(Map element) throws DSViewException;

    void updateTopology(Map entity, Map properties) throws DSViewException;
}
