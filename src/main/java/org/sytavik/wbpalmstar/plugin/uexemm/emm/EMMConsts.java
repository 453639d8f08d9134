package org.sytavik.wbpalmstar.plugin.uexemm.emm;

/** The type that the plug-in and its request threads share. */
public interface EMMConsts {
}
