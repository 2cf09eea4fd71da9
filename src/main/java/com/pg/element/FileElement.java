/*
 * Empty placeholder type: no fields, no methods, default constructor only.
 */
package com.pg.element;

public class FileElement {

}
