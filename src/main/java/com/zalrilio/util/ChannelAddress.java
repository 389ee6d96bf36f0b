package com.zalrilio.util;

import java.util.ArrayList;

/**
 * The quote server addresses: one host per entry, each with its list of Integer ports.
 */
public class ChannelAddress {

    private String[] qsHosts;
    private ArrayList[] qsPorts;

    public ChannelAddress(String[] qsHosts, ArrayList[] qsPorts) {
        this.qsHosts = qsHosts;
        this.qsPorts = qsPorts;
    }

    public String[] getQsHosts() {
        return qsHosts;
    }

    public ArrayList[] getQsPorts() {
        return qsPorts;
    }
}
