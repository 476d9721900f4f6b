package com.valtarex.lib.exceptions;

/**
 * Replacement of the maker's utility library class com.valtarex.lib.exceptions.ExceptionInvalidArgument
 * (served by no registry): an argument, such as an address text, that cannot be read.
 */
public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument(String message)
    {
        super(message);
    }
}
