package com.google.android.gril;

/**
 * Listener for unsolicited GRil indications.
 */
public class GRilUnsolListener {
}
