/*
 * Holds the readings and settings of one ipdu as plain fields with get/set pairs, so one caller
 * fills an instance field by field and another reads it back. No field is computed from or
 * converted into another: totals, per-phase values, maxima and the Fahrenheit copies are each
 * stored exactly as given. The only derived answer is useCircuits, which reads the circuit count
 * at call time. Defaults are one circuit, one infeed, an empty name, empty interval strings, and
 * false for the temperature and three-phase flags.
 */
package com.valtarex.alterpath.nmm.pm.to.base;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

public class IpduCascadeTO extends AbstractTransferObject {
    /**
     * Java serialization compares this value when reading a stream, so changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -3552764620249748950L;
    
    /**
     * Identifies the ipdu by number; nothing here checks its range or uniqueness.
     */
    private int ipduNumber;    
    private int outlets;
    /**
     * Kept as an integer, unlike the double current readings below; no field is compared against
     * it inside this class.
     */
    private int currentMax;        
    /**
     * Starts at 1 so a freshly built instance reports a single circuit and useCircuits returns
     * false until a larger count is set.
     */
    private int circuits = 1;
    
    private String softwareVer;
    
    private String buzzer;    

    /**
     * Overall alarm threshold; the per-phase thresholds below are stored independently and are not
     * derived from it.
     */
    private double currentAlarm;
    
    private double currentAlarmA;
    private double currentAlarmB;
    private double currentAlarmC;
    
    /**
     * The Fahrenheit fields further down are separate values, so setting this pair never updates
     * them and a caller that needs both scales must set both.
     */
    private double temperature;
    private double maximumTemperature;
    
    // Temperature in Fahrenheit degrees
    private double temperatureInF;    
    private double maximumTemperatureInF;
    
    /**
     * Total current and its maximum; the per-phase values A, B and C are not summed into it.
     */
    private double current;
    private double maximumCurrent;
    
    private double currentA;
    private double currentB;
    private double currentC;
         
    /**
     * Per-phase maxima are stored as given; nothing here compares them with the per-phase readings
     * above.
     */
    private double maximumCurrentA;
    private double maximumCurrentB;
    private double maximumCurrentC;
    
    /**
     * Flag paired with the voltage values, which are kept as strings, so any number formatting or
     * unit text is whatever the caller put in.
     */
    private boolean voltageEst;
    private String voltage;
    private String voltageAB;
    private String voltageBC;
    private String voltageAC;
    
    /**
     * Power values use X, Y and Z suffixes rather than the A, B and C of the current fields; each
     * string is stored as given, with its estimate flag alongside.
     */
    private boolean powerWattsEst;
    private String powerWatts;
    private String powerWattsX;
    private String powerWattsY;
    private String powerWattsZ;
    
    /**
     * Same shape as the watt fields: an estimate flag followed by a total and X, Y and Z strings.
     */
    private boolean powerVAEst;
    private String powerVA;
    private String powerVAX;
    private String powerVAY;
    private String powerVAZ;
            
    private String currentProtection;
    private String syslog;
    
    private String ipduType;

    /**
     * Set to an empty string by the constructor, so it is non-null unless a caller explicitly sets
     * null.
     */
    private String ipduName;
        
    /**
     * Starts as an empty string rather than null, so reading this or sequenceInterval before any
     * setter runs gives an empty value.
     */
    private String cycleInterval = "";

    private String sequenceInterval = "";
    
    private String model;
    
    /**
     * Kept apart from model; nothing here links the two or copies one into the other.
     */
    private String realModel;
    
    /**
     * Both flags start false; their getters are named hasTemperature and has3Phases, so JavaBeans
     * introspection, which looks for get or is prefixes, does not expose them as properties.
     */
    private boolean hasTemperature = false;
    
    private boolean has3Phases = false;
    
    /* Number of infeeds */
    private int infeeds = 1;

    /**
     * Only ipduName is set here; numeric fields start at zero, strings other than the name and the
     * two intervals start null, and circuits and infeeds start at 1 from their initializers.
     */
    public IpduCascadeTO()
    {
        // default constructor
        this.ipduName = "";
    }

    public String getRealModel() {
        return realModel;
    }

    public void setRealModel(String realModel) {
        this.realModel = realModel;
    }

    public String getBuzzer() {
        return buzzer;
    }

    public void setBuzzer(String buzzer) {
        this.buzzer = buzzer;
    }

    public double getCurrent() {
        return current;
    }
    
    public void setCurrent(double current) {
        this.current = current;
    }
    
    public double getCurrentAlarm() {
        return currentAlarm;
    }

    public void setCurrentAlarm(double currentAlarm) {
        this.currentAlarm = currentAlarm;
    }

    public int getCurrentMax() {
        return currentMax;
    }

    public void setCurrentMax(int currentMax) {
        this.currentMax = currentMax;
    }
    
    public String getCurrentProtection() {
        return currentProtection;
    }

    public void setCurrentProtection(String currentProtection) {
        this.currentProtection = currentProtection;
    }

    public int getIpduNumber() {
        return ipduNumber;
    }

    public void setIpduNumber(int ipduNumber) {
        this.ipduNumber = ipduNumber;
    }
    
    public int getOutlets() {
        return outlets;
    }

    public void setOutlets(int outlets) {
        this.outlets = outlets;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public double getTemperature() {
        return temperature;
    }
    
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public String getSyslog() {
        return syslog;
    }

    public void setSyslog(String syslog) {
        this.syslog = syslog;
    }

    public double getMaximumCurrent() {
        return maximumCurrent;
    }

    public void setMaximumCurrent(double maximumCurrent) {
        this.maximumCurrent = maximumCurrent;
    }

    public double getMaximumTemperature() {
        return maximumTemperature;
    }

    public void setMaximumTemperature(double maximumTemperature) {
        this.maximumTemperature = maximumTemperature;
    }

    public double getCurrentAlarmA() {
        return currentAlarmA;
    }

    public void setCurrentAlarmA(double currentAlarmA) {
        this.currentAlarmA = currentAlarmA;
    }

    public double getCurrentAlarmB() {
        return currentAlarmB;
    }

    public void setCurrentAlarmB(double currentAlarmB) {
        this.currentAlarmB = currentAlarmB;
    }

    public double getCurrentAlarmC() {
        return currentAlarmC;
    }

    public void setCurrentAlarmC(double currentAlarmC) {
        this.currentAlarmC = currentAlarmC;
    }

    public double getCurrentA() {
        return currentA;
    }

    public void setCurrentA(double currentA) {
        this.currentA = currentA;
    }

    public double getCurrentB() {
        return currentB;
    }

    public void setCurrentB(double currentB) {
        this.currentB = currentB;
    }

    public double getCurrentC() {
        return currentC;
    }

    public void setCurrentC(double currentC) {
        this.currentC = currentC;
    }

    public double getMaximumCurrentA() {
        return maximumCurrentA;
    }

    public void setMaximumCurrentA(double maximumCurrentA) {
        this.maximumCurrentA = maximumCurrentA;
    }

    public double getMaximumCurrentB() {
        return maximumCurrentB;
    }

    public void setMaximumCurrentB(double maximumCurrentB) {
        this.maximumCurrentB = maximumCurrentB;
    }

    public double getMaximumCurrentC() {
        return maximumCurrentC;
    }

    public void setMaximumCurrentC(double maximumCurrentC) {
        this.maximumCurrentC = maximumCurrentC;
    }

    public String getIpduType() {
        return ipduType;
    }

    public void setIpduType(String ipduType) {
        this.ipduType = ipduType;
    }

    public String getIpduName() {
        return ipduName;
    }

    public void setIpduName(String ipduName) {
        this.ipduName = ipduName;
    }

    public String getCycleInterval() {
        return cycleInterval;
    }

    public void setCycleInterval(String cycleInterval) {
        this.cycleInterval = cycleInterval;
    }

    public String getSequenceInterval() {
        return sequenceInterval;
    }

    public void setSequenceInterval(String sequenceInterval) {
        this.sequenceInterval = sequenceInterval;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean hasTemperature() {
        return hasTemperature;
    }

    public void setHasTemperature(boolean hasTemperature) {
        this.hasTemperature = hasTemperature;
    }

    public boolean has3Phases() {
        return has3Phases;
    }

    public void setHas3Phases(boolean has3Phases) {
        this.has3Phases = has3Phases;
    }

    public String getVoltageAB() {
        return voltageAB;
    }

    public void setVoltageAB(String voltageAB) {
        this.voltageAB = voltageAB;
    }

    public String getVoltageBC() {
        return voltageBC;
    }

    public void setVoltageBC(String voltageBC) {
        this.voltageBC = voltageBC;
    }

    public String getVoltageAC() {
        return voltageAC;
    }

    public void setVoltageAC(String voltageAC) {
        this.voltageAC = voltageAC;
    }

    public double getMaximumTemperatureInF() {
        return maximumTemperatureInF;
    }

    public void setMaximumTemperatureInF(double maximumTemperatureInF) {
        this.maximumTemperatureInF = maximumTemperatureInF;
    }

    public double getTemperatureInF() {
        return temperatureInF;
    }

    public void setTemperatureInF(double temperatureInF) {
        this.temperatureInF = temperatureInF;
    }

    /**
     * Returns 1 unless set otherwise; nothing ties it to circuits or has3Phases.
     */
    public int getInfeeds() {
        return infeeds;
    }

    public void setInfeeds(int infeeds) {
        this.infeeds = infeeds;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public boolean isVoltageEst() {
        return voltageEst;
    }

    public void setVoltageEst(boolean voltageEst) {
        this.voltageEst = voltageEst;
    }

    public boolean isPowerWattsEst() {
        return powerWattsEst;
    }

    public void setPowerWattsEst(boolean powerWattsEst) {
        this.powerWattsEst = powerWattsEst;
    }

    public String getPowerWatts() {
        return powerWatts;
    }

    public void setPowerWatts(String powerWatts) {
        this.powerWatts = powerWatts;
    }

    public String getPowerWattsX() {
        return powerWattsX;
    }

    public void setPowerWattsX(String powerWattsX) {
        this.powerWattsX = powerWattsX;
    }

    public String getPowerWattsY() {
        return powerWattsY;
    }

    public void setPowerWattsY(String powerWattsY) {
        this.powerWattsY = powerWattsY;
    }

    public String getPowerWattsZ() {
        return powerWattsZ;
    }

    public void setPowerWattsZ(String powerWattsZ) {
        this.powerWattsZ = powerWattsZ;
    }

    public boolean isPowerVAEst() {
        return powerVAEst;
    }

    public void setPowerVAEst(boolean powerVAEst) {
        this.powerVAEst = powerVAEst;
    }

    public String getPowerVA() {
        return powerVA;
    }

    public void setPowerVA(String powerVA) {
        this.powerVA = powerVA;
    }

    public String getPowerVAX() {
        return powerVAX;
    }

    public void setPowerVAX(String powerVAX) {
        this.powerVAX = powerVAX;
    }

    public String getPowerVAY() {
        return powerVAY;
    }

    public void setPowerVAY(String powerVAY) {
        this.powerVAY = powerVAY;
    }

    public String getPowerVAZ() {
        return powerVAZ;
    }

    public void setPowerVAZ(String powerVAZ) {
        this.powerVAZ = powerVAZ;
    }
    
    /**
     * @return true if the unit has more than one circuit
     */
    public boolean useCircuits() {
        // Compares with 1, not 0: the default of 1 gives false, 2 gives true, and 0 or a negative
        // count also gives false.
        if (circuits > 1) {
            return true;
        }
        return false;
    }

    public int getCircuits() {
        return circuits;
    }

    /**
     * Stores any value without validation; useCircuits reads it at call time, so a later call here
     * changes its answer.
     */
    public void setCircuits(int circuits) {
        this.circuits = circuits;
    }
}
