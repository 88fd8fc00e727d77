/*
 * Declares an empty class with no fields or methods.
 */
package com.melveto.hyoyeon.job;

public class ReadInfoService {
}
