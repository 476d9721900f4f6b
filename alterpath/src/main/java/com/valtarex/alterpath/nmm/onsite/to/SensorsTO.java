/*
 * Holds temperature readings from three sensors (FPGA, power and CPU) in both Celsius and
 * Fahrenheit. Each setter stores the value it gets and recomputes the other unit, so the last
 * setter called for a sensor decides both numbers. The String getters pass the stored value
 * through one shared formatter, and the float getters return it unchanged.
 */
package com.valtarex.alterpath.nmm.onsite.to;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.text.DecimalFormat;

public class SensorsTO extends AbstractTransferObject 
{
    /**
     * Each Celsius field and its Fahrenheit counterpart are written together by either setter for
     * that sensor. Before any setter runs, both read as 0.0, and 0 °C and 0 °F are not the same
     * temperature.
     */
    private float fpgaSensorValueCelsius;
    private float powerSensorValueCelsius;
    private float cpuSensorValueCelsius;
    private float fpgaSensorValueFahrenheit;
    private float powerSensorValueFahrenheit;
    private float cpuSensorValueFahrenheit;

    public float getCpuSensorValueCelsius()
    {
        return cpuSensorValueCelsius;
    }

    public String getCpuSensorStringCelsius()
    {
        return format(cpuSensorValueCelsius);
    }

    public float getCpuSensorValueFahrenheit()
    {
        return cpuSensorValueFahrenheit;
    }

    public String getCpuSensorStringFahrenheit()
    {
        return format(cpuSensorValueFahrenheit);
    }

    public float getFpgaSensorValueCelsius()
    {
        return fpgaSensorValueCelsius;
    }

    public String getFpgaSensorStringCelsius()
    {
        return format(fpgaSensorValueCelsius);
    }

    public float getFpgaSensorValueFahrenheit()
    {
        return fpgaSensorValueFahrenheit;
    }

    public String getFpgaSensorStringFahrenheit()
    {
        return format(fpgaSensorValueFahrenheit);
    }

    public float getPowerSensorValueCelsius()
    {
        return powerSensorValueCelsius;
    }

    public String getPowerSensorStringCelsius()
    {
        return format(powerSensorValueCelsius);
    }

    public float getPowerSensorValueFahrenheit()
    {
        return powerSensorValueFahrenheit;
    }

    public String getPowerSensorStringFahrenheit()
    {
        return format(powerSensorValueFahrenheit);
    }

    /**
     * The pattern "00.00" pads to at least two integer digits and always shows two decimals, using
     * DecimalFormat's default HALF_EVEN rounding. For example, 5.5f gives "05.50", 104.0f gives
     * "104.00" and -3.2f gives "-03.20". The decimal separator follows the default locale, so it
     * may be a comma. Because a new formatter is built on every call, no formatter instance is
     * shared between callers.
     */
    private String format(float value)
    {
        DecimalFormat formatter = new DecimalFormat("00.00");
        
        return formatter.format(value);
    }

    public void setCpuSensorValueCelsius(float cpuSensorValueCelsius)
    {
        this.cpuSensorValueCelsius = cpuSensorValueCelsius;

        // This is the Celsius to Fahrenheit conversion in float arithmetic; 40 °C gives 40 * 1.8 +
        // 32 = 104 °F.
        this.cpuSensorValueFahrenheit = (this.cpuSensorValueCelsius * 1.8f) + 32;
    }

    public void setPowerSensorValueCelsius(float powerSensorValueCelsius)
    {
        this.powerSensorValueCelsius = powerSensorValueCelsius;

        this.powerSensorValueFahrenheit = (this.powerSensorValueCelsius * 1.8f) + 32;
    }

    public void setFpgaSensorValueCelsius(float fpgaSensorValueCelsius)
    {
        this.fpgaSensorValueCelsius = fpgaSensorValueCelsius;
        
        this.fpgaSensorValueFahrenheit = (this.fpgaSensorValueCelsius * 1.8f) + 32;
    }

    public void setCpuSensorValueFahrenheit(float cpuSensorValueFahrenheit)
    {
        this.cpuSensorValueFahrenheit = cpuSensorValueFahrenheit;
        
        // This is the inverse conversion; 212 °F gives (212 - 32) / 1.8 = 100 °C. Float rounding
        // means setting one unit and reading the other back may not return the exact starting
        // value.
        this.cpuSensorValueCelsius = (this.cpuSensorValueFahrenheit - 32) / 1.8f;
    }

    public void setFpgaSensorValueFahrenheit(float fpgaSensorValueFahrenheit)
    {
        this.fpgaSensorValueFahrenheit = fpgaSensorValueFahrenheit;
        
        this.fpgaSensorValueCelsius = (this.fpgaSensorValueFahrenheit - 32) / 1.8f;
    }

    public void setPowerSensorValueFahrenheit(float powerSensorValueFahrenheit)
    {
        this.powerSensorValueFahrenheit = powerSensorValueFahrenheit;

        this.powerSensorValueCelsius = (this.powerSensorValueFahrenheit - 32) / 1.8f;
    }

}
