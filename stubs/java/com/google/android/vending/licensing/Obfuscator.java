/*
 * Stand-in for Google Play licensing: hides what a policy stores on the device.
 */
package com.google.android.vending.licensing;

public interface Obfuscator
{
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;

    /**
     * Top-level, not nested, in the library.
     */
    class ValidationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ValidationException(String message)
        {
            super(message);
        }
    }
}
