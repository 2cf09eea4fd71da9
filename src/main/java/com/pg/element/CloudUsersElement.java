/*
 * Empty placeholder type with no fields or methods, only the default constructor.
 */
package com.pg.element;

public class CloudUsersElement {

}
