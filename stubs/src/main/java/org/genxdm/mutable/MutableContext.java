// Stand-in for the XML data model API: gives the mutable model.
package org.genxdm.mutable;

public interface MutableContext<N> {

	MutableModel<N> getModel();
}
