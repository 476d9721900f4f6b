// Stands in for the host's API: asks the host to open its serial viewer on a target port.
package com.valtarex.dsview.external.nmmapi.redirection;

public class AvctSerialRedirection
{
    public AvctSerialRedirection()
    {
    }
}
