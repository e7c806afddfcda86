/*
 * Uploads a document into a SharePoint document library, then sets the new item's field values and
 * checks it in when the list requires checkout. addNewItem gets the bytes from a local file or
 * from Base64 input and checks their size. It builds and decodes the destination URL, takes the
 * first item's field values and the overwrite flag, and passes them to UploadDocumentToLibrary.
 * That method uploads through the Copy service, finds the document's id through the Lists service,
 * and only then updates fields and checks the document in. Both steps are protected so that
 * subclasses can reuse the URL building and the upload.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.model.sharepoint.AddListItem;
import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.SPCopyWS;
import com.tibco.palette.bw6.sharepoint.ws.SPListsWS;
import com.tibco.palette.bw6.sharepoint.ws.client.SPConnection;
import com.tibco.palette.bw6.sharepoint.ws.client.WsFactory;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPCheckinType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;
import com.tibco.palette.bw6.sharepoint.ws.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepoint.ws.soap.CopyStub;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddDocumentListItem<N> extends SPAddItemForm<N> {

	/**
	 * Local names of child elements read directly under the activity input node.
	 */
	private static final String INPUT_FileName = "FileName";
	private static final String INPUT_FileContent = "FileContent";
	private static final String INPUT_LocalFileLocation="LocalFileLocation";
	private static final String INPUT_OverwriteExist = "OverwriteExistFile";
	protected static final String INPUT_Item = "Item";

	@Override
	public SPBatResults addNewItem(SPConnection connection, SPList spList,
			SPContentType ctype, AddListItem configParms, N inputData, ProcessingContext<N> pcx)
			throws RemoteException {
		Model<N> model = pcx.getModel();
		
		//Get file content(byte[])
		byte[] binary=null;
		// A non-empty local file location wins over inline content, and that file is read with the
		// maximum document size as its limit.
		String localFileURL=getInputRootNodeStringValueByName(model, inputData, INPUT_LocalFileLocation);
		if(localFileURL!=null && localFileURL.length()>0){
			binary=SPDocumentUtils.getLocalFileContent(localFileURL, DocumentProperty.MaxDocumentSize());
		}else{
			// A missing FileContent element gives "" here, which decodes to an empty array and is
			// then rejected by the empty-document check below.
			binary=Base64.decodeBase64((getInputRootNodeStringValueByName(model, inputData, INPUT_FileContent)).getBytes());
		}		
		
		//Do file validation
		if (binary == null || binary.length == 0) {
			throw new SPDataValidationException(
					SharedMessageBundle.ERROR_INPUT,
					new Object[] { "Document is empty"});
		}
		// The size check runs for both sources, so Base64 content that decodes to more than the
		// limit is also rejected.
		if (binary.length > DocumentProperty.MaxDocumentSize()) {
			throw new SPDataValidationException(
					SharedMessageBundle.ERROR_INPUT,
					new Object[] { DocumentProperty.getMessage_FileTooBig() });
		}
		
		//Generate DestinationUrl
		String rootFolder=getInputRootNodeStringValueByName(model, inputData, INPUT_RootFolder);
		String fileName=getInputRootNodeStringValueByName(model, inputData, INPUT_FileName);
		
		String DestinationUrl=generateDocumentAbsoluteUrl(connection, spList, rootFolder, fileName);
		
		// URLDecoder would turn a literal plus into a space and throw IllegalArgumentException on
		// a lone percent sign, so both are escaped first; for example "a+b%zz.txt" becomes
		// "a%2Bb%25zz.txt" and decodes back to "a+b%zz.txt".
		try {
			// decode the URL before uploading; a plus sign and a percent sign that starts no escape
			// stay as they are
			DestinationUrl=URLDecoder.decode(DestinationUrl.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			// When decoding fails, only a log entry is written and the undecoded URL is used for
			// the upload.
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_UNSUPPORTED_ENCODING, new Object[]{e1.getMessage()}, e1);
		}
		
		LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_URL,
				new Object[] { DestinationUrl });
		
		Map<SPField,String> map=new HashMap<SPField,String>();
		// Only the first item's field values are used; if there is no Item element the helper
		// returns an empty list and the map stays empty.
		N itemsNode=model.getFirstChildElementByName(inputData, null, INPUT_Item);
		List<Map<SPField, String>> li = super.getInputFieldValuesByField(model, itemsNode,ctype);
		if(li!=null&&li.size()>0){
			map=li.get(0);
		}
		
		// Overwrite defaults to true when the flag is absent or empty; Boolean.valueOf returns
		// true only for "true" in any case, so "yes" means no overwrite.
		boolean overwrite=true;
		String overwriteString=getInputRootNodeStringValueByName(model, inputData, INPUT_OverwriteExist);
		if(overwriteString!=null&&overwriteString.length()>0){
			overwrite=Boolean.valueOf(overwriteString);
		}
		
		return UploadDocumentToLibrary(connection, spList,
				DestinationUrl, binary, ctype.getId(), map, overwrite);
	}
	
	/**
	 * Returns an error result when the upload reports a failure code or the uploaded document
	 * can't be found; otherwise it returns the result of the field update, checking the file in
	 * first when the list requires it.
	 */
	protected SPBatResults UploadDocumentToLibrary(SPConnection connection,
			SPList list, String DestinationUrl, byte[] binary, String contentTypeId,
			Map<SPField, String> map, boolean overwrite) throws RemoteException {
		
		WsFactory factory = WsFactory.getInstance();
		SPCopyWS copyWS = factory.getSPCopyWSService(connection, false);
		CopyStub.CopyResult result = copyWS.uploadFile(DestinationUrl,
				map, binary, overwrite);
		String errorCode = result.getErrorCode().getValue();
		// "Unknown" is accepted like "Success", so in both cases the flow goes on to look up the
		// document.
		if (!"Success".equalsIgnoreCase(errorCode)&& !"Unknown".equalsIgnoreCase(errorCode)) {
			LogUtil.getLogger().debug(
					SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_RESULT, new Object[]{errorCode});
			String errorMsg = result.getErrorMessage();
			LogUtil.getLogger().debug(
					SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_ERROR_MSG,new Object[]{errorMsg});
			
			return SPBatResults.generateErrorInstance(errorCode, errorMsg);
		}

		//upload success
		LogUtil.getLogger().debug(
				SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_SUCCESS_MSG);
		
		// update file properties and check-in document
		SPListsWS listWS = factory.getSPListsService(connection, false);
		String listTitle = list.getTitle();
		// The list item id is looked up by list title and full URL; a value of zero or less means
		// the uploaded document was not found.
		int id = listWS.getDocumentId(listTitle,DestinationUrl);
		
		//update properties
		if (id > 0) {
			Map<String, String> fieldsValue = super.convertToStringMap(map);
			// ContentTypeId is added after the field values, so it replaces any field of the same
			// name and gives the item the requested content type.
			fieldsValue.put("ContentTypeId", contentTypeId);
			SPBatResults BatResults= listWS.updateOneGenericListItem(listTitle,
					id, fieldsValue);
			
			//File check-in
			if (!BatResults.hasError() && list.isRequireCheckout()) {
				try {
					LogUtil.getLogger().info(
									SharedMessageBundle.INFO_TRACE_DOC_CHECKIN,
									new Object[] { id, DestinationUrl });
					
					boolean checkInResult = listWS.checkInFile(
							DestinationUrl, "BW plugin upload",
							SPCheckinType.MinorCheckIn);
					
					if(checkInResult){
						LogUtil.getLogger()
						.info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_SUCCESS);
					}else{
						LogUtil.getLogger()
						.info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_FAIL);
					}
				} catch (Exception ex) {
					LogUtil.getLogger().error(
							SharedMessageBundle.ERROR_DOC_CHECKIN_FAIL_HAS_EXCEPTION,
							new Object[] { id, DestinationUrl },ex);
					// Any exception during check-in is logged with the id and URL, then rethrown
					// wrapped in a RemoteException.
					throw new RemoteException("File Check in failed with exception.",ex);
				}
			}
			
			return BatResults;
				
		} else {
			LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_CAN_NOT_GETDOC,new Object[] { DestinationUrl });
			// The error text comes from the upload result, because there is no item-level result
			// when the document can't be found.
			String errorText = result.getErrorMessage();
			//document not found after upload: a "Success" code is replaced by a placeholder error code
			String errorCodeString= "Success".equals(errorCode)?"0x0000000X":errorCode;
			
			return SPBatResults.generateErrorInstance(errorCodeString, errorText);
		}
	}
	
	protected String generateDocumentAbsoluteUrl(SPConnection connection,
			SPList spList,String rootFolder, String fileName) {
		String DestinationUrl;
		
		//input value processing
		rootFolder = SPStringUtils.Trim(rootFolder, "/");
		fileName = SPStringUtils.Trim(fileName, "/");
		
		if (SPStringUtils.IsNullOrEmpty(fileName)) {
			fileName = "unnamed.file";
		}

		// combine folder and file name
		if (SPStringUtils.IsNullOrEmpty(rootFolder)) {
			DestinationUrl = fileName;
		} else {
			DestinationUrl = rootFolder + "/" + fileName;
		}
		// A root folder given as a full URL makes the combined path absolute, so the connection
		// host and the list folder are not added.
		if (SPStringUtils.isAbsoluteURL(DestinationUrl)) {
			return DestinationUrl;
		}

		//get host info
		
		String host = connection.getHostAndPort();
		host=SPStringUtils.TrimEnd(host, "/");
		String listfolder = SPStringUtils.Trim(spList.getRootFolder(), "/");
		DestinationUrl=SPStringUtils.Trim(DestinationUrl, "/");
		return host + "/" + listfolder + "/" + DestinationUrl;
	}
}
