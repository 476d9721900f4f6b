/*
 * Drives power distribution units over an IpduSession: it builds pmCommand strings, sends them,
 * and turns the tokenized reply rows (each a String array) into IpduTO, IpduCascadeTO and OutletTO
 * values. Almost every public method opens the shared session for one IpduTO, sends one or more
 * commands, and closes the session in a finally block, wrapping non-application failures in
 * ResourceException. Read paths start with the version query. That query decides whether the
 * device runs the newer firmware (the PMNG flag) and builds the cascade list, which later readers
 * fill by position or by IPDU number. Setters for the newer firmware first pass an isPMNG check
 * that can probe the device over SSH.
 */
package com.valtarex.alterpath.nmm.pm.resource;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.pm.to.InputFeedTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CycladesIpduOperationDAO
{
    /**
     * Template for port-scoped commands: {0} is the port token built by getCommand and {1} the
     * option text, so port 3 with option "status all" gives "pmCommand 3 status all".
     * MessageFormat is not synchronized, so one DAO instance should not format commands from
     * several threads at once.
     */
    private MessageFormat cmdSyntax = new MessageFormat("pmCommand {0} {1}");

    private static Logger logger = LoggerUtil.getLogger();

    /** session with IPDU */
    protected IpduSession session = null;

    /**
     * Phrase that the minimum on/off, wake-up and power-on delay getters look for with indexOf
     * before they parse values out of a device reply.
     */
    private final String outletDoesNotSupportMessage = "Outlet does not support";

    /**
     * IPDU outlet command (redundancy - auto, get, set)
     * 
     * @param ipduCollection
     * @param action
     *            auto, get, set
     * @return
     * @throws ApplicationException
     */
    public List executeOutletCommand(Collection ipduCollection, String action)
        throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            // An empty collection is rejected before the session is opened, so no command reaches
            // any device.
            if (ipduCollection.isEmpty())
            {
                throw new ResourceException("power.ipduList.empty.errorMessage");
            }

            // Check all IPDU again
            Iterator iter = ipduCollection.iterator();
            // A first pass over every IPDU rejects the whole batch if any one of them has no
            // outlets. Because this runs before the send loop, no device has been switched when
            // the error is raised; folding the check into the send loop would leave earlier IPDUs
            // already changed.
            while (iter.hasNext())
            {
                IpduTO ipduTO = (IpduTO) iter.next();
                if (ipduTO.getOutletList().isEmpty())
                {
                    throw new ResourceException("power.ipduList.empty.errorMessage");
                }

            }

            // Execute command on the ICCU, marvell and PM10 models
            iter = ipduCollection.iterator();
            while (iter.hasNext())
            {
                IpduTO ipduTO = (IpduTO) iter.next();

                // The command text is built before the session opens. It may hold several
                // pmCommand calls joined by ";" when more than ten enabled outlets are listed, and
                // it is empty when none of them is enabled.
                String command = getCommandToOutlets(ipduTO, ipduTO.getOutletList(), action, "");
                // The session is opened once per IPDU inside the loop but closed only once, in the
                // finally block after the last IPDU, so each open must be able to follow the
                // previous one.
                session.open(ipduTO);

                // Replies from all IPDUs are appended in iteration order into a single result
                // list.
                resultList.addAll(session.command(command));
            }
        }
        catch (ApplicationException e)
        {
            // An ApplicationException is rethrown as is so that its message key reaches the
            // caller; any other exception is wrapped in ResourceException below.
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            // Runs on success and on failure, including when the empty-list checks throw before
            // any open call.
            session.close();
        }
        return resultList;
    }

    /**
     * IPDU power command (on - off).
     * 
     * @param ipduCollection
     * @param action
     *            on - off
     * @return
     * @throws ApplicationException
     */
    public List executeIpduCommand(Collection ipduCollection, String action)
        throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            // An empty collection is rejected before the session is opened.
            if (ipduCollection.isEmpty())
            {
                throw new ResourceException("power.ipduList.empty.errorMessage");
            }

            // Execute command on the ICCU, marvell and PM10 models
            Iterator iter = ipduCollection.iterator();
            while (iter.hasNext())
            {
                IpduTO ipduTO = (IpduTO) iter.next();

                // One open per IPDU, with a single close in finally after the loop, as in
                // executeOutletCommand.
                session.open(ipduTO);
                // getCommand puts the IPDU's port token in front of the action, so action "on" for
                // port 3 is sent as "pmCommand 3 on".
                resultList.addAll(session.command(getCommand(ipduTO, action)));
            }

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {

            session.close();
        }
        return resultList;
    }

    /**
     * Execute the command (on - off) on all IPDU' outlets
     * 
     * @param ipdu
     * @param action
     *            on - off
     * @return
     * @throws ApplicationException
     */
    public List executeIpduCommand(IpduTO ipdu, String action) throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            // This overload checks the cascade list rather than the outlet list. The list must
            // already be filled, for example by retriveIpdUVersionAndTotalLoad, or the call fails
            // before the session is opened.
            if (ipdu.getIpduCascadeList().isEmpty())
            {
                throw new ResourceException("power.ipduList.empty.errorMessage");
            }

            // One session serves every cascaded unit; all commands go out over the same
            // connection.
            session.open(ipdu);

            // Execute command on the ICCU, marvell and PM10 models

            IpduCascadeTO ipduCascade = null;
            Iterator iter = ipdu.getIpduCascadeList().iterator();
            while (iter.hasNext())
            {
                ipduCascade = (IpduCascadeTO) iter.next();
                // Each cascaded unit is addressed by name with the [all] selector, one command per
                // unit, so action "off" on a unit named P1 gives "pmCommand off P1[all]". The port
                // token is not part of this syntax.
                resultList.addAll(session.command("pmCommand " + action + " "
                    + ipduCascade.getIpduName() + "[all]"));
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }

    /**
     * Set the alarm in an IPDU
     * 
     * @param ipdu
     * @param ipduID
     * @param current
     * @return
     * @throws ApplicationException
     */
    public List setAlarm(IpduTO ipdu, int ipduID, double current, String phase)
        throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            session.open(ipdu);
            // The option text starts with a space, so port 2, ipduID 1, current 10.0 and phase X
            // give "pmCommand 2  alarm 1 10.0 X". The current is printed through Double.toString,
            // so 10 becomes "10.0".
            resultList = session.command(getCommand(ipdu, " alarm " + ipduID + " " + current + " "
                + phase));
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }

    /**
     * @param ipdu
     * @param value
     * @return
     * @throws ApplicationException
     */
    public List setOutletInterval(IpduTO ipdu, double value) throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            // A missing outlet list is reported with the outlet-list message key before any
            // connection is made.
            if (ipdu.getOutletList().isEmpty())
            {
                throw new ResourceException("power.outletList.empty.errorMessage");
            }

            // The value is concatenated as text, so 5.0 becomes "5.0". The interval is applied to
            // every enabled outlet in batches of ten through getCommandToOutlets.
            String command = getCommandToOutlets(ipdu, ipdu.getOutletList(), "interval", ""
                + value);
            session.open(ipdu);
            resultList = session.command(command);

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }

    /**
     * @param ipduTO
     * @param ipduCascadeTO
     * @param outletTO
     * @throws ApplicationException
     */
    public void setOutletName(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        // The name is single-quoted, so spaces in it stay part of one argument. The command is
        // built outside the try block, so an exception raised here is neither logged nor wrapped,
        // and no session is opened.
        String command = getCommand(ipduTO, " name " + outletTO.getOutletNumber() + " "
            + quoteArgument(outletTO.getName()));

        try
        {
            session.open(ipduTO);
            session.command(command, false);
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU retrieveMinimuOff exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected retrieveMinimuOff exception", e);

            throw new ResourceException(
                "power.minimumOff.retrieveError.errorMessage", e);
        }
        finally
        {
            // A close failure is logged and not rethrown, so it cannot replace an exception that
            // is already propagating from the try block.
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }

    /**
     * Retrieve all related information of the ipdu.
     * 
     * @param ipdu
     * @return a map to IPDUCascade list and Outlet list
     * @throws ApplicationException
     */
    public Map retrieveIpduInformation(IpduTO ipdu) throws ApplicationException
    {
        Map map = new HashMap();
        try
        {
            // The session is opened here and handed to the private overload, which expects a
            // connected session.
            session.open(ipdu);

            // The returned map has the keys "cascade" (IpduCascadeTO list) and "outlet" (OutletTO
            // list).
            map = retrieveIpduInformation(ipdu, session);
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return map;
    }

    /**
     * Retrieve all related information of the ipdu and only the outlets
     * collection will be retrieved
     * 
     * @param ipdu
     * @return a map to IPDUCascade list and Outlet list
     * @throws ApplicationException
     */
    public Map retrieveIpduInformation(IpduTO ipdu, Collection outlets)
        throws ApplicationException
    {
        Map map = new HashMap();
        List ipduList = new ArrayList();
        try
        {
            session.open(ipdu);
            // Cascades are read first because the version step sets the PMNG flag.
            // retrieveIpduOutlets reads that flag to decide whether status rows must be reshaped.
            retrieveIpduCascade(ipdu, session, ipduList);
            map.put("cascade", ipduList);
            // Only the given outlets are queried; the "outlet" entry holds one OutletTO per status
            // row returned.
            map.put("outlet", retrieveIpduOutlets(ipdu, session, outlets));
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return map;
    }

    /**
     * Retrieve all the information for a map to IPDU cascades and the list of
     * the outlets. The status of the outlets will be filled for all ipdu in the
     * chain. The IpduTO and the session should be filled and connected with the
     * PM.
     * 
     * @param ipdu
     * @param session
     * @return
     * @throws ApplicationException
     */
    private Map retrieveIpduInformation(IpduTO ipdu, IpduSession session)
        throws ApplicationException
    {
        Map map = new HashMap();
        List ipduList = new ArrayList();

        try
        {
            // retrieve all the information for the IPDU and
            // cascade ipdu
            retrieveIpduCascade(ipdu, session, ipduList);
            // Filled by retrieveIpduCascade above. The outlet status read comes second so that the
            // PMNG flag is set before status rows are parsed.
            map.put("cascade", ipduList);
            map.put("outlet", retrieveIpduOutletStatus(ipdu, session));
            return map;
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the status for a list of the outlets.
     * 
     * @param ipdu
     * @param session
     * @param outlets
     * @return
     * @throws ApplicationException
     */
    private List retrieveIpduOutlets(IpduTO ipdu, IpduSession session, Collection outlets)
        throws ApplicationException
    {
        List result = new ArrayList();
        try
        {
            // An empty selection is rejected, because getCommandToOutlets would otherwise build an
            // empty command.
            if (outlets.isEmpty())
            {
                throw new ResourceException("power.outletList.empty.errorMessage");
            }

            // Enabled outlets of the selection are queried in batches of ten. All reply rows come
            // back as one list, whatever the number of batches.
            String command = getCommandToOutlets(ipdu, outlets, "status", "");
            List list = session.command(command, true);

            // i counts parsed rows and pairs the n-th status row with the n-th entry of the IPDU's
            // own outlet list, so the pairing relies on rows arriving in that list order.
            int i = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                // Newer firmware packs the states into fewer columns, so its rows are reshaped
                // into the five-column layout that setOutletList expects.
                if (ipdu.isPMNG())
                {
                    col = reformatColumnsToNewerVersion(col);
                }

                OutletTO outlet;
                OutletTO tempOutletTO;
                
                // handle when ipdu outlet´s list is empty
                if (ipdu.getOutletList().size() >= i + 1)
                {
                    // When the IPDU's outlet list has fewer entries than the reply has rows, the
                    // extra rows fill fresh OutletTO objects instead of reading past the end of
                    // the list.
                    tempOutletTO = (OutletTO) ipdu.getOutletList().get(i);
                }
                else
                {
                    tempOutletTO = new OutletTO();
                }

                // Existing OutletTO objects from the IPDU are updated in place and also returned,
                // so a caller holding the IPDU's outlet list sees the new state as well.
                outlet = setOutletList(col, 
                    ipdu.getOutletList().size() == 0 ? new OutletTO() : tempOutletTO);
                result.add(outlet);
                i++;
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }

        return result;
    }

    /**
     * Retrieve the status information for all the outlets.
     * 
     * @param ipdu
     * @param session
     * @return
     * @throws ApplicationException
     */
    private List retrieveIpduOutletStatus(IpduTO ipdu, IpduSession session)
        throws ApplicationException
    {
        List result = new ArrayList();
        int i = 0;
        try
        {
            // Asks the device for every outlet on the IPDU's port in one command, instead of
            // batching the outlets as retrieveIpduOutlets does.
            List list = session.command(getCommand(ipdu, "status all"), true);

            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                
                if (ipdu.isPMNG())
                {
                    col = reformatColumnsToNewerVersion(col);
                }
                
                /* 
                 * Some values that are going from device may be like this (user, state, interval):
                 * -- Outlet7 locked 0.0. 
                 * -- 8: Unlocked 0.0 Outlet 8 RG2 0 R/W 
                 * -- Outlet8 
                 * so, when something weird comes, we not accept it.
                 */ 
                if(col == null || col.length == 0 || !col[0].trim().matches("\\d+"))
                {
                    // Rows whose first column is not all digits are dropped before i advances, so
                    // skipped lines do not shift the pairing with the IPDU's outlet list. On newer
                    // firmware the reshape has already removed non-digits from that column, so
                    // "Outlet7" arrives here as "7" and is kept.
                    continue;
                }
                
                OutletTO outlet;
                OutletTO tempOutletTO;

                // handle when ipdu outlet´s list is empty
                if (ipdu.getOutletList().size() >= i + 1)
                {
                    tempOutletTO = (OutletTO) ipdu.getOutletList().get(i);
                }
                else
                {
                    tempOutletTO = new OutletTO();
                }
                
                outlet = setOutletList(col,
                    ipdu.getOutletList().size() == 0 ? new OutletTO() : tempOutletTO);
                result.add(outlet);
                i++;
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        return result;
    }
    
    /**
     * The message column, in the newer firmware,  must be splitted in order to 
     * execute the normal flow, because the fields are one by one.
     *  
     * @param col a set of value for each column, starting from 0 and finishing in 4.
     * @return a reformatted column array.
     */
    private String[] reformatColumnsToNewerVersion(String[] col)
    {
        // The result always has five slots: outlet number, name, power state, lock or pending
        // state, and a final column holding the interval or the user. With null input all five
        // stay null. Non-null input needs at least four columns, and five in the pending case.
        String[] preparedCol = new String[5];
        
        if(col != null)
        {
            // Only the digits are kept, so "Outlet7:" becomes "7".
            preparedCol[0] = col[0].trim().replaceAll("\\D", "");
            preparedCol[1] = col[1]; // outlet name

            String status = col[2];
            // Splitting on non-word characters separates state words that the firmware packs into
            // one column, for example a column with a power state and a lock word joined by a
            // slash.
            String[] statuses = status.split("\\W");

            if (statuses.length > 1)
            {
                // When the second word is "pend", the first word is the power state and the
                // pending target starts column 3. Slot 3 becomes "pend " plus that word, and the
                // last column moves one position to the right.
                if ("pend".equals(statuses[1]))
                {
                    preparedCol[2] = statuses[0];
                    statuses = col[3].split("\\W");

                    preparedCol[3] = "pend " + statuses[0];
                    preparedCol[4] = col[4];
                }
                else
                {
                    preparedCol[2] = statuses[0];
                    preparedCol[3] = statuses[1];
                    preparedCol[4] = col[3];
                }
            }
            else
            {
                // A single status word means that no lock word was reported. "unlocked" is filled
                // in so that setOutletList still receives a lock state.
                preparedCol[2] = statuses[0];
                preparedCol[3] = "unlocked";
                preparedCol[4] = col[3];
            }
        }

        return preparedCol;
    }

    /**
     * Convert the list into outlet list
     * 
     * @param col
     * @param outlet
     * @return
     */
    private OutletTO setOutletList(String[] col, OutletTO outlet)
    {
        // The first column is the outlet number. Colons are removed so that both "8:" and "8"
        // parse as 8. A non-numeric value throws NumberFormatException, which the callers wrap in
        // ResourceException.
        String portNumber = col[0];
        portNumber = portNumber.replaceAll("\\:", "");
        
        outlet.setOutletNumber(Integer.parseInt(portNumber));

        // The remaining columns are classified by content, not by position, and the first matching
        // test wins. Lock, pending, cycle, fixed, shutdown, NOT and UNDEF values go to state, ON
        // and OFF go to turn, column 1 otherwise becomes the name, and anything else is an
        // interval or a user. A later state column overwrites an earlier one.
        for (int i = 1; i < col.length; i++)
            if ("Locked".equalsIgnoreCase(col[i]) || "Unlocked".equalsIgnoreCase(col[i]))
            {
                outlet.setState(col[i]);
            }
            else if (col[i].startsWith("pend"))
            {
                outlet.setState(col[i]);
            }
            else if (col[i].indexOf("pend ON") >= 0)
            {
                // Values that start with "pend" were taken by the previous branch. These two
                // branches catch "pend ON" or "pend OFF" appearing later inside a column and store
                // only that phrase.
                outlet.setState("pend ON");
            }
            else if (col[i].indexOf("pend OFF") >= 0)
            {
                outlet.setState("pend OFF");
            }
            else if (col[i].indexOf("cycle") >= 0)
            {
                outlet.setState(col[i]);
            }
            else if (col[i].indexOf("fixed") >= 0)
            {
                outlet.setState(col[i]);
            }
            else if (col[i].indexOf("shutdown") >= 0)
            {
                outlet.setState(col[i]);
            }
            else if (col[i].indexOf("NOT") >= 0)
            {
                // Any column containing "NOT" is normalised to "NOT SET".
                outlet.setState("NOT SET");
            }
            else if (col[i].indexOf("UNDEF") >= 0)
            {
                outlet.setState(col[i]);
            }
            else if ("ON".equals(col[i]) || "OFF".equals(col[i]))
            {
                // Exact, case-sensitive match: "on" in lower case falls through to the later
                // branches.
                outlet.setTurn(col[i]);
            }
            else if (i == 1)
            {
                // set the name
                outlet.setName(col[i]);
            }
            else
            {
                try
                {
                    // A value that parses to zero or more becomes the interval and the loop moves
                    // on. Text, or a negative number such as -1, falls through and is stored as
                    // the user.
                    if(Double.parseDouble(col[i]) >= 0)
                    {
                        outlet.setInterval(Double.parseDouble(col[i]));
                        continue;
                    }
                }
                catch (NumberFormatException e)
                {
                }

                outlet.setUser(col[i]);
            }

        return outlet;
    }

    /**
     * Retrieve all the information for related to the IPDU cascade. The
     * information that will be retrieved are: IPDU name, number of outlets,
     * software version, ipdu type, syslog, buzzer and the alarm port. All this
     * information will be stored in the ipduList.
     * 
     * @param ipdu
     *                a IPDUTO - all properties has to be filled with exception
     *                of the ipduCascadeList.
     * @param session
     *                a IpduSession - connection with the PM has to be ready.
     * @param ipduList
     *                a list of IPDUCascades.
     * @throws ApplicationException
     */
    private void retrieveIpduCascade(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        // Retrieve the version and cascade list.
        // This is the first command that will be executed
        // if not throws an exception.
        // set the isPMNG property
        retrieveIpduCascadeVersion(ipdu, session, ipduList);

        // Don´t get the temperature and
        // alarm port if cascade list is empty.
        if (ipduList.isEmpty())
        {
            // An empty list means the version reply held no IPDU rows. The readers below fill
            // entries of this list and would have nothing to work on.
            return;
        }
        
        // Each reader sends its own command and fills fields on the objects the version step
        // created. Alarm, buzzer, protection, syslog and temperature pair rows with cascades by
        // position; voltage and current match rows by IPDU number.
        retrieveIpduCascadeAlarm(ipdu, session, ipduList);
        retrieveIpduCascadeTemperature(ipdu, session, ipduList);
        retrieveIpduCascadeCurrent(ipdu, session, ipduList);
        retrieveIpduCascadeBuzzer(ipdu, session, ipduList);
        retrieveIpduCascadeCurrentProtection(ipdu, session, ipduList);
        retrieveIpduCascadeSyslog(ipdu, session, ipduList);
        retrieveIpduCascadeVoltage(ipdu, session, ipduList);
    }

    /**
     * Retrieve all the information to show the extended IPDU data.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeForExtendedData(IpduTO ipdu, IpduSession session,
        List ipduList) throws ApplicationException
    {
        // Retrieve the version and cascade list.
        // This is the first command that will be executed
        // if not throws an exception.
        // set the isPMNG property
        retrieveIpduCascadeVersion(ipdu, session, ipduList);

        // Don´t get the temperature and
        // alarm port if cascade list is empty.
        if (ipduList.isEmpty())
        {
            // Same version-first rule as retrieveIpduCascade: nothing else is queried when no IPDU
            // row came back.
            return;
        }
        
        // Alarm and syslog are skipped here and power is added. Power runs after current because
        // it reads the infeed count that the current reader sets.
        retrieveIpduCascadeCurrent(ipdu, session, ipduList);
        retrieveIpduCascadeBuzzer(ipdu, session, ipduList);
        retrieveIpduCascadeCurrentProtection(ipdu, session, ipduList);
        retrieveIpduCascadeTemperature(ipdu, session, ipduList);
        retrieveIpduCascadeVoltage(ipdu, session, ipduList);
        retrieveIpduCascadePower(ipdu, session, ipduList);
    }

    /**
     * Retrieve the list of the cascaded IPDUS through the version command.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeVersion(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        List listIpdusOutput = new ArrayList();
        List<String[]> pduSummaryOutput = null;
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        Map ipduNameTypeMap = new HashMap();

        try
        {
            /* detect if this is a pmd or pmng */
            try
            {
                // If listipdus succeeds, the device is marked PMNG. If it throws
                // ApplicationException, the device is marked as not PMNG and the output list stays
                // empty, so every cascade later gets the default type.
                listIpdusOutput = session.command("pmCommand listipdus");
                ipdu.setPMNG(true);
            }
            catch (ApplicationException e)
            {
                ipdu.setPMNG(false);
            }

            if (ipdu.isPMNG())
            {
                // Only for PMNG devices: throws an ApplicationException with message " no ipdu"
                // when no listed IPDU sits on this port. retrieveBasicIpduInformation looks for
                // that text when logging.
                checkListIpdusOnline(listIpdusOutput, ipdu);
            }

            /* parse the listIpdusout data */
            ipduNameTypeMap = parseIpduNameType(listIpdusOutput);

            /* gets the ipdu data */
            list = session.command(getCommand(ipdu, "ver"));
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                // Only rows that start with "IPDU" describe a unit; every other line of the ver
                // reply is ignored.
                if ("IPDU".equals(col[0]))
                {
                    IpduCascadeTO ipduCascade = new IpduCascadeTO();

                    // The unit number is the single character at index 1 of column 1, so a column
                    // such as "#2:" gives 2, and only one-digit numbers can be read.
                    ipduCascade.setIpduNumber(Integer.parseInt(col[1].substring(1, 2)));
                    // Column 4 holds the outlet count. The name and model are then read counting
                    // back from the end of the row, so the middle of the row may vary in length.
                    ipduCascade.setOutlets(Integer.parseInt(col[4]));

                    /* The PM10 does not report the max current */
                    ipduCascade.setCurrentMax(extractMaxCurrent(col));

                    ipduCascade.setSoftwareVer(extractSoftwareVersion(col));

                    // get the ipdu name
                    ipduCascade.setIpduName(col[col.length - 3]);

                    // get the model
                    ipduCascade.setModel(col[col.length - 1].replaceAll("\\.", ""));

                    // Only when pmSummary is supported: the first reply row is scanned for a
                    // "model=value" pair inside ";"-separated fields, and the first match sets the
                    // real model. An ApplicationException here is swallowed so that the version
                    // read carries on.
                    if (ipdu.isPmSummarySupported())
                    {
                        try
                        {
                            pduSummaryOutput = session.command("pmSummary pdu "
                                + ipduCascade.getIpduName());

                            if (null != pduSummaryOutput)
                            {
                                summaryLines:
                                for (String line : pduSummaryOutput.get(0))
                                {
                                    // Fields are split on ";" and then on "="; a field without "="
                                    // yields a one-element array, which fails the model test
                                    // harmlessly.
                                    String[] pduSummaryData = line.split(";");
                                    for (String col2 : pduSummaryData)
                                    {
                                        String[] attribute = col2.split("=");
                                        if (attribute[0].equals("model"))
                                        {
                                            ipduCascade.setRealModel(attribute[1]);
                                            break summaryLines;
                                        }
                                    }
                                }
                                pduSummaryOutput = null;
                            }
                        }
                        catch (ApplicationException e)
                        {
                        }
                    }

                    /* set the ipduType */
                    if (ipduNameTypeMap.containsKey(ipduCascade.getIpduName()))
                    {
                        ipduCascade.setIpduType((String) ipduNameTypeMap.get(ipduCascade
                            .getIpduName()));
                    }
                    else
                    {
                        // Units missing from the listipdus map get the fixed default type string.
                        // This includes every unit on a device that is not PMNG, where the map is
                        // empty.
                        ipduCascade.setIpduType("Cyclades");
                    }

                    // Cascades are added in the order the ver rows arrive. The position-based
                    // readers that follow depend on this order.
                    ipduList.add(ipduCascade);
                }
            }

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve information about the buzzers status.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeBuzzer(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        try
        {
            list = session.command(getCommand(ipdu, "buzzer status"));
            int i = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                // The k-th row starting with "Buzzer" fills the k-th cascade, with the value in
                // column 2. More such rows than cascades would index past the list, and that error
                // is wrapped in ResourceException.
                if ("Buzzer".equals(col[0]))
                {
                    ((IpduCascadeTO) ipduList.get(i++)).setBuzzer(col[2]);
                }
            }

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the syslog status.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeSyslog(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        try
        {
            list = session.command(getCommand(ipdu, "syslog status"));
            int i = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                int totalCol = col.length;
                // The "Syslog" marker is found six columns from the end of the row and the value
                // two columns after it, so leading columns of any width are tolerated. A row
                // shorter than six columns throws and aborts the whole read.
                if ("Syslog".equals(col[totalCol - 6]))
                {
                    ((IpduCascadeTO) ipduList.get(i++)).setSyslog(col[totalCol - 4]);
                }
            }

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the alarm value.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeAlarm(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        try
        {
            int i = 0;
            list = session.command(getCommand(ipdu, "alarm"));
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                int numberOfColumns = col.length;

                // marvell: 7 - pm10: 15
                if (numberOfColumns == 7)
                {
                    // Seven columns are the one-alarm-per-unit layout. The value in column 6 has
                    // its unit suffix cut at the last "A", so "12.5A" gives 12.5.
                    if ("Alarm".equals(col[0]))
                    {
                        ((IpduCascadeTO) ipduList.get(i)).setCurrentAlarm(Double
                            .parseDouble(col[6].substring(0, col[6].lastIndexOf("A"))));
                        // In this layout every alarm row moves on to the next cascade.
                        i++;
                    }
                }
                else
                {
                    if ("Alarm".equals(col[0]))
                    {
                        // In the per-phase layout, column 6 holds the phase letter and column 8
                        // the value. X, Y and Z fill alarms A, B and C of the same cascade.
                        if ("X".equals(col[6]))
                        {
                            ((IpduCascadeTO) ipduList.get(i)).setCurrentAlarmA(Double
                                .parseDouble(col[8].substring(0, col[8].lastIndexOf("A"))));
                        }
                        if ("Y".equals(col[6]))
                        {
                            ((IpduCascadeTO) ipduList.get(i)).setCurrentAlarmB(Double
                                .parseDouble(col[8].substring(0, col[8].lastIndexOf("A"))));
                        }
                        if ("Z".equals(col[6]))
                        {
                            ((IpduCascadeTO) ipduList.get(i)).setCurrentAlarmC(Double
                                .parseDouble(col[8].substring(0, col[8].lastIndexOf("A"))));
                            ((IpduCascadeTO) ipduList.get(i)).setHas3Phases(true);
                            // i advances only on the Z row. A unit that reports only X, or X and
                            // Y, leaves i unchanged, so the next unit's rows write into the same
                            // cascade.
                            i++;
                        }
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the voltage value.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeVoltage(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        // Cascades are looked up by their IPDU number as a string, such as "1", matching column 1
        // once "#" and ":" are removed.
        Map ipduCascadeTOmap = retrieveIpduCascadeTOPorts(ipduList);
        try
        {
            list = session.command(getCommand(ipdu, "voltage"));
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String[] col = (String[]) iterator.next();
                int numberOfColumns = col.length;
                if (numberOfColumns > 0) // Table must not be empty
                {
                    // "#1:" becomes "1" after both removals and then selects that unit's cascade.
                    String pduNumber = col[1];
                    pduNumber = pduNumber.replaceAll("#", "");
                    pduNumber = pduNumber.replaceAll(":", "");
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduCascadeTOmap.get(pduNumber);
                    if (ipduCascadeTO == null)
                    {
                        // Rows whose number matches no known cascade, such as headers or units
                        // missing from the version reply, are skipped.
                        continue;
                    }

                    // A trailing EST marker sets the estimated flag and is dropped from the count,
                    // so the ten-column test and the value index below see the row without it.
                    if (col[numberOfColumns - 1].toUpperCase().contains("EST"))
                    {
                        ipduCascadeTO.setVoltageEst(true);
                        numberOfColumns--;
                    }
                    else
                    {
                        ipduCascadeTO.setVoltageEst(false);
                    }

                    // Ten columns (after any EST) form the line-to-line layout, where columns 5
                    // and 7 name the two phases of the pair.
                    if (numberOfColumns == 10) // 3 phases powerstrip need detection
                    {
                        if ("IPDU".equals(col[0])) // 3 phases powerstrip and is on
                        {
                            if (!"NOT".equalsIgnoreCase(col[4])) // We have a reading or EST
                            {
                                // Every dot is removed from the last column before it is stored as
                                // text, so "230." becomes "230".
                                String voltage = col[numberOfColumns - 1].replace(".", "");
                                if ("X".equals(col[5]) && "Y".equals(col[7]))
                                {
                                    ipduCascadeTO.setVoltageAB(voltage);
                                }
                                if ("Y".equals(col[5]) && "Z".equals(col[7]))
                                {
                                    ipduCascadeTO.setVoltageBC(voltage);
                                }
                                if ("X".equals(col[5]) && "Z".equals(col[7]))
                                {
                                    // Only the X–Z pair, or A–C below, marks the unit as
                                    // three-phase.
                                    ipduCascadeTO.setVoltageAC(voltage);
                                    ipduCascadeTO.setHas3Phases(true);
                                }

                                // voltage reading in A, B, C
                                if ("A".equals(col[5]) && "B".equals(col[7]))
                                {
                                    ipduCascadeTO.setVoltageAB(voltage);
                                }
                                if ("B".equals(col[5]) && "C".equals(col[7]))
                                {
                                    ipduCascadeTO.setVoltageBC(voltage);
                                }
                                if ("A".equals(col[5]) && "C".equals(col[7]))
                                {
                                    ipduCascadeTO.setVoltageAC(voltage);
                                    ipduCascadeTO.setHas3Phases(true);
                                    if (ipduCascadeTO.getVoltageAB() == null && 
                                        ipduCascadeTO.isVoltageEst())
                                    {
                                        // Saving voltageAB
                                        // Use it in case of the display does not show
                                        // the voltage reading from the first outlet.
                                        ipduCascadeTO.setVoltageAB(voltage);
                                    }
                                }
                            }
                        }

                    }
                    else // 1, 2 or 3 powerstrip does not need the detection just get
                    // the position
                    {
                        if ("IPDU".equals(col[0])) // 1-2-3 powerstrip and IPDU is on
                        {
                            if (!"NOT".equalsIgnoreCase(col[4])) // We have a reading or EST
                            {
                                // Any other column count is a single reading taken from the last
                                // column and stored with its dots removed.
                                String voltage = col[numberOfColumns - 1].replace(".", "");
                                ipduCascadeTO.setVoltage(voltage);
                            }
                        }
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the temperature. Uses a StringBuffer in order to regex the
     * pattern. It tries to get the information depending if is celsius, fahrenheit, maximum
     * celsius or maximum fahrenheit, in that order.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeTemperature(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        // Built outside the try block, so a failure building the command is not wrapped by the
        // catch clauses below.
        String cmd = getCommand(ipdu, "temperature");
        try
        {
            list = session.command(cmd);
            int i = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                // Rows beyond the number of cascades are ignored, so trailing lines cannot index
                // past the list.
                if (i < ipduList.size())
                {
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduList.get(i);

                    // Rows carrying a no-sensor phrase are skipped for values, but they still take
                    // part in the index step below.
                    if (hasTemperatureSensor(col))
                    {
                        StringBuffer sb = new StringBuffer();
                        for (int j = 0; j < col.length; j++)
                        {
                            sb.append(col[j]);
                            sb.append(" ");
                        }
                        // Matches an optional sign and a number with one digit after the point.
                        // Successive matches are read as Celsius, Fahrenheit, maximum Celsius and
                        // maximum Fahrenheit, so "25.37 C 77.6 F" gives 25.3 and then 77.6.
                        Pattern p = Pattern.compile("[+-]*(\\d+\\.\\d)");
                        Matcher m = p.matcher(sb.toString());
                        if(!m.find()){
                            // A row that claims a sensor but has no decimal number aborts the
                            // whole read with the temperature read error key.
                            throw new ApplicationException("power.temperature.readError.errorMessage");
                        }else{
                            ipduCascadeTO.setTemperature(Double.parseDouble(m.group()));
                        }
                        // Later values are optional: a row with only one number sets only the
                        // Celsius reading.
                        if (m.find())
                        {
                            ipduCascadeTO.setTemperatureInF(Double.parseDouble(m.group()));
                        }
                        if (m.find())
                        {
                            ipduCascadeTO.setMaximumTemperature(Double.parseDouble(m.group()));
                        }
                        if (m.find())
                        {
                            ipduCascadeTO.setMaximumTemperatureInF(Double.parseDouble(m.group()));
                        }
                        ipduCascadeTO.setHasTemperature(true);
                    }
                    // i moves to the next cascade unless column 1 equals "#" plus the current i
                    // plus ":". With i at 1, a row labelled "#1:" keeps the same cascade for the
                    // next row. Rows with fewer than two columns never advance i.
                    if (col != null && col.length >= 2 && !col[1].equals("#" + i + ":"))
                    {
                        i++;
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the current value for an ipducascade.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeCurrent(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        // Matches a decimal number directly followed by "A", such as "3.25A". The suffix is cut
        // off before parsing.
        Pattern p = Pattern.compile("(\\d+\\.\\d+)A");
        Map ipduCascadeTOmap = retrieveIpduCascadeTOPorts(ipduList);
        try
        {
            list = session.command(getCommand(ipdu, "current"));
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                String lines = joinfields(col);

                int numberOfColumns = col.length;

                // The IPDU number from column 1 selects the cascade before the layout is checked,
                // so every layout below writes to that one object.
                String pduNumber = col[1];
                pduNumber = pduNumber.replaceAll("#", "");
                pduNumber = pduNumber.replaceAll(":", "");

                IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduCascadeTOmap.get(pduNumber);

                // Nine columns form the infeed text layout. The first amp value is the present
                // current, a second one is the maximum, and the infeed letter in the joined text
                // decides which field the first value fills.
                if (numberOfColumns == 9)
                {
                    if ("IPDU".equals(col[0]))
                    {
                        Matcher m = p.matcher(lines);
                        if (m.find())
                        {
                            String currentValue = m.group().substring(0, m.group().lastIndexOf("A"));
                            // The test is ">0", which works because the joined line begins with
                            // "IPDU" and the phrase always comes later.
                            if (lines.indexOf("True RMS current for infeed A") > 0)
                            {
                                ipduCascadeTO.setCurrentA(Double.parseDouble(currentValue));
                            }
                            else
                            {
                                if (lines.indexOf("True RMS current for infeed B") > 0)
                                {
                                    ipduCascadeTO.setCurrentB(Double.parseDouble(currentValue));
                                    ipduCascadeTO.setInfeeds(2);
                                    ipduCascadeTO.setCircuits(2);
                                }
                                else
                                {
                                    // After infeed C, the total is A plus B plus C rounded through
                                    // the "0.0" pattern, so 1.24 + 2.0 + 0.5 = 3.74 is stored as
                                    // 3.7.
                                    if (lines.indexOf("True RMS current for infeed C") > 0)
                                    {
                                        ipduCascadeTO.setCurrentC(Double.parseDouble(currentValue));
                                        ipduCascadeTO.setInfeeds(3);
                                        ipduCascadeTO.setCircuits(3);
                                        double total = ipduCascadeTO.getCurrentA()
                                            + ipduCascadeTO.getCurrentB() + ipduCascadeTO.getCurrentC();

                                        DecimalFormat df = new DecimalFormat("0.0");

                                        ipduCascadeTO.setCurrent(Double.parseDouble(df.format(total)));
                                    }
                                    else
                                    {
                                        // A line that names no infeed is the total current of a
                                        // single-feed unit.
                                        ipduCascadeTO.setCurrent(Double.parseDouble(currentValue));
                                    }
                                }
                            }
                        }
                        // A second amp value on the same line is stored as the maximum current.
                        if (m.find())
                        {
                            String currentValue = m.group().substring(0, m.group().lastIndexOf("A"));
                            ipduCascadeTO.setMaximumCurrent(Double.parseDouble(currentValue));
                        }
                    }
                }

                else if (numberOfColumns == 6)
                {
                    // Six columns form the single-reading layout, with the value in column 5, so
                    // "4.1A" gives 4.1.
                    if ("IPDU".equals(col[0]))
                    {
                        ipduCascadeTO.setCurrent(Double.parseDouble(col[5].substring(0, col[5]
                            .lastIndexOf("A"))));
                    }
                }
                else if (numberOfColumns == 15)
                {
                    if ("IPDU".equals(col[0]))
                    {
                        // Fifteen columns form the per-circuit layout. The label in column 7
                        // selects A, B or C, column 8 is the present value and column 14 the
                        // maximum; the label decides the circuit count.
                        if ("A:".equals(col[7]))
                        {
                            ipduCascadeTO.setCurrentA(Double.parseDouble(col[8].substring(0, col[8]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentA(Double.parseDouble(col[14].substring(
                                0, col[14].lastIndexOf("A"))));
                        }
                        if ("B:".equals(col[7]))
                        {
                            ipduCascadeTO.setCurrentB(Double.parseDouble(col[8].substring(0, col[8]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentB(Double.parseDouble(col[14].substring(
                                0, col[14].lastIndexOf("A"))));

                            ipduCascadeTO.setCircuits(2);
                        }
                        if ("C:".equals(col[7]))
                        {
                            ipduCascadeTO.setCurrentC(Double.parseDouble(col[8].substring(0, col[8]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentC(Double.parseDouble(col[14].substring(
                                0, col[14].lastIndexOf("A"))));

                            ipduCascadeTO.setCircuits(3);
                        }
                    }
                }
                else
                {
                    // Any other count is the per-phase layout, one column to the left of the
                    // fifteen-column one, with labels X:, Y: and Z:. A Z: row also marks the unit
                    // as three-phase.
                    if ("IPDU".equals(col[0]))
                    {
                        String phase = col[6];
                        if ("X:".equals(phase))
                        {
                            ipduCascadeTO.setCurrentA(Double.parseDouble(col[7].substring(0, col[7]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentA(Double.parseDouble(col[13].substring(
                                0, col[13].lastIndexOf("A"))));
                        }
                        if ("Y:".equals(phase))
                        {
                            ipduCascadeTO.setCurrentB(Double.parseDouble(col[7].substring(0, col[7]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentB(Double.parseDouble(col[13].substring(
                                0, col[13].lastIndexOf("A"))));

                            ipduCascadeTO.setCircuits(2);
                        }
                        if ("Z:".equals(phase))
                        {
                            ipduCascadeTO.setCurrentC(Double.parseDouble(col[7].substring(0, col[7]
                                .lastIndexOf("A"))));
                            ipduCascadeTO.setMaximumCurrentC(Double.parseDouble(col[13].substring(
                                0, col[13].lastIndexOf("A"))));
                            ipduCascadeTO.setHas3Phases(true);
                            ipduCascadeTO.setCircuits(3);
                        }
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the power consumption.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadePower(IpduTO ipdu, IpduSession session, List ipduList)
        throws ApplicationException
    {
        List list = new ArrayList();
        int i = 0;
        Map ipduCascadeTOmap = retrieveIpduCascadeTOPorts(ipduList);
        try
        {
            list = session.command(getCommand(ipdu, "power"));
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                int numberOfColumns = col.length;

                String pduNumber = col[1];
                pduNumber = pduNumber.replaceAll("#", "");
                pduNumber = pduNumber.replaceAll(":", "");

                IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduCascadeTOmap.get(pduNumber);

                if ("IPDU".equals(col[0]))
                {
                    if (!"NOT".equalsIgnoreCase(col[4])) // We have a reading or EST
                    {
                        // When column 4 is the word "for", the row is per phase: the label is in
                        // column 6 (X/Y/Z or A/B/C) and watts in column 7.
                        if ("for".equals(col[4])) // 3 powerstrips
                        {
                            if ("X:".equals(col[6]) || "A:".equals(col[6]))
                            {
                                ipduCascadeTO.setPowerWattsX(col[7]);

                                // power in watts and VA estimated
                                if (col[8].toUpperCase().contains("EST"))
                                {
                                    // An EST marker after the watts moves the VA value from column
                                    // 9 to column 10.
                                    ipduCascadeTO.setPowerVAX(col[10]);
                                }
                                else
                                {
                                    ipduCascadeTO.setPowerVAX(col[9]);
                                }
                            }
                            else if ("Y:".equals(col[6]) || "B:".equals(col[6]))
                            {
                                ipduCascadeTO.setPowerWattsY(col[7]);

                                // power in watts and VA estimated
                                if (col[8].toUpperCase().contains("EST"))
                                {
                                    ipduCascadeTO.setPowerVAY(col[10]);
                                }
                                else
                                {
                                    ipduCascadeTO.setPowerVAY(col[9]);
                                }
                            }
                            else if ("Z:".equals(col[6]) || "C:".equals(col[6]))
                            {
                                ipduCascadeTO.setPowerWattsZ(col[7]);

                                // power in watts and VA estimated
                                if (col[8].toUpperCase().contains("EST"))
                                {
                                    ipduCascadeTO.setPowerVAZ(col[10]);
                                }
                                else
                                {
                                    ipduCascadeTO.setPowerVAZ(col[9]);
                                }

                                // Only a Z or C row with "phase" in column 5 marks three phases. A
                                // unit whose current reader found three infeeds is then counted as
                                // one circuit.
                                if ("phase".equals(col[5]))
                                {
                                    ipduCascadeTO.setHas3Phases(true);
                                    if (ipduCascadeTO.getInfeeds() == 3)
                                    {
                                        ipduCascadeTO.setCircuits(1);
                                    }
                                }
                            }

                        }
                        else
                        {
                            // Otherwise the row holds total watts in column 4, followed by VA.
                            ipduCascadeTO.setPowerWatts(col[4]);

                            // Watts are estimated
                            if (col[5].toUpperCase().contains("EST"))
                            {
                                // Estimated watts put a marker in column 5, which moves VA to
                                // column 7.
                                ipduCascadeTO.setPowerWattsEst(true);
                                ipduCascadeTO.setPowerVA(col[7]);

                                // The VA estimate marker is looked for counting from the end: a
                                // nine-column row checks index 8, any other row checks its length
                                // minus two, so eleven columns check index 9.
                                if (numberOfColumns == 9)
                                {
                                    numberOfColumns--;
                                }
                                else
                                {
                                    numberOfColumns -= 2;
                                }

                                if (col[numberOfColumns].toUpperCase().contains("EST"))
                                {
                                    ipduCascadeTO.setPowerVAEst(true);
                                }
                                else
                                {
                                    ipduCascadeTO.setPowerVAEst(false);
                                }
                            }
                            else
                            { // Watts are for sure
                                ipduCascadeTO.setPowerWattsEst(false);
                                ipduCascadeTO.setPowerVA(col[6]);
                                // Same rule without the watts marker: eight columns check index 7,
                                // any other count checks the length minus two.
                                if (numberOfColumns == 8)
                                {
                                    numberOfColumns--;
                                }
                                else
                                {
                                    numberOfColumns -= 2;
                                }

                                if (col[numberOfColumns].toUpperCase().contains("EST"))
                                {
                                    ipduCascadeTO.setPowerVAEst(true);
                                }
                                else
                                {
                                    ipduCascadeTO.setPowerVAEst(false);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Retrieve the current protection.
     * 
     * @param ipdu
     * @param session
     * @param ipduList
     * @throws ApplicationException
     */
    private void retrieveIpduCascadeCurrentProtection(IpduTO ipdu, IpduSession session,
        List ipduList) throws ApplicationException
    {
        List list = new ArrayList();
        try
        {
            list = session.command(getCommand(ipdu, "currentprotection"));
            int i = 0;
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String col[] = (String[]) iterator.next();
                // Only IPDU rows whose column 4 is not "NOT" take a cascade slot. A unit reporting
                // NOT leaves i unchanged, so the next reading fills that slot.
                if ("IPDU".equals(col[0]))
                {
                    // The value in column 5 is stored with every dot removed.
                    if (!"NOT".equalsIgnoreCase(col[4])) // Is on
                    {
                        ((IpduCascadeTO) ipduList.get(i++)).setCurrentProtection(col[5]
                            .replaceAll("\\.", ""));
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Builds the IPDU command string according to its port.
     * 
     * @param ipdu
     *                IPDU object
     * @param option
     *                Value to be sent to IPDU
     * @return String containing command syntax to be sent to IPDU
     */
    protected String getCommand(IpduTO ipdu, String option) throws ApplicationException
    {
        try
        {
            // the way we work with ipdus, the negative number is a virtual
            // port and it must be converted (negated) to work right
            String ipduCmdPort = null;
            // A negative port becomes an "a"-prefixed token, so -2 gives "pmCommand a2 status". A
            // positive port is used as is.
            if (ipdu.getPort() < 0)
            {
                ipduCmdPort = "a" + Math.abs(ipdu.getPort());
            }
            else if (ipdu.getPort() == 0)
            {
                // Port 0 leaves the token empty, which gives "pmCommand  status" with two spaces.
                ipduCmdPort = "";
            }
            else
            {
                ipduCmdPort = String.valueOf(ipdu.getPort());
            }

            Object[] parameters = { ipduCmdPort, option };
            String cmd = cmdSyntax.format(parameters);
            return cmd;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
    }

    /**
     * Builds the IPDU commands for the enabled outlets of the list, at most
     * 10 outlets per command, separated by ";".
     * 
     * @param ipduTO
     *                IPDU object
     * @param outletList
     *                outlets the command applies to
     * @param action
     *                command to be sent to IPDU
     * @param value
     *                Value to be sent to IPDU
     * @return String containing command syntax to be sent to IPDU
     */
    protected String getCommandToOutlets(IpduTO ipduTO, Collection outletList, String action,
        String value) throws ApplicationException
    {
        StringBuffer buffer = new StringBuffer("");
        // Batch size for one command. When it is reached, the collected numbers are flushed as a
        // separate pmCommand.
        int numMaxOutlets = 10;
        int outlets = 0;
        Iterator iterator;
        StringBuffer cmd = new StringBuffer("");

        iterator = outletList.iterator();
        while (iterator.hasNext())
        {
            OutletTO outlet = (OutletTO) iterator.next();
            // Only outlets whose status is exactly "Enable" are included; the others are skipped
            // without notice.
            if(outlet.getStatus().equals("Enable")) {
	            if (outlets > 0)
	            {
	                buffer.append(",");
	            }
	            buffer.append(outlet.getOutletNumber());
	            outlets++;
	 
	            // A full batch is flushed with a trailing ";". Twenty-three enabled outlets give
	            // two ";"-terminated commands of ten outlets and a third of three, all in one
	            // string.
	            if (outlets == numMaxOutlets)
	            {
	            	cmd.append(getCommand(ipduTO, action + " " + buffer.toString() + " " + value)+";");
	                buffer = new StringBuffer("");
	                outlets = 0;
	            }
            }
        }

        // A partial last batch is added without a ";". For outlets 1, 2 and 3 on port 3 with
        // action status and an empty value the result is "pmCommand 3 status 1,2,3 ". With no
        // enabled outlet the result is empty.
        if (outlets > 0 && outlets < numMaxOutlets)
            cmd.append(getCommand(ipduTO, action + " " + buffer.toString() + " " + value));

        return cmd.toString();
    }

    /**
     * 
     * @return
     */
    public IpduSession getSession()
    {
        return session;
    }

    /**
     * @param session
     */
    public void setSession(IpduSession session)
    {
        this.session = session;
    }

    public List setMinimumOnTime(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        List resultList = new ArrayList();
        try
        {
            session.open(ipdu);
            
            // The session is opened before the PMNG check, which contacts the device over SSH only
            // when the IpduTO is not already flagged. On a device that is not PMNG nothing is sent
            // and an empty list is returned.
            if (isPMNG(ipdu, null))
            {
                // The outlet is addressed by its quoted name, not its number, and the value is
                // quoted too, so each goes to pmCommand as one argument.
                String command = "pmCommand minimumon " + quoteArgument(outletTO.getName()) + " "
                    + quoteArgument(outletTO.getMinimumOn());
                resultList = session.command(command);
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }
    
    /**
     * @param ipdu
     * @param ipduCascadeTO
     * @param outletTO
     */
    public List setMinimumOffTime(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        List resultList = new ArrayList();
        try
        {
            session.open(ipdu);
            
            // Same flow as setMinimumOnTime, sending the minimum off value.
            if (isPMNG(ipdu, null))
            {
                String command = "pmCommand minimumoff " + quoteArgument(outletTO.getName()) + " "
                    + quoteArgument(outletTO.getMinimumOff());
                resultList = session.command(command);
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }
    
    /**
     * @param ipdu
     * @param ipduCascadeTO
     * @param outletTO
     */
    public List setSeqInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            session.open(ipdu);
            
            if (isPMNG(ipdu, null))
            {
                // Addresses the outlet as cascade name plus "[number]" followed by the interval,
                // so outlet 3 on unit P1 gives "pmCommand interval P1[3] " plus the interval.
                String command = "pmCommand interval " + ipduCascadeTO.getIpduName() + "["
                    + outletTO.getOutletNumber() + "] " + outletTO.getInterval();

                resultList = session.command(command);
            }
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU setCycleInterval exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected setCycleInterval exception", e);

            throw new ResourceException("Unexpected setCycleInterval exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }

        }
        return resultList;
    }
    
    /**
     * This command will retrieve the cycleinterval information for the given pdu.
     * 
     * @param ipduTO
     * @param ipduCascadeTO
     * @throws ApplicationException
     */
    public void retrieveCycleInterval(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO)
        throws ApplicationException
    {
        try
        {
            // Returns before any session is opened when the device is not PMNG; the finally block
            // still calls close.
            if(!isPMNG(ipduTO, null))
            {
                return;
            }

            session.open(ipduTO);

            String cmd = "pmCommand cycleinterval " + ipduCascadeTO.getIpduName();
            List data = session.command(cmd, false);
            // Only the first reply row is read. The false flag is passed through to
            // IpduSession.command.
            String[] tokens = (String[]) data.get(0);

            // A six-token row carries the value in token 4; any other shape stores an empty
            // string.
            if (tokens.length == 6)
            {
                ipduCascadeTO.setCycleInterval(tokens[4]);
            }
            else
            {
                ipduCascadeTO.setCycleInterval("");
            }

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU setCycleInterval exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected setCycleInterval exception", e);

            throw new ResourceException("Unexpected setCycleInterval exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }

        }
    }
    
    /**
     * This command will retrieve the sequence interval information for the given pdu.
     * 
     * @param ipdu
     * @param ipduCascadeTO
     * @throws ApplicationException
     */
    public void retrieveSequenceInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO)
        throws ApplicationException
    {
        try
        {
            if (!isPMNG(ipdu, null))
            {
                return;
            }

            session.open(ipdu);

            String cmd = "pmCommand seqinterval " + ipduCascadeTO.getIpduName();
            List data = session.command(cmd, false);
            String[] tokens = (String[]) data.get(0);

            if (tokens.length == 6)
            {
                ipduCascadeTO.setSequenceInterval(tokens[4]);
            }
            else
            {
                ipduCascadeTO.setSequenceInterval("");
            }

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU retrieveSequenceInterval exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected retrieveSequenceInterval exception", e);

            throw new ResourceException("Unexpected retrieveSequenceInterval exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * Not implemented. The subclass must implement this method if his power equipment 
     * supports the post power delay.
     * 
     * @param ipdu
     * @param interval
     * @throws ApplicationException
     */
    public List postPowerDelay(IpduTO ipdu, String interval) throws ApplicationException
    {
        // Throws the unchecked UnsupportedOperationException, which callers that catch only
        // ApplicationException will not intercept.
        throw new UnsupportedOperationException("This power device does not support this operation");
    }
    
    /**
     * Set the power on delay for an outlet.
     * 
     * @param ipdu
     * @param ipduCascadeTO
     * @param outletTO
     * @throws ApplicationException
     */
    public List setPostPowerOnDelay(IpduTO ipdu, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        List resultList = new ArrayList();

        try
        {
            session.open(ipdu);
            
            // PMNG only: the outlet name and delay are both quoted and sent as one powerondelay
            // command.
            if (isPMNG(ipdu, null))
            {
                String command = "pmCommand powerondelay " + quoteArgument(outletTO.getName()) + " "
                    + quoteArgument(outletTO.getPostOnDelayTime());

                resultList = session.command(command);
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
        return resultList;
    }
    
    /**
     * Execute a command to verify if the equipment is connected
     * 
     * @param ipdu
     * @return
     */
    public boolean isPMOnline(IpduTO ipdu)
    {

        try
        {

            // The device counts as online when ver returns at least one row. Every failure,
            // including one from open, is logged and reported as false instead of being thrown.
            String command = getCommand(ipdu, "ver");
            session.open(ipdu);
            List resultList = session.command(command);
            return !resultList.isEmpty();
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU Not found", e);
            
            return false;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "IPDU Not found", e);
            
            return false;
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }

    }

    /**
     * Retrieve the ipdu version and total current.
     * 
     * Only this information will be retrieved.
     * 
     * @param ipdu
     * @return
     * @throws ApplicationException
     */
    public Map getIpduVersionAndTotalCurrentInfo(IpduTO ipdu) throws ApplicationException
    {
        Map map = new HashMap();
        try
        {
            List cascadedIpdus = new ArrayList();

            // This method neither opens nor closes the session, so the caller must open it before
            // the call and close it afterwards.
            retrieveIpduCascadeVersion(ipdu, session, cascadedIpdus);
            map.put("cascade", cascadedIpdus);

            // Current is read only when the version step found units, because the current reader
            // looks up cascades by number.
            if (!cascadedIpdus.isEmpty())
            {
                retrieveIpduCascadeCurrent(ipdu, session, cascadedIpdus);
            }
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getIpduVersionAndTotalCurrentInfo exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getIpduVersionAndTotalCurrentInfo exception", e);

            throw new ResourceException("Unexpected getIpduVersionAndTotalCurrentInfo exception", e);
        }
        return map;
    }
    
    /**
     * @param ipduTO
     * @param sshSession
     * @return
     * @throws ApplicationException
     */
    public List executeListIpdus(IpduTO ipduTO, SSHSession sshSession) throws ApplicationException
    {
        List list = new ArrayList();
        List resultList = new ArrayList();

        try
        {
            // A device that is not PMNG returns an empty list without touching the session.
            if(!isPMNG(ipduTO, sshSession))
            {
                return list;
            }

            // With a caller-supplied SSH session the IpduSession reuses it, and the finally block
            // leaves it open for the caller. Without one, a connection is opened here and closed
            // in finally.
            if(sshSession == null)
            {
                session.open(ipduTO);
            }
            else
            {
                session.setSSHSession(sshSession);
            }

            list = session.command("pmCommand listipdus");

            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String[] col = (String[]) iterator.next();
                // skip the header line
                if (!("IPDU".equals(col[0]) && "ID".equals(col[1])))
                {
                    resultList.add(col);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged at WARNING level. Whatever rows were added before it are
            // returned, so an error looks like a short or empty reply.
            logger.log(Level.WARNING, "executeListIpdus error", e.getMessage());
        }
        finally
        {
            if(sshSession == null)
            {
                try
                {
                    session.close();
                } 
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
                }
            }
        }
        return resultList;
    }
    
    /**
     * Ipdu cascade information is retrieved for the ipdu.
     * 
     * @param ipdu
     * @return
     * @throws ApplicationException
     */
    public List getIpduSettings(IpduTO ipdu) throws ApplicationException
    {
        try
        {
            List ipduList = new ArrayList();

            session.open(ipdu);

            // Runs the full cascade read: version first, then alarm, temperature, current, buzzer,
            // protection, syslog and voltage.
            retrieveIpduCascade(ipdu, session, ipduList);

            return ipduList;
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getIpduSettings exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getIpduSettings exception", e);

            throw new ResourceException("Unexpected getIpduSettings exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * Extended ipdu cascade information is retrieved for the ipdu.
     * 
     * @param ipdu
     * @return
     * @throws ApplicationException
     */
    public List getIpduInformationForExtendedData(IpduTO ipdu)
        throws ApplicationException
    {
        try
        {
            List ipduList = new ArrayList();

            session.open(ipdu);

            // Runs the extended read: version, then current, buzzer, protection, temperature,
            // voltage and power.
            retrieveIpduCascadeForExtendedData(ipdu, session, ipduList);

            return ipduList;
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getIpduSettings exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getIpduSettings exception", e);

            throw new ResourceException("Unexpected getIpduSettings exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }

    /**
     * Retrieve the outlet information for the ipdu. 
     * 
     * @param ipdu
     * @return
     * @throws ApplicationException
     */
    public List getOutletInformation(IpduTO ipdu) throws ApplicationException
    {
        try
        {
            session.open(ipdu);

            // Returns one OutletTO per digit-numbered status row, reusing the IPDU's outlet
            // objects by position.
            return retrieveIpduOutletStatus(ipdu, session);
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getOutletInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getOutletInformation exception", e);

            throw new ResourceException("Unexpected getOutletInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * Retrieve the status information for one outlet.
     * 
     * @param ipdu
     * @param outlet
     * @return
     * @throws ApplicationException
     */
    public List getOutletInformation(IpduTO ipdu, OutletTO outlet) throws ApplicationException
    {
        try
        {
            session.open(ipdu);

            List outlets = new ArrayList(1);
            outlets.add(outlet);
            // Requires a non-empty cascade list on the IPDU. The first cascade's name is used for
            // the fallback command below.
            IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipdu.getIpduCascadeList().get(0);

            // Builds a status command for this one outlet on the IPDU's port; a disabled outlet
            // produces an empty command text.
            String cmd = getCommandToOutlets(ipdu, outlets, "status", "");
            List data = session.command(cmd, true);

            // An empty first row triggers a retry that addresses the outlet as name[number] on the
            // first cascade.
            if (((String[]) data.get(0)).length == 0)
            {
                cmd = "pmCommand status " + ipduCascadeTO.getIpduName() + "[" + outlet.getOutletNumber() + "]";
                data = session.command(cmd, true);
            }

            // The reply is parsed into a new OutletTO, so the outlet passed in is not updated. The
            // returned list holds only the new object.
            OutletTO outletStatus = new OutletTO();

            // Unlike the list readers, this row is not reshaped for newer firmware before parsing.
            outletStatus = setOutletList((String[]) data.get(0), outletStatus);

            outlets.set(0, outletStatus);

            return outlets;

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getOutletInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getOutletInformation exception", e);

            throw new ResourceException("Unexpected getOutletInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * Retrieve information about the cascaded ipdus and the status of all the outlets.
     * 
     * @param ipdu
     * @return
     * @throws ApplicationException
     */
    public Map retrieveBasicIpduInformation(IpduTO ipdu) throws ApplicationException
    {
        return retrieveBasicIpduInformation(ipdu, true);
    }
            
    /**
     * Retrieve information about the cascaded ipdus and the status of all the outlets (this
     * depends of the parameter getOutletStatus).
     * 
     * @param ipdu
     * @param getOutletStatus
     * @return
     * @throws ApplicationException
     */
    public Map retrieveBasicIpduInformation(IpduTO ipdu, boolean getOutletStatus) throws ApplicationException
    {
        try
        {
            Map map = new HashMap();
            List cascadedIpdus = new ArrayList();
            session.open(ipdu);
            
            retrieveIpduCascadeVersion(ipdu, session, cascadedIpdus);
            
            map.put("cascade", cascadedIpdus);
            
            // Outlet status is skipped when it is not requested, when no unit was found, or when
            // the first unit reports zero outlets. In those cases the map has no "outlet" key.
            if (!cascadedIpdus.isEmpty() && getOutletStatus)
            {
                IpduCascadeTO retrievedIpdu = (IpduCascadeTO)cascadedIpdus.get(0);
                
                if (retrievedIpdu.getOutlets() != 0)
                {
                    map.put("outlet", retrieveIpduOutletStatus(ipdu, session));
                }
            }
            return map;
            
        }
        catch (ApplicationException e)
        {
            // The " no ipdu" message from checkListIpdusOnline is logged as one line with the port
            // and IP instead of a stack trace.
            if(e.getMessage().toLowerCase().contains(" no ipdu"))
            {
                logger.log(Level.SEVERE, e.getMessage() + " at port " + ipdu.getPort() + " of " + ipdu.getIp());
            }
            else
            {
                logger.log(Level.SEVERE, "IPDU getOutletInformation exception", e);
            }

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getOutletInformation exception", e);

            throw new ResourceException("Unexpected getOutletInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * The necessary information will be retrieved getCurrentInformation Message:
     * minimumon minimumoff
     * 
     * previous Information: outlet Name
     * 
     * @param ipdu
     * @param outletTO
     * @param outlets
     * @return
     * @throws ApplicationException
     */
    public List getCurrentInformation(IpduTO ipdu, OutletTO outletTO, List outlets)
        throws ApplicationException
    {
        try
        {

            // Both spellings of the reply text are accepted.
            String returnMessageOn = "Outlet mininum ON time is";
            String returnMessageOff = "Outlet mininum OFF time is";
            String returnMessageOn2 = "Outlet minimum ON time is";
            String returnMessageOff2 = "Outlet minimum OFF time is";
            String noSupportMessage = outletDoesNotSupportMessage;

            session.open(ipdu);

            // Only the first entry of the outlets list is queried and updated.
            OutletTO tempOutletTO = (OutletTO) outlets.get(0);

            // --- minimumon
            String cmd = "pmCommand minimumon " + ipdu.getName() + "[" + tempOutletTO.getOutletNumber() + "]";
            // The outlet is addressed as the IPDU name plus "[number]", without quoting.
            List data = session.command(cmd, false);
            String[] tokens = (String[]) data.get(0);
            String line = joinfields(tokens);
            
            if (noSupportMessage.indexOf(line) <= 0)
            {
                if (line.indexOf(returnMessageOn) > 0)
                {
                    // Token 6 holds the time as H:M:S and is converted to total seconds, so
                    // "0:01:30." gives 90.
                    tempOutletTO.setMinimumOn(calculateMinimumCurrentTime(tokens[6]));
                }
                else if (line.indexOf(returnMessageOn2) > 0)
                {
                    tempOutletTO.setMinimumOn(calculateMinimumCurrentTime(tokens[6]));
                }
            }

            // --- minimumoff
            cmd = "pmCommand minimumoff " + ipdu.getName() + "[" + tempOutletTO.getOutletNumber() + "]";
            data = session.command(cmd, false);
            tokens = (String[]) data.get(0);
            line = joinfields(tokens);
            
            if (noSupportMessage.indexOf(line) <= 0)
            {
                if (line.indexOf(returnMessageOff) > 0)
                {
                    tempOutletTO.setMinimumOff(calculateMinimumCurrentTime(tokens[6]));
                }
                else if (line.indexOf(returnMessageOff2) > 0)
                {
                    tempOutletTO.setMinimumOff(calculateMinimumCurrentTime(tokens[6]));
                }
            }

            // just one is needed, as well as the outlet name
            outlets.set(0, tempOutletTO);

            return outlets;
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getCurrentInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getCurrentInformation exception", e);

            throw new ResourceException("Unexpected getCurrentInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * The necessary information will be retrieved wakeup Message:
     * wake up status
     * 
     * @param ipdu
     * @param outlet
     * @param outlets
     * @return
     * @throws ApplicationException
     */
    public List getWakeInformation(IpduTO ipdu, OutletTO outlet, List outlets)
        throws ApplicationException
    {
        try
        {
            String returnMessage = "The wake up status is";
            String noSupportMessage = outletDoesNotSupportMessage;
            session.open(ipdu);
            OutletTO tempOutletTO = (OutletTO) outlets.get(0);

            // --- wakeup
            String cmd = getCommand(ipdu, " wakeup " + tempOutletTO.getOutletNumber());
            List data = session.command(cmd, false);
            String line = joinfields((String[]) data.get(0));

            // The reply is parsed only when the no-support phrase is absent or sits at the very
            // start of the line.
            if(line.indexOf(noSupportMessage) <= 0)
            {
                if (line.indexOf(returnMessage) > 0)
                {
                    // Token 6 holds the state, stored with its dots removed, so "ON." gives "ON".
                    String status = ((String[]) data.get(0))[6];
                    tempOutletTO.setWakeupState(status.replaceAll("\\.", ""));
                }
            }

            outlets.set(0, tempOutletTO);

            return outlets;

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getWakeInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getWakeInformation exception", e);

            throw new ResourceException("Unexpected getWakeInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }
    
    /**
     * The necessary information will be retrieved powerondelay Message:
     * outlet power on interval
     * 
     * @param ipdu
     * @param outlet
     * @param outlets
     * @return
     * @throws ApplicationException
     */
    public List getPostOnDelayInformation(IpduTO ipdu, OutletTO outlet, List outlets)
        throws ApplicationException
    {
        try
        {
            String returnMessage = "Outlet power on interval is";
            String noSupportMessage = outletDoesNotSupportMessage;
            session.open(ipdu);
            OutletTO tempOutletTO = (OutletTO) outlets.get(0);

            // --- powerondelay
            String cmd = getCommand(ipdu, " powerondelay " + tempOutletTO.getOutletNumber());
            List data = session.command(cmd, false);
            String line = joinfields((String[]) data.get(0));
            
            if(line.indexOf(noSupportMessage) <= 0)
            {
                if (line.indexOf(returnMessage) > 0)
                {
                    String status = ((String[]) data.get(0))[6];
                    // The value is cut at its first dot and reparsed as an integer, so "5.0" gives
                    // "5". A token without a dot throws, and the error is wrapped.
                    status = status.substring(0, status.indexOf("."));
                    tempOutletTO.setPostOnDelayTime("" + Integer.parseInt(status));
                }
            }

            outlets.set(0, tempOutletTO);

            return outlets;

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getWakeInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getWakeInformation exception", e);

            throw new ResourceException("Unexpected getWakeInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }

    /**
     * Retrieve the infeed information.
     * 
     * @param ipduTO
     * @param ipduNumber
     * @return
     * @throws ApplicationException
     */
    public Map retrieveInputFeedInformation(IpduTO ipduTO, int ipduNumber)
        throws ApplicationException
    {
        Map map = new HashMap();
        try
        {
            session.open(ipduTO);
            String inputFeedMessage = "True RMS current for .";
            String inputFeedMessage2 = "True RMS current:";
            String inputFeedMessage3 = "True RMS current for infeed ";

            // The cast requires the cascade list to be an ArrayList.
            List ipduCascadesList = (ArrayList) ipduTO.getIpduCascadeList();

            List data = new ArrayList();

            for (int j = 0; j < ipduCascadesList.size(); j++)
            {
                IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) ipduCascadesList.get(j);
                // Only the cascade whose number equals ipduNumber is queried.
                if (ipduNumber == ipduCascadeTO.getIpduNumber())
                {
                    String cmd = "pmCommand current  " + ipduCascadeTO.getIpduName();
                    String cmd1 = "pmCommand current display  " + ipduCascadeTO.getIpduName();

                    // On a device that is not PMNG nothing is sent and data stays empty, so the
                    // map comes back empty.
                    if (isPMNG(ipduTO, null))
                    {
                        try
                        {
                            // If the plain current command fails, the display variant is tried; a
                            // failure there propagates.
                            data = session.command(cmd, false);
                        }
                        catch (Exception e)
                        {
                            data = session.command(cmd1, false);
                        }
                    }

                    for (int i = 0; i < data.size(); i++)
                    {
                        String line = joinfields((String[]) data.get(i));
                        // Each line that contains one of the three phrases after its first
                        // character becomes an InputFeedTO, keyed by cascade name plus "[feed]". A
                        // later line with the same key replaces the earlier one.
                        if (line.indexOf(inputFeedMessage) > 0)
                        {
                            InputFeedTO inputFeedTO = new InputFeedTO();
                            inputFeedTO.parseLine(line);
                            // For the first two phrases the feed letter comes from the unit
                            // number: character code 64 plus the number, so unit 1 gives "A" and a
                            // key such as P1[A].
                            inputFeedTO.setInputFeedName("" + (char) (64 + ipduNumber));
                            map.put(
                                ipduCascadeTO.getIpduName() + "[" + inputFeedTO.getInputFeedName()
                                    + "]", inputFeedTO);
                        }
                        else if (line.indexOf(inputFeedMessage2) > 0)
                        {
                            InputFeedTO inputFeedTO = new InputFeedTO();
                            inputFeedTO.parseLine(line);
                            inputFeedTO.setInputFeedName("" + (char) (64 + ipduNumber));
                            map.put(
                                ipduCascadeTO.getIpduName() + "[" + inputFeedTO.getInputFeedName()
                                    + "]", inputFeedTO);
                        }
                        else if (line.indexOf(inputFeedMessage3) > 0)
                        {
                            // For the infeed phrase, the feed name set by parseLine is kept and
                            // used in the key.
                            InputFeedTO inputFeedTO = new InputFeedTO();
                            inputFeedTO.parseLine(line);
                            map.put(
                                ipduCascadeTO.getIpduName() + "[" + inputFeedTO.getInputFeedName()
                                    + "]", inputFeedTO);
                        }
                    }
                }
            }

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU getInputFeedInformation exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected getInputFeedInformation exception", e);

            throw new ResourceException("Unexpected getInputFeedInformation exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
        return map;
    }
    
    /**
     * Retrieve the minimum on time for an outlet socket.
     * 
     * @param ipduTO
     * @param ipduCascadeTO
     * @param socketId
     * @return
     * @throws ApplicationException
     */
    public OutletTO retrieveMinimuOn(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, String socketId)
        throws ApplicationException
    {
        OutletTO outletTO = new OutletTO();
        try
        {
            // The PMNG check runs before the session opens, so a device that is not PMNG gets an
            // empty OutletTO and no command is sent.
            if (isPMNG(ipduTO, null))
            {
                session.open(ipduTO);
                // The whole name[socket] selector is quoted as one argument.
                String cmd = "pmCommand minimumon "
                    + quoteArgument(ipduCascadeTO.getIpduName() + "[" + socketId + "]");

                List data = session.command(cmd, false);
                String[] tokens = (String[]) data.get(0);
                String line = joinfields(tokens);

                if (line.indexOf(outletDoesNotSupportMessage) <= 0)
                {
                    // A seven-token row carries the value in token 6. Other shapes store an empty
                    // string.
                    if (tokens.length == 7)
                    {
                        // Dots are replaced by spaces rather than removed, so "0:00:05." becomes
                        // "0:00:05 " with a trailing space.
                        outletTO.setMinimumOn(tokens[6].replace('.', ' '));
                    }
                    else
                    {
                        outletTO.setMinimumOn("");
                    }
                }
            }

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU retrieveMinimuOn exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected retrieveMinimuOn exception", e);

            throw new ResourceException("Unexpected retrieveMinimuOn exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }

        }
        return outletTO;
    }
    
    /**
     * Retrieve the minimum off time for an outlet socket.
     * 
     * @param ipduTO
     * @param ipduCascadeTO
     * @param socketId
     * @return
     * @throws ApplicationException
     */
    public OutletTO retrieveMinimuOff(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, String socketId)
        throws ApplicationException
    {
        OutletTO outletTO = new OutletTO();
        try
        {
            if (isPMNG(ipduTO, null))
            {
                session.open(ipduTO);
                String cmd = "pmCommand minimumoff "
                    + quoteArgument(ipduCascadeTO.getIpduName() + "[" + socketId + "]");

                List data = session.command(cmd, false);
                String[] tokens = (String[]) data.get(0);
                String line = joinfields(tokens);
                if (line.indexOf(outletDoesNotSupportMessage) <= 0)
                {
                    if (tokens.length == 7)
                    {
                        outletTO.setMinimumOff(tokens[6].replace('.', ' '));
                    }
                    else
                    {
                        outletTO.setMinimumOff("");
                    }
                }
            }
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU retrieveMinimuOff exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected retrieveMinimuOff exception", e);

            throw new ResourceException("Unexpected retrieveMinimuOff exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
        
        return outletTO;
    }
    
    /**
     * @param ipduTO
     * @param ipduCascadeTO
     * @param outletTO
     * @throws ApplicationException
     */
    public void setWakeUpState(IpduTO ipduTO, IpduCascadeTO ipduCascadeTO, OutletTO outletTO)
        throws ApplicationException
    {
        try
        {
            // Nothing is sent and no session is opened when the device is not PMNG.
            if (isPMNG(ipduTO, null))
            {
                session.open(ipduTO);
                // The outlet name and the wake-up state are each quoted as single arguments.
                String cmd = "pmCommand wakeup " + quoteArgument(outletTO.getName()) + " "
                    + quoteArgument(outletTO.getWakeupState());
                session.command(cmd, false);
            }
        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "IPDU retrieveMinimuOff exception", e);

            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected retrieveMinimuOff exception", e);

            throw new ResourceException("Unexpected retrieveMinimuOff exception", e);
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
            }
        }
    }

    /**
     * Checks if the customer has temperature sensors installed.
     * 
     * @param col
     *                Data row returned by the Power Meter with the temperature information and any
     *                other desired information. This array is going to be joined in a
     *                StringBuffer and will be checked if the temperature sensors was not found.
     * @return true if there is some temperature sensor; otherwise will return false.
     */
    private boolean hasTemperatureSensor(String[] col)
    {
        StringBuffer sb = new StringBuffer();
        boolean result = true;

        for (int i = 0; i < col.length; i++)
        {
            sb.append(col[i]);
            sb.append(" ");
        }

        // The "does not have" phrase counts only after the start of the text, while "No
        // temperature sensor detected" counts anywhere. Rows with neither phrase are treated as
        // having a sensor.
        if (sb.toString().indexOf("does not have temperature sensor") > 0)
        {
            result = false;
        }
        else if (sb.toString().indexOf("No temperature sensor detected") >= 0)
        {
            result = false;
        }

        return result;
    }

    /**
     * Extract the software version from the array. The word "sw ver" must be
     * present within this array.
     * 
     * @param col
     *                Data row returned by the Power Meter with the software
     *                version present
     * @return The SW version followed by "V". If the word 'v' in uppercase is
     *         not find, will return the version followed by the letter.
     */
    private String extractSoftwareVersion(String[] col)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < col.length; i++)
        {
            // Finds the first token equal to "SW", ignoring case.
            if (!col[i].equalsIgnoreCase("SW"))
                continue;
            // If the next token is "V", the version is the token after it, otherwise the next
            // token itself, so "SW V 1.2" and "SW 1.2" both give "1.2". With no SW token the
            // result is empty.
            if (col[i + 1].equalsIgnoreCase("V"))
            {
                sb.append(col[i + 2]);
            }
            else
            {
                sb.append(col[i + 1]);
            }
            break;
        }
        return sb.toString();
    }

    /**
     * Extract the maximum current, the value before "AMPs"; 0 if it is not reported.
     * 
     * @param col
     * @return
     */
    private int extractMaxCurrent(String[] col)
    {
        int ampIndex = 0;
        int result = 0;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < col.length; i++)
        {
            sb.append(col[i]);
            sb.append(" ");
        }

        // The joined text must contain "AMPs" after its first character. Otherwise 0 is returned.
        if (sb.toString().indexOf("AMPs") > 0)
        {
            // Scans backward for the last "AMPs" token and then parses the token just before it,
            // so "... 16 AMPs ..." gives 16.
            for (int i = col.length; i >= 0; i--)
            {
                if("AMPs".equals(col[i - 1]))
                {
                    ampIndex = i - 1;
                    break;
                }
            }

            ampIndex -= 1;
            result = Integer.parseInt(col[ampIndex]);
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * Parse the list of outputs from Listipdus command
     *  
     * @param listIpdusOutput
     *          Should be the direct unformated output from listipdus command
     * @return
     *          A Map with a key = ipduName, value = ipduType
     */
    private Map parseIpduNameType(List listIpdusOutput)
    {
        Map resultMap = new HashMap();
        for (Iterator iterator = listIpdusOutput.iterator(); iterator.hasNext();)
        {
            String[] col = (String[]) iterator.next();
            // Header rows and "[Error]" rows are skipped.
            if ("IPDU".equals(col[0]) && "ID".equals(col[1])
                || "[Error]".equals(col[0]))
            {
                continue;
            }

            // Column 0 is the name key and column 2 the type. A repeated name keeps the last type.
            resultMap.put(col[0], col[2]);
        }

        return resultMap;
    }
    
    /**
     * Check if the ipdu on the port is listed as online.
     * 
     * @param listIpdusOutput
     * @param ipdu
     * @throws ApplicationException
     */
    private void checkListIpdusOnline(List listIpdusOutput, IpduTO ipdu)
        throws ApplicationException
    {
        boolean isOnline = false;
        
        for (Iterator iterator = listIpdusOutput.iterator(); iterator.hasNext();)
        {
            String[] col = (String[]) iterator.next();
            if ("IPDU".equals(col[0]) && "ID".equals(col[1])
                || "[Error]".equals(col[0]))
            {
                continue;
            }

            // Column 1 is the tty name of the listed unit.
            String tty = col[1];

            // A positive port p matches names starting with "ttyS" plus p plus "-". Port 3 matches
            // "ttyS3-1" but not "ttyS31-1", thanks to the dash.
            if(ipdu.getPort() > 0 && tty.startsWith("ttyS" + ipdu.getPort() + "-"))
            {
                isOnline = true;
                break;
            }
            else if(ipdu.getPort() < 0 && tty.startsWith("ttyA" + Math.abs(ipdu.getPort()) + "-"))
            {
                isOnline = true;
                break;
            }
        }

        // Port 0 can never match, so it always ends in this exception.
        if(!isOnline)
        {
            throw new ApplicationException(" no ipdu");
        }
    }

    /**
     * Join a string list in just one String
     * 
     * @param data
     *                A string list and each field will be separated by white
     *                space
     * @return A String containing all the fields of the input data
     */
    private String joinfields(List data)
    {
        StringBuffer sbuffer = new StringBuffer();

        for (int i = 0; i < data.size(); i++)
        {
            // Elements are appended through their string form, each followed by a space.
            sbuffer.append(data.get(i));
            sbuffer.append(" ");
        }
        return sbuffer.toString();
    }

    /**
     * Calculated the time in the format H:M:S and return the number of seconds.
     * "H:M:S" to S (seconds)
     * 
     * @param time
     *                A time in H:M:S format
     * @return the number of seconds
     */
    private String calculateMinimumCurrentTime(String time)
    {
        String seconds = "";
        // Expects three colon-separated parts. Fewer parts throw NoSuchElementException, which
        // callers wrap in ResourceException.
        StringTokenizer tokens = new StringTokenizer(time, ":");

        // hours
        seconds = tokens.nextToken();
        int result = Integer.parseInt(seconds) * 60 * 60;

        // minutes
        seconds = tokens.nextToken();
        result += Integer.parseInt(seconds) * 60;
        System.out.println(result);

        // seconds
        seconds = tokens.nextToken();
        // One trailing dot on the seconds is dropped, so "30." parses as 30.
        if (seconds.lastIndexOf(".") == seconds.length() - 1)
        {
            seconds = seconds.substring(0, seconds.length() - 1);
        }
        result += Integer.parseInt(seconds);

        return "" + result;
    }

    /**
     * Join a string array in just one String
     * 
     * @param dataElements
     *                A string array and each field will be separated by white
     *                space
     * @return A String containing all the fields of the input data
     */
    private String joinfields(String[] dataElements)
    {
        StringBuffer sbuffer = new StringBuffer();

        for (int j = 0; j < dataElements.length; j++)
        {
            // Each field is followed by a space, so the result ends with one. The indexOf tests
            // elsewhere that use ">0" rely on a phrase never starting at position 0.
            sbuffer.append(dataElements[j]);
            sbuffer.append(" ");
        }
        return sbuffer.toString();
    }

    /**
     * Quotes a value so that the device shell passes it to pmCommand as a
     * single literal argument.
     * 
     * @param value
     *                the argument value
     * @return the value enclosed in single quotes
     */
    private String quoteArgument(String value)
    {
        // Each embedded single quote is replaced by quote, backslash, quote, quote, which ends the
        // quoted span, adds an escaped quote and reopens the span, so "it's" becomes 'it'\''s'. A
        // null value is sent as the quoted text "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Set the sequence interval for the pdu.
     * 
     * @param ipdu
     * @param ipduCascadeTO
     * @throws ApplicationException
     */
    public void setSeqInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO)
        throws ApplicationException
    {
        try
        {
            // PMNG only; the session is opened after the check, but finally closes it in both
            // cases.
            if (isPMNG(ipdu, null))
            {
                session.open(ipdu);
                // The unit name and the sequence interval are both quoted.
                String cmd = "pmCommand seqinterval " + quoteArgument(ipduCascadeTO.getIpduName()) + " "
                    + quoteArgument(ipduCascadeTO.getSequenceInterval());
                session.command(cmd, false);
            }
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
    }
    
    /**
     * Set the cycle interval for the pdu.
     * 
     * @param ipdu
     * @param ipduCascadeTO
     * @throws ApplicationException
     */
    public void setCycleInterval(IpduTO ipdu, IpduCascadeTO ipduCascadeTO)
        throws ApplicationException
    {
        try
        {
            // Returns before any session is opened when the device is not PMNG; finally still
            // calls close.
            if(!isPMNG(ipdu, null))
            {
                return;
            }

            session.open(ipdu);

            String cmd = "pmCommand cycleinterval " + quoteArgument(ipduCascadeTO.getIpduName()) + " "
                + quoteArgument(ipduCascadeTO.getCycleInterval());
            session.command(cmd, false);

        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
    }
    
    /**
     * Return a map for each IpduCascadeTO in the ipduList.
     * 
     * key = the ipdunumber and the value an IpduCascadeTO.
     * 
     * @param list
     * @return
     */
    private Map retrieveIpduCascadeTOPorts(List list)
    {
        Map map = new HashMap();
        for (int i = 0; i < list.size(); i++)
        {
            IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) list.get(i);
            // Keys are decimal strings of the IPDU number, so 2 gives "2", matching row labels
            // such as "#2:" once the symbols are removed. Units with the same number keep the last
            // cascade.
            map.put("" + ipduCascadeTO.getIpduNumber(), ipduCascadeTO);
        }
        return map;
    }
    
    /**
     * Retrieve version and total load from the equipment.
     * 
     * @param ipdu
     * @throws ApplicationException 
     */
    public void retriveIpdUVersionAndTotalLoad(IpduTO ipdu) throws ApplicationException 
    {
        try
        {
            List ipduList = new ArrayList();
        
            session.open(ipdu);
            
            retrieveIpduCascadeVersion(ipdu, session, ipduList);
            
            // Don´t get the current
            // if cascade list is empty.
            if (ipduList.isEmpty())
            {
                // When no unit is found, the IpduTO keeps its previous cascade list.
                return;
            }
            // Current is read before the list is stored, so the IpduTO receives cascades that
            // already carry their totals.
            retrieveIpduCascadeCurrent(ipdu, session, ipduList);
            
            // Include in IpduTO the cascade list with theirs total loads.
            ipdu.setIpduCascadeList(ipduList);
        }
        catch (ApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResourceException(e);
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Waits for the device detection.
     * 
     * @param ipduTO the IpduTO object that contains the information to open the SSH
     *                  connection, including the IP, port and credentials 
     * @param timeout time to wait the command to execute
     * @return a map with the first column of each returned line as key and the line as value
     * 
     */
    public Map waitDetection(IpduTO ipduTO, int timeout) throws ApplicationException
    {
        List list = new ArrayList();
        Map resultMap = new HashMap();

        try
        {
           session.open(ipduTO);
         
           // The timeout is sent as a command argument; how the device interprets it is up to the
           // device command.
           list = session.command("pmCommand waitdetection " + timeout);
           for (Iterator iterator = list.iterator(); iterator.hasNext();)
           {
               String col[] = (String[]) iterator.next();
               // Each row is keyed by its first column, so rows that share a first column keep
               // only the last.
               resultMap.put(col[0], col);
           }
          
       }
       catch (Exception e)
       {
           // Every exception, ApplicationException included, is wrapped in ResourceException here.
           throw new ResourceException(e);
       }
       finally
       {
           try
           {
               session.close();
           }
           catch (Exception e)
           {
               logger.log(Level.SEVERE, "Unable to close the ipdu session", e);
           }
       }
       return resultMap;
       
    }
    
    /**
     * Gets if the power equipment is PMNG.
     * 
     * @return <code>true</code> if is PMNG.
     */
    private boolean isPMNG(IpduTO ipdu, SSHSession sshSession)
    {
        // Starts at true, so an IPDU already flagged PMNG returns true without contacting the
        // device. If the probe throws ResourceException, the result stays true and the flag is not
        // changed.
        boolean hasPMDConf = true;
        if(!ipdu.isPMNG())
        {
            SSHUtils sshUtils = null;
            try
            {
                if (sshSession == null)
                {
                    // Without a caller session, a new SSH connection is made from the IPDU's IP
                    // and controller map and is closed in finally.
                    sshUtils = new SSHUtils(ipdu.getIp(), ipdu.getControllerMap());
                } 
                else 
                {
                    sshUtils = new SSHUtils(sshSession);
                }

                // the PMNG is detected by the presence of /etc/pmd.conf
                sshUtils.sendCommand("ls -l /etc/pmd.conf");
                // An exit code of 0 from listing the file means PMNG. The result is stored on the
                // IpduTO, so later calls skip the SSH probe while the flag is true.
                hasPMDConf = (sshUtils.getExecResponse().getCode() == 0);
                ipdu.setPMNG(hasPMDConf);
            }
            catch(ResourceException e) 
            {
            }
            finally
            {
                // Only a connection created here is disconnected; a session supplied by the caller
                // stays open.
                if (sshSession == null && sshUtils != null)
                {
                    sshUtils.disconnect();
                }
            }
        }

        return hasPMDConf;
    }
}
