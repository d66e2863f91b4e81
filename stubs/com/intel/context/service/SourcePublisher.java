/*
 * Stand-in for the context framework's SourcePublisher, which the framework hands to
 * activateContext and which gets each update of a data set.
 */
package com.intel.context.service;

public interface SourcePublisher {

    void publishContextUpdate(DataSetIdent datasetIdentifier, Item item);
}
