/*
 * Stand-in for the Samsung Pass SDK's SpassInvalidStateException (a device SDK that is not
 * served): an unchecked exception, unrelated to IllegalStateException, which callers catch first.
 */
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends RuntimeException {
}
