/*
 * An empty final class with no fields or methods.
 */
package com.evletro.beaverbrowser.support;

public final class RateDialog {
}
