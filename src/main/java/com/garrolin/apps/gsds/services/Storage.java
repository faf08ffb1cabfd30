/*
 * Declares an empty class with no fields or methods.
 */
package com.garrolin.apps.gsds.services;

public class Storage {
}
