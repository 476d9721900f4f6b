/*
 * Mutable holder for what discovery learned about one unit: product name and model, IP address,
 * connection status, firmware version, board id and the raw board-info text. toString formats
 * these values one per line.
 */
package com.valtarex.alterpath.common.to;

public class DiscoveryInfoTO {
	
	
    private String boardID;
	private String productName;
	private String productModel;
	private String ipAddress;
	private String connectionStatus;
    private String applianceFWVersion;
    /**
     * Holds the whole board-info file content as a single unparsed string.
     */
    private String bordInfoContent;   // content of board info file
	
	/**
	 * Values used for connectionStatus. The setter does not restrict the field to these two
	 * strings.
	 */
	public static final String CONNECTION_STATUS_SUCCESS = "OK";
	public static final String CONNECTION_STATUS_FAILED  = "NO";
	
	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public String getProductName() {
		return productName;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
    
    public void setApplianceFWVersion(String applianceFWVersion) {
        this.applianceFWVersion = applianceFWVersion;
    }

    public String getApplianceFWVersion() {
        return applianceFWVersion;
    }

    public void setBoardID( String boardID )
    {
        this.boardID = boardID;
    }

    public String getBoardID()
    {
        return boardID;
    }

    public String getBordInfoContent() {
        return bordInfoContent;
    }

    public void setBordInfoContent(String borInfo) {
        this.bordInfoContent = borInfo;
    }

    /**
     * The output starts with a newline and puts each field on its own labelled line. A null field
     * prints as the word null, for example " Unit IP =null".
     */
    public String toString()
    {
    	StringBuffer  buffer = new StringBuffer();
    	buffer.append("\n")
    		  .append(" Product Name=")      .append(this.productName).append("\n")
    		  .append(" Product Model=")     .append(this.productModel).append("\n")
    		  .append(" Unit IP =")          .append(this.ipAddress).append("\n")
    		  .append(" Unit Connection Status =").append(this.connectionStatus).append("\n")
              .append(" Appliance FW Version =")  .append(this.applianceFWVersion).append("\n")
              .append(" Board ID =") .append(this.boardID).append("\n")
              .append(" Board Infomation =") .append(this.bordInfoContent).append("\n");
              
		return buffer.toString();
    }
    
}
