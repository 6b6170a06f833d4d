/*
 * How a download is verified: DEFAULT compares the MD5 of the downloaded bytes with the expected
 * one, where the source names one.
 */
package androidx.base;

public enum Verification {
    DEFAULT
}
