/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.syvevex.bbkextra.utils;

public class DataManager {
}
