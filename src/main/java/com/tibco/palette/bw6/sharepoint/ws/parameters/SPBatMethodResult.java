package com.tibco.palette.bw6.sharepoint.ws.parameters;

import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPListItem;

/**
 * The result of one method of an UpdateListItems batch. It is a success while its error code is
 * 0x00000000.
 */
public class SPBatMethodResult {

	public static final String SUCCESS_CODE = "0x00000000";

	private String errorCode;
	private String errorText;
	private final String itemId;
	private final SPListItem rowData;

	/**
	 * @param itemId the ID of the item the method named, used when the server sends no row
	 */
	public SPBatMethodResult(String errorCode, String errorText, String itemId, SPListItem rowData) {
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.itemId = itemId;
		this.rowData = rowData;
	}

	public boolean IsSuccess() {
		return SUCCESS_CODE.equals(errorCode);
	}

	/** The list item's ID. */
	public String getOperateId() {
		return rowData != null ? String.valueOf(rowData.getId()) : itemId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public SPListItem getRowData() {
		return rowData;
	}
}
