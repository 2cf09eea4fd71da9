/*
 * Declares an empty public class with no fields or behaviour.
 */
package com.zallavia.cloudbackup;

public class CloudListener {

}
