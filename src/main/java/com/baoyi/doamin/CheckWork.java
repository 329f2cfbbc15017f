/*
 * Empty class with no fields or methods.
 */
package com.baoyi.doamin;

public class CheckWork {
}
