/*
 * Shared base for the update forms. It turns an XML node holding item elements into a map from
 * list item ID to that item's field values, keyed by internal field name. checkAndFillFieldMap
 * matches each field element to a content-type field by its display name, converts it to text,
 * checks it and stores it.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.bw.palette.sharepoint.runtime.exceptions.SharePointPluginException;
import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPFieldCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.genxdm.Model;

public abstract class SPUpdateItemForm implements SPUpdateForm {

    //ActivityInput
    protected static final String INPUT_ActivityInput = "ActivityInput";
    /**
     * Element names shared by the subclasses. ID is both the element that holds the list item ID
     * and the key it is stored under.
     */
    protected static final String INPUT_DynamicSubWebURL = "WebName"; 
    protected static final String INPUT_Items = "Items";
    protected static final String INPUT_FieldValues = "FieldValues";
    protected static final String INPUT_ListItemID = "ID";
   
    
    /**
     * Instances hold no per-call state, since every field of this class is a static constant.
     */
    @Override
    public boolean isReusable() {

        return true;
    }
    
    /**
     * Each child of itemsParentNode is one item. An item is kept only if it has an ID child, and a
     * later item with the same ID replaces an earlier one. A null parent gives an empty map.
     */
    protected <N> Map<Integer,Map<String,String>> getInputFieldValues(Model<N> model, N itemsParentNode,SPContentType ctype) throws SharePointPluginException {
        
        Map<Integer,Map<String,String>> itemMap = new HashMap<Integer,Map<String,String>>();
        
        SPFieldCollection collection = ctype.getFields();

        if (itemsParentNode != null) {
            
            Iterator<N> itemIt = model.getChildElements(itemsParentNode).iterator();
                   
            while (itemIt.hasNext()) 
            {
                Map<String,String> map = new HashMap<String,String>();
                
                N fieldsNode = itemIt.next();
                
                if(fieldsNode!=null)
                {
                    Iterator<N> it = model.getChildElements(fieldsNode).iterator();
                    while (it.hasNext()) {
                        N child = it.next();
    
                        checkAndFillFieldMap(map, model, child,collection);
                    }
                }
                
                N  listItemId = model.getFirstChildElementByName(fieldsNode, null, INPUT_ListItemID);
                if(listItemId != null)
                {
                    String listItemIdStr = model.getStringValue(listItemId);
                    
                    // Non-numeric ID text throws NumberFormatException here.
                    int itemId = Integer.valueOf(listItemIdStr);
                    
                    itemMap.put(itemId, map); 
                }
            }
        }
        return itemMap;
    }
    
    // check the field and write into map
    protected <N> void checkAndFillFieldMap(Map<String, String> map, Model<N> model, N xNode,
        SPFieldCollection collection) throws SharePointPluginException {

        // get name
        String fieldDisplayName = model.getLocalName(xNode);

        //check id field
        if(INPUT_ListItemID.equals(fieldDisplayName))
        {
            // The ID element bypasses field lookup and validation and is stored as raw text.
            String idValue = model.getStringValue(xNode);
            map.put("ID", idValue);
            return;
        }
        
        // look up the field by its BW display name
        SPField field = collection.getFieldByBWDisplayName(fieldDisplayName);
       
        SPFieldType type = field.getType();
        
        // get value
        String value = SPFieldTypeMapperRT.getInputFieldValue(model, xNode,
            field, SPFormType.UpdateForm);
        
        // A null converted value leaves the field out of the update.
        if (value == null) {
            return;
        }

        // skip empty values for required fields
        if (value.length() == 0) {
            // An empty value is dropped for required fields, so they are not sent; for optional
            // fields the empty string is sent.
            if (field.isRequired())
            {
                return;
            }
        }


        // Text and Note values are cut to the field's maximum length before validation. For
        // example, 300 characters against a limit of 255 keep the first 255.
        if ((type.equals(SPFieldType.Text) || type.equals(SPFieldType.Note))
            && value.length() > field.getMaxTextLength()) {
            value = value.substring(0, field.getMaxTextLength());
        }

        FieldValueValidator validator = new FieldValueValidator();

        validator.checkFieldValue(field, value); // throw exception if fails

        // try to fill item value
        map.put(field.getName(), value);
    }
    
    
}
