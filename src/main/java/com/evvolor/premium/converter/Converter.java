/*
 * Declares the single convert step that each source-specific migration implements.
 */
package com.evvolor.premium.converter;

public interface Converter
{
    void convert() throws Exception;
}
