/*
 * Declares no fields or methods and serves only as a type.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

public class InternetLinks 
{
}
