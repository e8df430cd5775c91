/*
 * Lists the source plugins whose account data the converter can import.
 */
package com.evvolor.premium;

public enum ConvertFrom
{
    JPREMIUM,

    AUTHME,
    AUTHME_AND_FASTLOGIN,
    AUTHME_AND_DYNAMICPREMIUM,

    DYNAMICBUNGEEAUTH,
    OPENLOGIN,
    ABUNGEEAUTH,
    AEGIS,
    NLOGIN
}
