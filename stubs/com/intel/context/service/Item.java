/*
 * Stand-in for the context framework's Item: one update that a source publishes.
 */
package com.intel.context.service;

public class Item {
    public String value;
}
