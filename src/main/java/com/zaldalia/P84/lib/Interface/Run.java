/*
 * Generic callback whose run() produces a value of type T.
 */
package com.zaldalia.P84.lib.Interface;

public interface Run <T>
{
	public T run();
}
