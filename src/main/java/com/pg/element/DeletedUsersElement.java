/*
 * Empty type with no fields or methods; only the default constructor exists.
 */
package com.pg.element;

public class DeletedUsersElement {

}
