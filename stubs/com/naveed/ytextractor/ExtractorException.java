/*
 * Part of the YouTube stream extractor stand-in: why an extraction failed.
 */
package com.naveed.ytextractor;

public class ExtractorException extends Exception {
    public ExtractorException(String message) {
        super(message);
    }
}
