/*
 * Transfer object for a connection that extends ConnectionTO with an alias, target data, status
 * codes, a port profile and port and IPDU flags. Identity is by id, because equals compares only
 * getId(). clone makes a deep copy by writing the object through Java serialization and reading it
 * back.
 */
package com.valtarex.alterpath.common.to;

import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.ConnectionTO;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ConnectionUCTO extends ConnectionTO
{
	private static final long serialVersionUID = 1955057077640991450L;
    private static Logger logger = Logger.getLogger(Utils.getClassName());

    public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTargetType()
    {
        return targetType;
    }

    public void setTargetType(String targetType)
    {
        this.targetType = targetType;
    }

    private String alias;
    /**
     * Starts as an empty list, so getConnectionList returns non-null unless setConnectionList
     * stores a null. The List is raw, so its element type is unchecked.
     */
    private List connectionList = new ArrayList();
    private Map targetMap;
    /**
     * Defaults to an empty TargetUCTO rather than null, whereas targetMap and profile start as
     * null.
     */
    private TargetUCTO target = new TargetUCTO();
    private String targetType;
    /**
     * operationalStatus and powerStatus are plain int codes that default to 0; their meaning is
     * set by callers.
     */
    private int operationalStatus;
    private int powerStatus;
    private ProfileUCTO profile;
    private boolean portEnabled;
    private boolean ipduDetected;

    /**
     * Package-private and has no accessors in this class. As a non-transient field, it is part of
     * what clone serializes.
     */
    AlertTO alertTo;

    /**
     * @return Returns the connectionList.
     */
    public List getConnectionList()
    {
        return connectionList;
    }

    /**
     * @param connectionList The connectionList to set.
     */
    public void setConnectionList(List connectionList)
    {
        this.connectionList = connectionList;
    }

    public TargetUCTO getTarget()
    {
        return target;
    }

    public void setTarget(TargetUCTO target)
    {
        this.target = target;
    }

    /**
     * @return Returns the targetMap.
     */
    public Map getTargetMap() {
        return targetMap;
    }
    /**
     * @param targetMap The targetMap to set.
     */
    public void setTargetMap(Map targetMap) {
        this.targetMap = targetMap;
    }

    /**
     * @param operationalStatus The operationalStatus to set.
     */
    public void setOperationalStatus(int operationalStatus)
    {
        this.operationalStatus = operationalStatus;
    }

    /**
     * @return Returns the operationalStatus.
     */
    public int getOperationalStatus()
    {
        return operationalStatus;
    }

    /**
     * @param powerStatus The powerStatus to set.
     */
    public void setPowerStatus(int powerStatus)
    {
        this.powerStatus = powerStatus;
    }

    /**
     * @return Returns the powerStatus.
     */
    public int getPowerStatus()
    {
        return powerStatus;
    }

    public ProfileUCTO getProfile()
    {
        return profile;
    }

    public void setProfile(ProfileUCTO profile)
    {
        this.profile = profile;
    }

    /**
     * @return Returns the portEnabled.
     */
    public boolean getPortEnabled() {
        return portEnabled;
    }

    /**
     * @param portEnabled The portEnabled to set.
     */
    public void setPortEnabled(boolean portEnabled) {
        this.portEnabled = portEnabled;
    }


    /**
     * Makes a deep copy through serialization. Every object reachable from this one must be
     * serializable, including list and map contents, target, profile and alertTo.
     */
    public Object clone(){
        Object deepCopy = null;
        try{
	    //serialize and pass the object
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            ObjectOutputStream oos=new ObjectOutputStream(baos);
	    oos.writeObject(this);
	    ByteArrayInputStream bais=
		new ByteArrayInputStream(baos.toByteArray());
	    ObjectInputStream ois=new ObjectInputStream(bais);
	    // The copy is a new object graph, so changing its connectionList or target leaves this
	    // instance untouched.
	    deepCopy = ois.readObject();
	}catch(Exception e){
	    e.printStackTrace();
	}
	// Returns null when any step fails, for example when connectionList holds a non-serializable
	// element; the stack trace is printed first. Callers must check for null before casting.
	return deepCopy;
    }
    
	public boolean equals(Object obj)
    {
    	// instanceof also admits subclasses, so a subclass instance with the same id compares
    	// equal.
    	if((obj != null) && 
           (obj instanceof ConnectionUCTO)) 
        {
			// Equality depends on the id alone. getId() must be non-null on this instance, or this
			// call throws NullPointerException.
			return getId().equals(((ConnectionUCTO) obj).getId());
        }
        else
        {
            return false;
        }
    }
    
    public boolean isIpduDetected()
	{
		return ipduDetected;
	}
	
	public void setIpduDetected(boolean ipduDetected)
	{
		this.ipduDetected = ipduDetected;
	}

}
