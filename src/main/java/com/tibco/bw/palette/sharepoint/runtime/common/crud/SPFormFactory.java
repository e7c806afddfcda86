package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.palette.bw6.sharepoint.activities.SPFormType;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepoint.ws.om.enums.SPListTemplateType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPBuiltInContentTypeId;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPContentType;
import com.tibco.palette.bw6.sharepoint.ws.om.objects.SPList;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides add/update forms by list and content type.
 */
public class SPFormFactory {

	/**
	 * Created on the first getInstance call; the same factory and its form cache are returned
	 * afterwards.
	 */
	private static SPFormFactory m_instance;

	/**
	 * Unknown covers content types matching none of the built-in checks; the form getters then
	 * return null.
	 */
	private enum BehaviorType {
		GenericListItem, Document, Folder, DocumentLink, WikiPage, Discussion, Unknown
	};

	public static synchronized SPFormFactory getInstance() {
		if (m_instance == null)
			m_instance = new SPFormFactory();
		return m_instance;
	}

	private SPFormFactory() {
	}

	/**
	 * contains all reusable forms
	 */
	protected Map<String, SPForm> FormsHashCache = new HashMap<String, SPForm>();

	/**
	 * Get a form object from cache (if the form is non-reusable, it will
	 * always construct a new one from argument - formClass)
	 * 
	 * @param formClass
	 *            class name of form
	 * @return the form, or null if it cannot be created
	 */
	protected synchronized SPForm getFormObject(String formClass) {
		// A null or empty class name returns null without touching the cache.
		if (formClass == null || formClass.length() == 0) {
			return null;
		}
		SPForm form = FormsHashCache.get(formClass);

		// Non-reusable forms are never stored, so each call builds a fresh one; only reusable
		// forms are shared.
		if (form == null) {
			form = this.createForm(formClass);
			if (form != null && form.isReusable()) {
				FormsHashCache.put(formClass, form);
			}
		}
		return form;
	}

	private SPForm createForm(String formClass) {
		try {
			Class<?> cls = Class.forName(formClass);
			// The class needs an accessible no-argument constructor; any failure, including a
			// class that is not an SPForm, is logged and null is returned.
			return (SPForm) cls.newInstance();
		} catch (Exception e) {
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_CREATE_FORM,
					new Object[] { e.getMessage() }, e);
		}
		return null;
	}

	/**
	 * get add new item form by content type
	 * 
	 * @param listObj
	 * @param contentType
	 * @return
	 */
	public SPAddForm getAddNewItemForm(SPList listObj, SPContentType contentType) {
		SPAddForm form = null;
		// Web page libraries always use the wiki page form, whatever the content type.
		if (listObj.getServerTemplate().equals(
				SPListTemplateType.WebPageLibrary)) {
			return (SPAddForm) getFormObject(SPAddWikiPage.class.getName());
		}

		BehaviorType behavior = getBehaviorType(contentType.getId());
		// Discussion folders share the folder form with plain folders.
		if (behavior.equals(BehaviorType.Folder)
				|| behavior.equals(BehaviorType.Discussion)) {
			form = (SPAddForm) getFormObject(SPAddFolder.class.getName());
		} else if (behavior.equals(BehaviorType.GenericListItem)) {
			form = (SPAddForm) getFormObject(SPAddGenericListItem.class
					.getName());
		} else if (behavior.equals(BehaviorType.Document)) {
			form = (SPAddForm) getFormObject(SPAddDocumentListItem.class
					.getName());
		} else if (behavior.equals(BehaviorType.DocumentLink)) {
			form = (SPAddForm) getFormObject(SPAddDocumentLinkListItem.class
					.getName());
		}
		return form;
	}

	/**
	 * get update item form by content type
	 * 
	 * @param listObj
	 * @param contentType
	 * @return
	 */
	public SPUpdateForm getUpdateItemForm(SPList listObj,
			SPContentType contentType) {
		SPUpdateForm form = null;

		if (listObj.getServerTemplate().equals(
				SPListTemplateType.WebPageLibrary)) {
			return (SPUpdateForm) getFormObject(SPUpdateWikiPage.class
					.getName());
		}

		BehaviorType behavior = getBehaviorType(contentType.getId());
		if (behavior.equals(BehaviorType.GenericListItem)) {
			form = (SPUpdateForm) getFormObject(SPUpdateGenericListItem.class
					.getName());
		} else if (behavior.equals(BehaviorType.Folder)
				|| behavior.equals(BehaviorType.Discussion)) {
			form = (SPUpdateForm) getFormObject(SPUpdateFolder.class.getName());
		} else if (behavior.equals(BehaviorType.Document)) {
			form = (SPUpdateForm) getFormObject(SPUpdateDocumentListItem.class
					.getName());
		} else if (behavior.equals(BehaviorType.DocumentLink)) {
			form = (SPUpdateForm) getFormObject(SPUpdateDocumentLinkListItem.class
					.getName());
		}
		return form;
	}

	/**
	 * get behavior type by content type id
	 * 
	 * @param contentTypeId
	 * @return
	 */
	private BehaviorType getBehaviorType(String contentTypeId) {
		// Folder is tested before document and generic item, and each subtype inside its parent,
		// so the more specific behavior wins when an id matches several checks.
		if (SPBuiltInContentTypeId.isFolder(contentTypeId)) {
			if (SPBuiltInContentTypeId.isDiscussionFolder(contentTypeId)) {
				return BehaviorType.Discussion;
			}
			return BehaviorType.Folder;
		} else if (SPBuiltInContentTypeId.isDocument(contentTypeId)) {
			if (SPBuiltInContentTypeId.isDocumentLink(contentTypeId)) {
				return BehaviorType.DocumentLink;
			}
			return BehaviorType.Document;
		} else if (SPBuiltInContentTypeId.isGenericItem(contentTypeId)) {
			return BehaviorType.GenericListItem;
		}
		return BehaviorType.Unknown;
	}

	/**
	 * Get form class name for the new/edit form of the content type. No form
	 * name is mapped to a class, so this always returns null.
	 * 
	 * @param contentType
	 *            Content-Type schema that contains the new/edit form setting
	 * @return null
	 */
	protected String getFormClass(SPContentType contentType, SPFormType type) {
		String formName = contentType.getFormNew();
		// The edit form name applies only to UpdateForm; every other form type reads the new form
		// name.
		if (type == SPFormType.UpdateForm) {
			formName = contentType.getFormEdit();
		}

		if ("WikiEditForm".equalsIgnoreCase(formName)) {
		} else if ("ListForm".equalsIgnoreCase(formName)) {
		} else if ("DocumentLibraryForm".equalsIgnoreCase(formName)) {
		}

		return null;
	}
}
