/*
 * Stand-in for the vendor device SDK's container configuration type.
 */
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    private final String name;

    KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
