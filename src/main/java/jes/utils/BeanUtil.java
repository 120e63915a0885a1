/*
 * Thin static wrapper over Spring's BeanUtils that copies properties from source to target.
 */
package jes.utils;

import org.springframework.beans.BeanUtils;

public class BeanUtil {

	public static void copyProperties(Object source, Object target) {
		BeanUtils.copyProperties(source, target);
	}
}
