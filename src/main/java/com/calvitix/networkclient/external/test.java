/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvitix.networkclient.external;

public class test {

}
