/*
 * Empty type returned by JuicerView.validate, whose default returns null.
 */
package com.valretro.juicer.core;

public class ValidateResult {
}
