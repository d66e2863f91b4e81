/*
 * Stand-in for the context framework's DataSetIdent: the bytes that name one data set.
 */
package com.intel.context.service;

public class DataSetIdent {
    public byte[] value;
}
