/*
 * Mutable holder for serial-port profile settings: line parameters (speed, data bits, stop bits,
 * parity, flow, DCD), protocol, authentication, buffering, syslog, session, user, PPP and polling
 * options. Every accessor stores or returns its field with no checks or conversion. Several
 * numeric-looking settings, such as the host discovery timeout and the poll rate, are held as
 * strings. clone builds a new instance from the no-arg constructor and copies each field declared
 * here. Six string fields are duplicated with new String, and the rest are shared by reference.
 */
package com.valtarex.alterpath.common.to;

public class ProfileUCTO extends AbstractTransferObject
{
    /**
     * Line settings are plain ints with no range check; each setter stores its argument as given.
     */
    private int baudSpeed;
    private int datasize;
    private int stopbits;
    private String parity;
    private String flow;
    /**
     * The DCD setting is held as an int, and its allowed values are left to the caller.
     */
    private int dcd;
    private String protocol;
    private String breakSequence;
    private String authType;
    /**
     * dls and localBufferModeEnable are booleans read through get-prefixed getters (getDls,
     * getLocalBufferModeEnable), not is-prefixed ones.
     */
    private boolean dls;
    private boolean localBufferModeEnable;
    private String dataBufferMode;
    /**
     * fileSize and syslogBuffering are longs, while syslogSession is an int.
     */
    private long fileSize;
    private long syslogBuffering;
    private int syslogSession;
    private int alarm;
    
    private String termType;
    private String ems;
    private String xmlMonitor;
    private String hostDiscovery;
    /**
     * Held as a String like the other host-probe settings, so any numeric parsing happens in the
     * caller.
     */
    private String hostDiscoveryTimeout;
    private String hostProbe;
    private String hostAnswer;
    /**
     * The underscore-named fields below are reached through camel-case accessors such as
     * getMultipleSessions and setSniffMode.
     */
    private String multiple_sessions;
    private String sniff_mode;
    private String admin_users;
    private String escape_char;
    private String multiuser_notif;
    private String users;
    /**
     * A long, unlike the string-valued settings around it. This class fixes no unit for it.
     */
    private long sessionTimeout;
    private String linefeedOption;
    private String initChat;
    private String autoPpp;
    private String pppOpt;
    private String pollrate;

	public void setMultipleSessions(String val) {
		multiple_sessions = val;
    }

    public String getMultipleSessions() {
		return multiple_sessions;
    }

	public void setSniffMode(String val) {
		sniff_mode = val;
	}

	public String getSniffMode() {
		return sniff_mode;
	}

	/**
	 * Stores admin_users. The matching getter is named getAdminUser, without the final s.
	 */
	public void setAdminUsers(String users) {
		admin_users = users;
    }

    public String getAdminUser() {
		return admin_users;
    }

	public void setEscapeChar(String val) {
		escape_char = val;
    }

    public String getEscapeChar() {
		return escape_char;
    }

	public void setMultiuserNotif(String val) {
		multiuser_notif = val;
    }

    public String getMultiuserNotif() {
		return multiuser_notif;
	}


    public void setBaudSpeed(int speed)
    {
        this.baudSpeed = speed;
    }
    public int getBaudSpeed()
    {
        return baudSpeed;
    }
    public void setDatasize(int dataBits)
    {
        this.datasize = dataBits;
    }
    public int getDatasize()
    {
        return datasize;
    }
    public void setStopbits(int stopbitsValue)
    {
        this.stopbits = stopbitsValue;
    }
    public int getStopbits()
    {
        return stopbits;
    }
    public void setParity(String parityValue)
    {
        this.parity = parityValue;
    }
    public String getParity()
    {
        return parity;
    }
    public void setFlow(String hardwareflow)
    {
        this.flow = hardwareflow;
    }
    public String getFlow()
    {
        return flow;
    }
    public void setDcd(int value)
    {
        this.dcd = value;
    }
    /**
     * @return Returns the DCD field.
     */
    public int getDcd()
    {
        return this.dcd;
    }

    public void setBreakSequence(String value)
    {
        this.breakSequence = value;
    }
    /**
     * @return Returns the breakSequence field.
     */
    public String getBreakSequence()
    {
        return this.breakSequence;
    }

    public void setProtocol(String portProtocol)
    {
        this.protocol = portProtocol;
    }
    /**
     * @return Returns the portProtocol field.
     */
    public String getProtocol()
    {
        return this.protocol;
    }

    public void setAuthType(String portAuthType)
    {
        this.authType = portAuthType;
    }
    /**
     * @return Returns the portAuthType field.
     */
    public String getAuthType()
    {
        return this.authType;
    }
    public void setDls(boolean dlsEnable)
    {
        this.dls = dlsEnable;
    }
    /**
     * @return Returns the DLSEnable field.
     */
    public boolean getDls()
    {
        return dls;
    }

    /**
     * Leaves every field at its default value: zero, false or null.
     */
    public ProfileUCTO()
    {
        super();
    }
    public void setAlarm(int value)
    {
        this.alarm = value;
    }
    public int getAlarm()
    {
        return alarm;
    }
    
    /**
     * Creates a fresh instance from the no-arg constructor rather than calling super.clone(). Only
     * fields assigned in this method reach the copy.
     */
    public Object clone(){
        ProfileUCTO ucto = new ProfileUCTO();
        ucto.alarm = alarm;
        // These six fields go through new String, which throws NullPointerException on null.
        // authType, breakSequence, flow, parity, protocol and dataBufferMode must therefore all be
        // set before clone is called.
        ucto.authType = new String(authType);
        ucto.breakSequence = new String(breakSequence);
        ucto.baudSpeed = baudSpeed;
        ucto.datasize = datasize;
        ucto.dcd = dcd;
        ucto.dls = dls;
        ucto.flow = new String(flow);
        ucto.parity = new String(parity);
        ucto.stopbits = stopbits;
        ucto.protocol = new String(protocol);
        ucto.dataBufferMode = new String(dataBufferMode);
        ucto.localBufferModeEnable = localBufferModeEnable;
        ucto.fileSize = fileSize;
        ucto.syslogBuffering = syslogBuffering;
        ucto.syslogSession = syslogSession;
        // From here on, String fields are copied by reference, so null values pass through
        // unchanged.
        ucto.linefeedOption = linefeedOption;
        ucto.sessionTimeout = sessionTimeout;
        ucto.termType = termType;
        ucto.ems = ems;
        ucto.xmlMonitor = xmlMonitor;
        ucto.hostDiscovery = hostDiscovery;
        ucto.hostDiscoveryTimeout = hostDiscoveryTimeout;
        ucto.hostProbe = hostProbe;
        ucto.hostAnswer = hostAnswer;
        ucto.multiple_sessions = multiple_sessions;
        ucto.sniff_mode = sniff_mode;
        ucto.admin_users = admin_users;
        ucto.escape_char = escape_char;
        ucto.multiuser_notif = multiuser_notif;
        ucto.users = users;
        // Copying through the accessors has the same effect as the direct field assignments above.
        ucto.setInitChat(getInitChat());
        ucto.setAutoPpp(getAutoPpp());
        ucto.setPppOpt(getPppOpt());
        ucto.setPollrate(getPollrate());
        // Declared to return Object, so callers cast the result back to ProfileUCTO.
        return ucto;
    }
    public void setLocalBufferModeEnable(boolean localBufferModeEnable)
    {
        this.localBufferModeEnable = localBufferModeEnable;
    }
    /**
     * @return Returns true if local buffer mode is enabled
     */
    public boolean getLocalBufferModeEnable()
    {
        return this.localBufferModeEnable;
    }
    public void setDataBufferMode(String dataBufferMode)
    {
        this.dataBufferMode = dataBufferMode;
    }
    /**
     * @return The data buffer mode
     */
    public String getDataBufferMode()
    {
        return this.dataBufferMode;
    }
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
    public long getFileSize()
    {
        return this.fileSize;
    }
    public void setSyslogBuffering(long syslogBuffering)
    {
        this.syslogBuffering = syslogBuffering;
    }
    /**
     * @return Returns the syslogBuffering.
     */
    public long getSyslogBuffering()
    {
        return syslogBuffering;
    }
    public void setSyslogSession(int syslogSession)
    {
        this.syslogSession = syslogSession;
    }
    /**
     * @return Returns the syslogSession.
     */
    public int getSyslogSession()
    {
        return syslogSession;
    }
    
    public String getLinefeedOption() {
		return linefeedOption;
	}

	public void setLinefeedOption(String linefeedOption) {
		this.linefeedOption = linefeedOption;
	}

	public long getSessionTimeout()
    {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
    }

    public String getInitChat()
    {
        return this.initChat;
    }

    /**
     * initChat, autoPpp and pppOpt are plain strings with no format check.
     */
    public void setInitChat(String initChat)
    {
        this.initChat = initChat;
    }
    
    public String getAutoPpp()
    {
        return this.autoPpp;
    }
    
    public void setAutoPpp(String autoPpp)
    {
        this.autoPpp = autoPpp;
    }
    
    public String getPppOpt()
    {
        return this.pppOpt;
    }
    
    public void setPppOpt(String pppOpt)
    {
        this.pppOpt = pppOpt;
    }    

    /**
     * users is separate from admin_users. Each has its own accessor pair, and clone copies both.
     */
    public String getUsers()
    {
        return this.users;
    }

    public void setUsers(String users)
    {
        this.users = users;
    }

    public String getTermType()
    {
        return this.termType;
    }

    public void setTermType(String termType)
    {
        this.termType = termType;
    }

    public String getEms()
    {
        return this.ems;
    }

    public void setEms(String ems)
    {
        this.ems = ems;
    }


	public  String getHostDiscovery() {
		return this.hostDiscovery;
	}

	public  String getHostDiscoveryTimeout() {
		return this.hostDiscoveryTimeout;
	}

	/**
	 * Stores the value as given; because it is a String, no numeric validation happens here.
	 */
	public  void setHostDiscoveryTimeout(String val) {
		this.hostDiscoveryTimeout = val;
	}

	public  void setHostDiscovery(String val) {
		this.hostDiscovery = val;
	}

	public  String getHostProbe() {
		return this.hostProbe;
	}

	public  void setHostProbe(String val) {
		this.hostProbe = val;
	}

	public  String getHostAnswer() {
		return this.hostAnswer;
	}

	public  void setHostAnswer(String val) {
		this.hostAnswer = val;
	}

	public String getXmlMonitor() {
        return xmlMonitor;
    }

    public void setXmlMonitor(String xmlMonitor) {
        this.xmlMonitor = xmlMonitor;
    }
	
	
        /**
         * The poll rate is also kept as a String.
         */
        public String getPollrate() {
        return pollrate;
    }

    public void setPollrate(String pollrate) {
        this.pollrate = pollrate;
    }

}
