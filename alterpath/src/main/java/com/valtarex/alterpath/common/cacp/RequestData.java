/*
 * Holds named sections of request lines and renders them for the wire. Sections keep their
 * insertion order in two parallel lists. toStringWithID joins the transaction id and the section
 * name with a dot and writes that prefix before each line, one output line per entry.
 */
package com.valtarex.alterpath.common.cacp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class RequestData {
    class CacpRequestSubsection extends LinkedList {

        private CacpRequestSubsection() {
        }
        private CacpRequestSubsection(List source) {
            this();
            addAll(source);
        }
        
        String toStringWithID(String id) {
            StringBuffer sb = new StringBuffer();
            for (Iterator it = iterator(); it.hasNext(); ) {
                sb.append(id + ' ' + (String)it.next() + '\n');
            }
            return sb.toString();
        }
    }
    
    /**
     * sectionNames and sectionContents must stay the same length, index for index; add() is the
     * only place either list grows.
     */
    private List sectionNames = new LinkedList();
    private List sectionContents = new LinkedList();
    
    private void add(String sectionName, CacpRequestSubsection sectionData) {
        sectionNames.add(sectionName);
        sectionContents.add(sectionData);
    }
    public CacpRequestSubsection addSection(String sectionName) {
        CacpRequestSubsection retval = new CacpRequestSubsection();
        add(sectionName, retval);
        return retval;
    }
    CacpRequestSubsection addSection(String sectionName, List contents) {
        CacpRequestSubsection retval = new CacpRequestSubsection(contents);
        add(sectionName, retval);
        return retval;
    }
    String toStringWithID(String id) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<sectionNames.size(); i++) {
            CacpRequestSubsection thisSection
                = (CacpRequestSubsection)sectionContents.get(i);
            // Example: id "7" with section "1" holding lines a and b renders "7.1 a\n7.1 b\n".
            sb.append(thisSection.toStringWithID(id + '.' + sectionNames.get(i)));
        }
        return sb.toString();
    }

    public String toString() {
        return toStringWithID("id");
    }
}
