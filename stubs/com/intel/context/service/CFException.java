/*
 * Stand-in for the context framework's CFException.
 */
package com.intel.context.service;

public class CFException extends Exception {
}
