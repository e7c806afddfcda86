// Stand-in for the XML data model API: a model that can change the tree.
package org.genxdm.mutable;

import org.genxdm.Model;

public interface MutableModel<N> extends Model<N> {

	NodeFactory<N> getFactory(N node);

	N appendChild(N parent, N child);

	void insertNamespace(N element, String prefix, String namespaceURI);

	N insertAttribute(N element, N attribute);
}
