/*
 * Declares an empty public class with no fields or methods.
 */
package com.pg.element;

public class NetworkThrottlingElement {

}
