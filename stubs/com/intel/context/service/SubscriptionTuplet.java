/*
 * Stand-in for the context framework's SubscriptionTuplet: the options, as JSON,
 * of one subscription.
 */
package com.intel.context.service;

public class SubscriptionTuplet {
    public String options;
}
