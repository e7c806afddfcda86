/*
 * Abstract base shared by the add forms. It defines the input element names and reads simple
 * string values from the input. It turns an Items node into one map of field values per item,
 * looks up and validates each field, and truncates text values. The maps are keyed by SPField and
 * can be converted into maps keyed by field name for the Lists service calls.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.genxdm.Model;

public abstract class SPAddItemForm<N> implements SPAddForm<N> {
	
	//activity element name
	public static final String INPUT_ActivityInput = "ActivityInput";
	public static final String INPUT_ActivityInputType = "ActivityInputType";
	public static final String INPUT_DynamicSubWebURL = "WebName";
	public static final String INPUT_RootFolder = "RootFolder";
	public static final String INPUT_Items = "Items";
	public static final String INPUT_ItemsType = "ItemsType";
	public static final String INPUT_FieldValues = "FieldValues";
	
	
	/**
	 * Returns "" instead of null when the model, the input node or the name is null, or when the
	 * element is missing, so callers test for an empty length.
	 */
	protected String getInputRootNodeStringValueByName(Model<N> model,N inputData, String rootNodeName) {
		String value="";
		if(model!=null && inputData !=null && rootNodeName !=null){
			N rootNode = model.getFirstChildElementByName(inputData, null, rootNodeName);
			if(rootNode != null){
				value=model.getStringValue(rootNode);
			}
		}
		return value;
	}

	@Override
	public boolean isReusable() {
		 return true;
	}
	
	/**
	 * Check is node of items required or not for one specific action
	 */
	
	protected boolean isItemsNodeRequiredOfInputTab(SPFieldCollection fields){
		boolean containRequired = false;
		if(fields!=null&&fields.size()>0){
			for(SPField f : fields){
				if(f!=null && f.canShowInNewForm()&&f.isRequired()){
					containRequired=true;
					break;
				}
			}
		}
		return containRequired;
	}
	
	/**
	 * Get field values inputted on plugin form
	 * @param model the model
	 * @param itemsParentNode parent node of the items
	 * @param ctype content type holding the fields
	 * @return list of maps of field name and value
	 * @throws SharePointPluginException 
	 */
	protected List<Map<String,String>> getInputFieldValues(Model<N> model,
			N itemsParentNode,SPContentType ctype) throws SharePointPluginException{
		return convertToStringMapList(getInputFieldValuesByField(model,itemsParentNode,ctype));
	}
	
	/**
	 * Each child of the Items node is one item and each of its children is one field element; a
	 * null parent gives an empty list, and an item with no fields still adds an empty map.
	 */
	protected List<Map<SPField,String>> getInputFieldValuesByField(Model<N> model,N itemsParentNode,SPContentType ctype){
		List<Map<SPField,String>> list=new ArrayList<Map<SPField,String>>();
		SPFieldCollection collection = ctype.getFields();
		if(itemsParentNode!=null){
			Iterator<N> newItems = model.getChildElements(itemsParentNode).iterator();
			while(newItems.hasNext()){
				N fieldsNode = newItems.next();
				Map<SPField,String> map = new HashMap<SPField,String>();
				if(fieldsNode!=null){
					Iterator<N> it=model.getChildElements(fieldsNode).iterator();
					while(it.hasNext()){
						N child=it.next();
						checkAndFillFieldMap(map, model, child, collection);
					}
					list.add(map);
				}
			}
		}
		return list;
	}
	
	protected void checkAndFillFieldMap(Map<SPField,String> map, Model<N> model,N xNode,SPFieldCollection collection){
			String fieldDisplayName = model.getLocalName(xNode);
			// The field is matched by the element's local name against the BW display name; an
			// unknown name throws SPPluginException and stops the whole conversion.
			SPField field = collection.getFieldByBWDisplayName(fieldDisplayName);
			if(field ==null){
				throw new SPPluginException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{"fieldName is invalid:"+fieldDisplayName});
			}
			SPFieldType type = field.getType();
			String value = SPFieldTypeMapperRT.getInputFieldValue(model,xNode, field,SPFormType.NewForm);
			// A missing value is stored as "" for a required field and left out entirely for an
			// optional one.
			if(value ==null){
				if(field.isRequired()){
					value = "";
				}else{
					return;
				}
			}
			//check max length for Text and Note field type
			if(type.equals(SPFieldType.Text) || type.equals(SPFieldType.Note)){
				// Text and Note values longer than the field's maximum are cut down, for example a
				// 300-character value with a maximum of 255 keeps its first 255 characters.
				if(value!=null && value.length()>field.getMaxTextLength()){
					value = value.substring(0, field.getMaxTextLength());
				}
			}
			
			// The value goes into the map only after checkFieldValue returns without throwing.
			FieldValueValidator validator = new FieldValueValidator();
			validator.checkFieldValue(field, value);
			map.put(field, value);
	}
	
	protected List<Map<String,String>> convertToStringMapList(List<Map<SPField,String>> list){
		List<Map<String,String>> stringList = new ArrayList<Map<String,String>>();
		if(list!=null&&list.size()>0){
			for(Map<SPField,String> map : list){
				stringList.add(convertToStringMap(map));
			}
		}
		return stringList;
	}
	
	protected Map<String,String> convertToStringMap(Map<SPField,String> map){
		Map<String,String> stringMap = new HashMap<String, String>();
		if(map!=null && map.size()>0){
			Set<SPField> keys = map.keySet();
			for(SPField f : keys){
				// Keys become the fields' internal names; if two fields share a name, the one
				// visited last in the key set wins.
				stringMap.put(f.getName(), map.get(f));
			}
		}
		return stringMap;
	}
	
}
