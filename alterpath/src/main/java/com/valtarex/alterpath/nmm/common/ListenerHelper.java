/*
 * Holds one event handler and one server handler in a single, lazily created instance, so code
 * that registers a handler and code that later looks it up share the same reference. Each getter
 * returns null until its matching setter has run.
 */
package com.valtarex.alterpath.nmm.common;

/**
 * Stores objects to listeners. Singleton.
 */
public class ListenerHelper {
    
    private NmmEventHandlerInterface m_eventHandler;
    private NmmServerHandlerInterface m_serverHandler;
    private static ListenerHelper instance;
    
    private ListenerHelper() {
    }
    
    public static ListenerHelper getInstance() {
        if (instance == null) {
            instance = new ListenerHelper();
        }
        return instance;
    }
    
    public void setNmmEventHandler(final NmmEventHandlerInterface eventHandler) {
        m_eventHandler = eventHandler;
    }
    
    public NmmEventHandlerInterface getNmmEventHandler() {
        return m_eventHandler;
    }
    
    public void setNmmServerHandler(final NmmServerHandlerInterface serverHandler) {
        m_serverHandler = serverHandler;
    }
    
    public NmmServerHandlerInterface getNmmServerHandler() {
        return m_serverHandler;
    }
}
