/*
 * Exposes the Commons Lang StringUtils methods under this package's class name.
 */
package jes.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
