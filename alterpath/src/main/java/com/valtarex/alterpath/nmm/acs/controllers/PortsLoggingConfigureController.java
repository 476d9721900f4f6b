/*
 * Lists a unit's connections with their DLS status and type in a three-column table, and turns DLS
 * logging on or off for the rows the user selected. populateCardImpl fetches the connections from
 * AcsConnectionFacade, fills the table, and releases licences on connections whose type is not
 * Appliance. The enable and disable actions both go through setDls, which reads the selected row
 * keys from the form, looks up each row's cells, and hands the resulting DlsTO list to the facade
 * in one call.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.base.dls.DlsTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortsLoggingConfigureController extends BaseController
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    /**
     * Held in a field and rebuilt by each call from the same table key with three columns, so both
     * methods share one row layout: connection, status, type.
     */
    private TableHelper table;

    /* Enable DLS*/
    public void executeEnableLogging() {
        setDls(true);
    } 

    /* Disable DLS*/
    public void executeDisableLogging() {
        setDls(false);
    }

    /**
     * The enable flag is passed straight to AcsConnectionFacade.enableDlsConnections together with
     * every selected connection. A failure is logged and shown as a save error.
     */
    private void setDls(boolean enable) {
        //Get the controller data from the session
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        if(cd.getErrorCount()==0) {
            //Get the card form
            FormData fd = cd.getCardForm();
            //Get the List of list of selected Table Keys
            List keys = fd.getPropertyValues("portsLoggingConfigureTable");
            try {
                //Return the table header and info for all rows
                table = TableHelper.getTableHelperObject("portsLoggingConfigureTable", 
                                                          3, cd);
                //Get the row for each key
                List conns = new ArrayList();
                DlsTO dlsTo = null;
                for(Iterator iter = keys.iterator(); iter.hasNext();){
                    String key = (String)iter.next();
                    TableHelper.Cell[] list = table.getRowOfCells(key);
                    // Cell 0 holds the connection, cell 1 the status and cell 2 the type, matching
                    // the order populateCardImpl adds them in.
                    String connection = list[0].getKey();
                    dlsTo = new DlsTO();
                    dlsTo.setConnection(connection);
                    // Type && Status needed to check if the port is already licensed
                    dlsTo.setType(list[2].getKey());
                    dlsTo.setStatus(list[1].getKey());
                   
                    // One DlsTO is built per selected key, so selecting nothing sends an empty
                    // list to the facade.
                    conns.add(dlsTo);
                }
                AcsConnectionFacade conFacade =
                                            AcsConnectionFacade.getInstanceAcs();
                conFacade.enableDlsConnections(conns, cd.getControllerEntityMap(),
                                               enable);
            } catch (ApplicationException a) {
                logger.log(Level.SEVERE, "unable to save dls information", a);
                addErrorMesssage("form.portsLoggingConfigure.error.unable.to.save",
                                  a);
            }
        } else {
           // A validation failure adds this fixed message with no field name, instead of the
           // per-field errors.
           cd.addError(null , "unable to save disabled connections");
        }
    }

    @Override
    public void populateCardImpl()
    {
        setCardId("portsLoggingConfigure");
        ControllerData cd = getControllerData();
        cd.getCardForm();
        try {
            AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
            List dlsConnections =
                connFacade.getDlsConnections(cd.getControllerEntityMap(), 
                                             cd.getTargetEntityMap(), 
                                             new AcsUnitUCTO(getUnit()));
            DlsTO dlsConn;
            Iterator i = dlsConnections.iterator();
            
            table = TableHelper.getTableHelperObject("portsLoggingConfigureTable", 3, cd);
            
            // Rows from an earlier fill are flushed first, so the table holds only the connections
            // fetched this time.
            if(table.isPopulated()){
                table.flush();
            }
            while(i.hasNext()){
                dlsConn = (DlsTO)i.next();
                TableHelper.Cell connection = table.new Cell();
                connection.setKey(dlsConn.getConnection());
                TableHelper.Cell status = table.new Cell();       
                status.setKey(dlsConn.getStatus());
                // For example, a status key X is shown through the value "dls.status.X", which
                // drawLocalizedTable renders.
                status.setValue("dls.status." + status.getKey());
                TableHelper.Cell type = table.new Cell();        
                type.setKey(dlsConn.getType());
                type.setValue("dls.type." + type.getKey());
                table.addRow(new TableHelper.Cell[] {connection,status,type});
                
                /* release the license of all devices other than appliance
                * in order to keep the status of the device to be UNLICENSED
                */
                if (!dlsConn.getType().equalsIgnoreCase("Appliance")) {
                    // The purge is given the connection's current status along with its name. The
                    // type check ignores case, so "appliance" also skips it.
                    connFacade.purgeConnectionLicense(cd.getControllerEntityMap(), dlsConn.getConnection(), dlsConn.getStatus());
                }
            }
            // The form is initialised from the finished rows before the localized table is drawn.
            table.initForm(cd);
            table.drawLocalizedTable();
        } catch (ApplicationException a) {
            logger.log(Level.SEVERE, "can not retrive DLS information ", a);
            addErrorMesssage("form.portsLoggingConfigure.error.unable.to.populate", a);
        }
    }
}
