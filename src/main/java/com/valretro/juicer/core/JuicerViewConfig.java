package com.valretro.juicer.core;

/**
 * The juicer attributes of a view; each is a viewdata key (jclick: a method name), null when unset.
 */
public class JuicerViewConfig {
    public String jbind;
    public String jvisible;
    public String jenable;
    public String jclick;
    public String jheight;
}
