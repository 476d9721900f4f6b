/*
 * Keeps one shared handler around a RepositoryService and forwards element queries and updates to
 * it.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.List;
import java.util.Map;

public class RepositoryHandler
{

    private static RepositoryHandler m_rHandler   = null;
    

    private RepositoryService        m_repoService = null;

    
    protected RepositoryHandler(RepositoryService service)
    {
        m_repoService = service;
    }

    /**
     * Only the first call creates the handler; later calls return it and ignore their service
     * argument. getInstance returns null until this has run.
     */
    public static RepositoryHandler createHandler(RepositoryService service)
    {
        if (m_rHandler == null)
        {
            m_rHandler = new RepositoryHandler(service);
        }
        return m_rHandler;
    }
    
    public static RepositoryHandler getInstance()
    {
        return m_rHandler;
    }

    public List getElements(Map queryMap)
        throws DSViewException
    {

        // A handler created with a null service throws DSViewException here instead of a
        // NullPointerException.
        if (m_repoService == null)
        {
            throw new DSViewException("Repository Handler not initizliaed.");
        }
        return m_repoService.getElements(queryMap);
    }
    
    public void updateElement(Map queryMap)
        throws DSViewException
    {

        if (m_repoService == null)
        {
            throw new DSViewException("Repository Handler not initizliaed.");
        }
        else 
        {
            m_repoService.updateElement(queryMap);
        }
    }

}
