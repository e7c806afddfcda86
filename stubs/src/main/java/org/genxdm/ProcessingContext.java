// Stand-in for the XML data model API: the entry point that gives models, builders and parsers.
package org.genxdm;

import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableContext;

public interface ProcessingContext<N> {

	Model<N> getModel();

	MutableContext<N> getMutableContext();

	FragmentBuilder<N> newFragmentBuilder();

	DocumentHandler<N> newDocumentHandler();
}
