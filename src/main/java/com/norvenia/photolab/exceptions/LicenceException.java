package com.norvenia.photolab.exceptions;

/**
 * The licence of a paid install could not be verified.
 */
public class LicenceException extends Exception {
}
