// Stands in for the host's API: asks the host to open its SSH viewer on a target.
package com.valtarex.dsview.external.nmmapi.redirection;

public class AvctSSHRedirection
{
    private final String viewer;

    public AvctSSHRedirection(String viewer)
    {
        this.viewer = viewer;
    }

    public String getViewer()
    {
        return viewer;
    }
}
