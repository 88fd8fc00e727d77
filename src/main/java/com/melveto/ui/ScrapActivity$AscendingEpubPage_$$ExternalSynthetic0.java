/*
 * Declares an empty public class in the UI package, with no fields, constructors or methods.
 */
package com.melveto.ui;

public class ScrapActivity$AscendingEpubPage_$$ExternalSynthetic0 {
}
