package com.tibco.bw.palette.sharepoint.model.sharepoint;

/**
 * The configuration of the Delete List Item activity.
 */
public class DeleteListItem extends ListItemActivity {

}
