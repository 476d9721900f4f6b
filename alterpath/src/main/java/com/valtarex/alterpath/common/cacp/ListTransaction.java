package com.valtarex.alterpath.common.cacp;

public class ListTransaction extends CacpTransaction {
    private Path[] listValues;
    
    ListTransaction(Path path, boolean recursive) {
        // recursive gives "LISTR <path>", otherwise "LIST <path>".
        super(null, "LIST"+(recursive?"R":"")+" "+path);
    }

    /**
     * Convert the string representation of a list of CACP keys
     * returned back from the CACP server into a Path[] list of key values.
     *
     * @throws NodeNotFoundException             the key,key or value may not exist
     * @throws CommandFailedException            the CACP server reported a failure
     * @throws MalformedResponseException        the CACP server returned a bad 
     *                                           response
     */
    public Path[] listValues()
        throws NodeNotFoundException, CommandFailedException, MalformedResponseException
    {
        needResponse();
        // Must run before checkCompletion, which would turn type 3 into a plain
        // CommandFailedException.
        checkNodeNotFound();
        checkCompletion();

        if (null == listValues)
            throw new MalformedResponseException(this);
        return listValues;
    }

    protected void handleResponse(CacpResponse response) {
        listValues = null;
        String[] pathStrings;
        pathStrings = response.subresponseArrayForSubidentifier("1");
        // An absent subresponse is an empty list, not an error.
        if (null == pathStrings) {
            listValues = new Path[0];
            return;
        }
        listValues = new Path[pathStrings.length];
        for (int i=0; i<listValues.length; i++)
            listValues[i] = new Path(pathStrings[i]);
    }
}
