/*
 * Validates one input value against an SPField and throws SPDataValidationException with a
 * readable message at the first rule it fails. The rules apply in order: required, URL format,
 * numeric parse and range, then fixed choice membership. A value that passes every rule returns
 * normally.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPFieldType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPField;
import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.util.List;

public class FieldValueValidator {
	
	public void checkFieldValue(SPField field,String value){
		
		SPFieldType type = field.getType();
		
		//required check, blank-only values count as empty
		if(field.isRequired()&&(SPStringUtils.IsNullOrEmpty(value)||value.trim().length()==0)){
			 throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
		                new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should not be empty"});
		}
		
		// for url
		if(type.equals(SPFieldType.URL)){
			if(!SPStringUtils.isAbsoluteURL(value)){
				 throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
			                new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should start with 'http://' or 'https://'"});
			}else if(field.isRequired()&&(value.equalsIgnoreCase("http://")||value.equalsIgnoreCase("https://"))){
				 throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
			                new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should be a valid URL"});			
			}
		}
		
		// check for number field
		// an optional field left empty is not parsed
		if((type.equals(SPFieldType.Integer)||type.equals(SPFieldType.Number)||type.equals(SPFieldType.Currency))&&!SPStringUtils.IsNullOrEmpty(value)){
			
			double number = 0;
			try{
				// Integer, Number and Currency values are all parsed as double, so the range test
				// compares the double value.
				number = Double.valueOf(value);
			}catch(Exception e){
				 throw new SPDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
			                new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it is should be a number"});
			}
			// Both bounds are inclusive: with a range of 0 to 100, 100 passes and 100.5 fails.
			if(number<field.getMinRange()||number>field.getMaxRange()){
				String errorTemplate = "The value of field [%s] is invalid,it is should great than %s and less than %s";
				String error = String.format(errorTemplate, field.getBWDisplayName(),field.getMinRange(),field.getMaxRange());
				throw new SPDataValidationException(
						SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[] { error });
			}
		}
		// check for choice field
		if(type.equals(SPFieldType.Choice)&&(!field.isFillInChoice())){
			
			// Fill-in choice fields skip this check, so only fixed-choice fields are matched
			// against the list.
			List<String> choice = field.getChoices();
			
			// Exact, case-sensitive match against the configured choices; an optional field may be
			// left empty.
			if(!choice.contains(value)&&!SPStringUtils.IsNullOrEmpty(value)){
				String error = "The value of field " + field.getBWDisplayName() + " is invalid,it should in [";
				
				// The options are joined with commas and the trailing comma is removed, so choices
				// Red and Green are listed as Red,Green.
				for(String option:choice){
					error += option + ",";
				}
				if(error.endsWith(",")){
					error = error.substring(0,error.length()-1);
				}
				throw new SPDataValidationException(
						SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[] { error });
			}
			
		}
		
	}
}
