/*
 * Stand-in for the context framework's SourceEngineAccess, which the framework hands
 * to a source's init; this plug-in calls none of its members.
 */
package com.intel.context.service;

public interface SourceEngineAccess {
}
