package com.tibco.bw.palette.sharepoint.runtime.common.crud;

// Discussions are added the same way as folders

public class SPAddDiscussionForm<N> extends SPAddFolder<N> {
}
