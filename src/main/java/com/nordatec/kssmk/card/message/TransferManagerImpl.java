/*
 * Declares an empty class with no fields or methods.
 */
package com.nordatec.kssmk.card.message;

public class TransferManagerImpl {
}
