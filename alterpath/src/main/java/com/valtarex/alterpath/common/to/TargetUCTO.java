/*
 * TargetTO subclass that adds only two constructors.
 */
package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.common.to.base.TargetTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.util.logging.Logger;

public class TargetUCTO extends TargetTO
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * Constructor
     */
    public TargetUCTO()
    {
    }

    /**
     * Constructor
     */
    public TargetUCTO(String classification, String name, String status)
    {
        // Forwards classification, name and status unchanged to TargetTO's constructor. The no-arg
        // constructor relies on TargetTO's default one.
        super(classification, name, status);
    }
}
